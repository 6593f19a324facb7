/* Stand-in for Firebase Instance ID (not served): this install's id token. */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
