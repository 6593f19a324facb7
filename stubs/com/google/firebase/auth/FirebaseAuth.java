/*
 * Stand-in for Firebase Authentication (not served): no one is signed in at first; the sign-in screen
 * of the AuthUI stand-in signs a user in by name and e-mail, and the uid is the same for the same e-mail.
 */
package com.google.firebase.auth;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private final Map<String, Long> creationTimes = new HashMap<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** The stand-in's own way in, used by its sign-in screen. */
    public void signIn(String displayName, String email) {
        long now = System.currentTimeMillis();
        Long created = creationTimes.putIfAbsent(email, now);
        String uid = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        currentUser = new FirebaseUser(uid, displayName, email,
                new FirebaseUserMetadata(created == null ? now : created, now));
    }

    public void signOut() {
        currentUser = null;
    }
}
