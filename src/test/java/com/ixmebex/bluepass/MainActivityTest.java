/*
 * Checks how MainActivity routes a launch by sign-in state and by the BleUsers record for this
 * device. Signed out goes to sign-in, and no record goes to Intro. A record with a name goes to
 * ChangeSite, and one with a site goes to Home with the site in the sitname extra. Logout must
 * clear the account and return through MainActivity to sign-in.
 */
package com.ixmebex.bluepass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

    @Test
    public void signedOutUserSignsInAndIsRoutedByWhatBleUsersHolds() {
        Activity signIn = launch(null, null);
        assertTrue(signIn instanceof SignInActivity);

        assertTrue(launch("Alice Martin", "alice@example.com") instanceof Intro);
        assertEquals("Alice Martin", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());

        db("BleUsers/" + ANDROID_ID + "/name").setValue("Martin");
        assertTrue(launch(null, null) instanceof ChangeSite);

        db("BleUsers/" + ANDROID_ID + "/site").setValue("Lyon");
        Activity home = launch(null, null);
        assertTrue(home instanceof Home);
        assertEquals("Lyon", home.getIntent().getStringExtra("sitname"));
    }

    @Test
    public void logoutSignsOutAndComesBackToSignIn() {
        Activity intro = launch("Alice Martin", "alice@example.com");
        click(intro, "Déconnexion");
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
        Activity main = next(intro);
        assertTrue(main instanceof MainActivity);
        assertTrue(next(main) instanceof SignInActivity);
    }
}
