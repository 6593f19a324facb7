/* Stand-in for Firebase Authentication (not served): the signed-in account. It has no photo. */
package com.google.firebase.auth;

import android.net.Uri;

/**
 * getPhotoUrl always returns null, whereas Firebase returns the account's photo when it has one.
 */
public class FirebaseUser {
    private final String uid;
    private final String displayName;
    private final String email;
    private final FirebaseUserMetadata metadata;

    FirebaseUser(String uid, String displayName, String email, FirebaseUserMetadata metadata) {
        this.uid = uid;
        this.displayName = displayName;
        this.email = email;
        this.metadata = metadata;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    public FirebaseUserMetadata getMetadata() {
        return metadata;
    }
}
