/*
 * Drives the Intro registration screen for a newly signed-in user. The user picks a birth date,
 * types their names, gender and phone, and validates. The test then checks the record stored under
 * BleUsers for this device's id and that the app moves on to ChangeSite. A second case checks that
 * a short phone number is refused before anything is stored.
 */
package com.ixmebex.bluepass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class IntroTest extends AppTestBase {

    @Test
    public void newUserRegistersAndGoesOnToChooseASite() {
        // The adapter name is set before launch so that blename in the stored record can be
        // compared with it.
        BluetoothAdapter.getDefaultAdapter().setName("Pixel d'Alice");
        Activity intro = launch("Alice Martin", "alice@example.com");
        String shown = screen(intro.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Alice Martin\nalice@example.com"));

        click(intro, "Date de naissance");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 4 is May; date_birth is then stored as
        // day/month/year without padding, 12/5/1990.
        picker.updateDate(1990, 4, 12);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The spaces around the typed names check trimming: name and prenom must be stored as
        // Martin and Alice.
        type(intro, "Nom", " Martin ");
        type(intro, "Prénom", "Alice ");
        ((Spinner) intro.findViewById(R.id.spingender)).setSelection(1);
        type(intro, "Téléphone", "612345678");
        click(intro, "Valider");

        DataSnapshot user = snapshot("BleUsers/" + ANDROID_ID);
        // The nine digits typed are stored with the +33 prefix added.
        assertEquals("+33612345678", user.child("numtel").getValue());
        assertEquals("Martin", user.child("name").getValue());
        assertEquals("Alice", user.child("prenom").getValue());
        assertEquals("Alice Martin", user.child("displayname").getValue());
        assertEquals("alice@example.com", user.child("email").getValue());
        assertEquals("Femme", user.child("gender").getValue());
        assertEquals("Pixel d'Alice", user.child("blename").getValue());
        assertEquals("12/5/1990", user.child("date_birth").getValue());
        assertTrue(user.child("creationTime").getValue() instanceof Long);
        assertNotNull(user.child("photoURL").getValue());
        assertNotNull(user.child("token").getValue());
        assertTrue(next(intro) instanceof ChangeSite);
    }

    @Test
    public void phoneUnderEightDigitsIsRefusedAndNothingWritten() {
        Activity intro = launch("Alice Martin", "alice@example.com");
        // Seven digits must be refused with an error on the phone field, and the whole BleUsers
        // node must stay absent.
        type(intro, "Téléphone", "6123456");
        click(intro, "Valider");
        assertEquals("Entrer un numéro valide", ((EditText) intro.findViewById(R.id.tel)).getError().toString());
        assertFalse(snapshot("BleUsers").exists());
    }
}
