/* Stand-in for FirebaseUI Auth (not served): opens the plain sign-in screen and signs out. */
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

/**
 * signOut only clears the FirebaseAuth user, whereas FirebaseUI also signs out of providers such
 * as Google.
 */
public class AuthUI {
    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class SignInIntentBuilder {
        public Intent build() {
            return new Intent(SignInActivity.ACTION);
        }
    }
}
