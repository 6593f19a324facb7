/*
 * Checks the profile shown in Home's profile tab and in the separate Profil screen reached from
 * the rooms screen. Name, email, phone, Bluetooth name and photo come from the account and from
 * the BleUsers record that registered sets up. The Bluetooth name is edited in a dialog. The
 * dialog refuses an empty name and drops changes on cancel. On save it updates both the label and
 * blename in BleUsers.
 */
package com.ixmebex.bluepass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.ContextCompat;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ProfilTest extends AppTestBase {

    /**
     * Taps the Bluetooth name to open its edit dialog and types into the dialog's own nomBle
     * field, which shares its id with the screen's label.
     */
    static Dialog editBluetoothName(Activity screen, String name) {
        screen.findViewById(R.id.nomBle).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.nomBle)).setText(name);
        return dialog;
    }

    @Test
    public void profileTabShowsTheUserAndSavesAGoodBluetoothName() {
        registered("Lyon");
        Activity home = launch("Alice Martin", "alice@example.com");
        ((BottomNavigationView) home.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_profil);
        idle();
        assertEquals("Alice Martin", text(home, R.id.nom));
        assertEquals("alice@example.com", text(home, R.id.email));
        assertEquals("+33612345678", text(home, R.id.numTel));
        assertEquals("Pixel d'Alice", text(home, R.id.nomBle));
        // Drawables are compared by constant state to recognise the default person image.
        assertEquals(ContextCompat.getDrawable(home, R.drawable.person).getConstantState(),
                ((ImageView) home.findViewById(R.id.userphoto)).getDrawable().getConstantState());

        Dialog dialog = editBluetoothName(home, "");
        dialog.findViewById(R.id.saveble).performClick();
        assertEquals("Nom Bluetooth vide", ((EditText) dialog.findViewById(R.id.nomBle)).getError().toString());
        // An empty name keeps the dialog open with an error on its field.
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.nomBle)).setText("Mon Pixel");
        dialog.findViewById(R.id.annulble).performClick();
        // Cancel must drop the typed Mon Pixel and leave the label as it was.
        assertEquals("Pixel d'Alice", text(home, R.id.nomBle));

        editBluetoothName(home, "Mon Pixel").findViewById(R.id.saveble).performClick();
        assertEquals("Mon Pixel", text(home, R.id.nomBle));
        assertEquals("Mon Pixel", snapshot("BleUsers/" + ANDROID_ID + "/blename").getValue());

        click(home, "Déconnexion");
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(next(home) instanceof MainActivity);
    }

    @Test
    public void profilScreenFromRooms() {
        registered("Lyon");
        // Removing numtel checks that a missing phone is shown as an empty field.
        db("BleUsers/" + ANDROID_ID + "/numtel").setValue(null);
        Activity gestion = RoomsTest.rooms(false);
        gestion.findViewById(R.id.image_login).performClick();
        Activity profil = next(gestion);
        assertTrue(profil instanceof Profil);
        assertEquals("Alice Martin", text(profil, R.id.nom));
        assertEquals("", text(profil, R.id.numTel));
        assertEquals("Pixel d'Alice", text(profil, R.id.nomBle));
    }
}
