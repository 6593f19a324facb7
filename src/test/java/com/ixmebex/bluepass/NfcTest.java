/*
 * Checks the NFC tab of Home. With NFC present and on, the card shows the badge under
 * Liste_des_modules/Lyon/badges whose uid equals the fixed matricule, with holder, role label and
 * expiry taken from users/<userUID>. Without hardware, or with NFC off, the card is hidden and a
 * message says why. Adapter state broadcasts switch between the two while the tab is open. nfcTab
 * sets the device's NFC state before launching the app.
 */
package com.ixmebex.bluepass;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.support.design.widget.BottomNavigationView;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

public class NfcTest extends AppTestBase {
    /**
     * The matricule the tab displays; the badge entry is matched to it through its uid field.
     */
    static final String MATRICULE = "61 31 62 32 63";
    static final String BADGES = "Liste_des_modules/Lyon/badges";

    static Activity nfcTab(boolean hardware, boolean enabled) {
        // The feature flag and the adapter shadow are both set, and the enabled flag only when an
        // adapter exists to hold it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, hardware);
        ShadowNfcAdapter.setNfcHardwareExists(hardware);
        if (hardware) shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(enabled);
        registered("Lyon");
        Activity home = launch("Alice Martin", "alice@example.com");
        ((BottomNavigationView) home.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_nfc);
        idle();
        return home;
    }

    /**
     * Gives a user the fields the card reads; a null role leaves role unset.
     */
    static void user(String userUID, String role) {
        if (role != null) db("users/" + userUID + "/role").setValue(role);
        db("users/" + userUID + "/dlv").setValue("31/12/2027");
        db("users/" + userUID + "/photoURL").setValue("android.resource://com.ixmebex.bluepass/drawable/person");
    }

    @Test
    public void enrolledBadgeShowsItsHolderRoleAndExpiry() {
        user("u1", "user");
        db(BADGES + "/b1/uid").setValue(MATRICULE);
        db(BADGES + "/b1/personne").setValue("Alice Martin");
        db(BADGES + "/b1/userUID").setValue("u1");
        Activity home = nfcTab(true, true);
        assertEquals("Matricule : " + MATRICULE, text(home, R.id.badge_matr));
        assertEquals("Veuillez faire passer le smartphone devant le lecteur svp..", text(home, R.id.textnfc));
        assertEquals(View.VISIBLE, home.findViewById(R.id.badge_carte).getVisibility());
        assertEquals("Alice Martin", text(home, R.id.badge_nom));
        assertEquals("Utilisateur", text(home, R.id.badge_role));
        assertEquals("31/12/2027", text(home, R.id.badge_exp));

        // Each row is user id, stored role and expected label; a missing role must be shown as
        // Administrateur.
        String[][] roles = {{"u2", "super-user", "Super Utilisateur"}, {"u3", "visitor", "Visiteur"}, {"u4", null, "Administrateur"}};
        for (String[] role : roles) {
            user(role[0], role[1]);
            // Repointing the badge to another user must refresh the card while the tab stays open.
            db(BADGES + "/b1/userUID").setValue(role[0]);
            idle();
            assertEquals(role[2], text(home, R.id.badge_role));
        }
    }

    @Test
    public void freeAndUnknownBadges() {
        db(BADGES + "/b1/uid").setValue(MATRICULE);
        Activity home = nfcTab(true, true);
        // A matching badge with no holder or user is shown as Badge libre.
        assertEquals("Badge libre", text(home, R.id.badge_nom));
        // An uid that no longer matches, and then no badges at all, must both give Badge non
        // enrôlé and the blank expiry placeholder.
        db(BADGES + "/b1/uid").setValue("00 00 00 00 00");
        idle();
        assertEquals("Badge non enrôlé", text(home, R.id.badge_nom));
        db(BADGES).setValue(null);
        idle();
        assertEquals("Badge non enrôlé", text(home, R.id.badge_nom));
        assertEquals("--/--/----", text(home, R.id.badge_exp));
    }

    @Test
    public void withoutNfcOrWithNfcOffNoBadgeShows() {
        Activity home = nfcTab(false, false);
        assertEquals("Votre smartphone ne supporte pas NFC..", text(home, R.id.textnfc));
        assertEquals(View.GONE, home.findViewById(R.id.badge_carte).getVisibility());

        home = nfcTab(true, false);
        assertEquals("NFC non activé sur votre smartphone..", text(home, R.id.textnfc));
        assertEquals(View.GONE, home.findViewById(R.id.badge_carte).getVisibility());
        // STATE_TURNING_ON alone must show the card again, and STATE_TURNING_OFF alone hide it;
        // the final ON and OFF states are never sent.
        home.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED).putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_TURNING_ON));
        idle();
        assertEquals("Veuillez faire passer le smartphone devant le lecteur svp..", text(home, R.id.textnfc));
        assertEquals(View.VISIBLE, home.findViewById(R.id.badge_carte).getVisibility());
        home.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED).putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_TURNING_OFF));
        idle();
        assertEquals("NFC non activé sur votre smartphone..", text(home, R.id.textnfc));
        assertEquals(View.GONE, home.findViewById(R.id.badge_carte).getVisibility());
    }
}
