/*
 * Covers opening a door from the doors screen. After a scan finds the beacons, tapping a row asks
 * for confirmation. Yes writes the user's name under the door's S output, starts one BLE
 * advertisement and shows a waiting dialog. The door's validation field then decides the outcome:
 * 1 or 13 opens and validation goes back to 0, 2 shows the access refusal, and silence for ten
 * seconds fails. In each outcome where advertising is checked, the request count must return to
 * zero.
 */
package com.ixmebex.bluepass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

public class OpenDoorTest extends DoorSiteBase {
    /**
     * The field the app waits on after the user confirms door M1 on site Lyon.
     */
    static final String VALIDATION = USER + "/porteAutorisation/Lyon/M1/validation";

    /**
     * Opens Home, lets the scan find three beacons and taps the named row, returning the
     * confirmation dialog it raises.
     */
    private AlertDialog confirm(String door) {
        openHome();
        scanFinds("B1", "B2", "B3");
        row(door).performClick();
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.alert_message)).getText().toString();
    }

    private static ShadowBluetoothLeAdvertiser advertiser() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());
    }

    /**
     * Presses yes and returns the newest dialog afterwards, which on the success path is the
     * waiting dialog.
     */
    private Dialog yes(AlertDialog confirm) {
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void confirmedOpeningCallsTheControllerAndOpensOnValidation() {
        AlertDialog confirm = confirm("Entrée");
        assertEquals("Voulez vous vraiment ouvrir la porte Porte A sur le site Lyon ?", message(confirm));
        Dialog waiting = yes(confirm);
        assertEquals("Alice Martin", snapshot("Liste_des_modules/Lyon/rpi1/M1/S/S1/Personne").getValue());
        assertEquals(1, advertiser().getAdvertisementRequestCount());
        // Only the payload under manufacturer id 0x0118 is checked, read as US-ASCII; it must
        // carry the tapped beacon's name, a dash and an id.
        String advertised = new String(advertiser().getLastAdvertisingData().getManufacturerSpecificData().get(0x0118), java.nio.charset.StandardCharsets.US_ASCII);
        assertTrue(advertised, advertised.contains("B1-a1b2c3d4e5f6"));
        // While waiting, the row uses the back_click background; back_ble is its idle look.
        assertTrue(shows(row("Entrée"), R.id.linear_ble, R.drawable.back_click));
        assertTrue(waiting.isShowing());

        db(VALIDATION).setValue("1");
        idle();
        assertEquals("Ouverture de la porte..", ShadowToast.getTextOfLatestToast());
        assertEquals("0", snapshot(VALIDATION).getValue());
        assertFalse(waiting.isShowing());
        assertEquals(0, advertiser().getAdvertisementRequestCount());
        assertTrue(shows(row("Entrée"), R.id.linear_ble, R.drawable.back_ble));
    }

    @Test
    public void refusalShowsTheAccessDialog() {
        yes(confirm("Entrée"));
        db(VALIDATION).setValue("2");
        idle();
        assertEquals("Accès non autorisé\nVérifiez vos plages horaires", message(ShadowAlertDialog.getLatestDialog()));
    }

    @Test
    public void noAnswerWithinTenSecondsFails() {
        Dialog waiting = yes(confirm("Entrée"));
        // Moving the main looper ten seconds on with no validation answer must trigger the failure
        // path.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Connexion échouée..", ShadowToast.getTextOfLatestToast());
        assertFalse(waiting.isShowing());
        assertEquals(0, advertiser().getAdvertisementRequestCount());
    }

    @Test
    public void leavingTheDoorsWhileWaitingLeavesNothingRunning() throws Exception {
        yes(confirm("Entrée"));
        // Earlier toasts are cleared so that only a toast raised after leaving could fail the null
        // check.
        ShadowToast.reset();
        ((BottomNavigationView) home.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_profil);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals(0, listeners());
    }

    @Test
    public void noPutsTheRowBack() {
        AlertDialog confirm = confirm("Entrée");
        // No must leave no trace: no Personne, validation still 0, the idle row and no
        // advertisement.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(snapshot("Liste_des_modules/Lyon/rpi1/M1/S/S1/Personne").exists());
        assertEquals("0", snapshot(VALIDATION).getValue());
        assertTrue(shows(row("Entrée"), R.id.linear_ble, R.drawable.back_ble));
        assertEquals(0, advertiser().getAdvertisementRequestCount());
    }

    @Test
    public void exitS3DoorIsOpenedThroughS3() {
        // Adds beacon B3 for module M3 output S3, labelled Sortie, with the door name in
        // namePorteS3 and the module type access.
        wireless("Lyon", "B3", "M3", "S3", "Sortie", "none");
        Map<String, Object> door = new HashMap<>();
        door.put("rpi", "rpi1");
        door.put("namePorteS3", "Porte C");
        door.put("etatS3", "0");
        db(USER + "/porteAutorisation/Lyon/M3").setValue(door);
        db("Liste_des_modules/Lyon/rpi1/M3/type").setValue("access");
        db("Liste_des_modules/Lyon/rpi1/M3/S/S3/Etat").setValue("0");
        db("Liste_des_modules/Lyon/rpi1/M3/S/S3/Name").setValue("Porte C");
        db("Liste_des_modules/Lyon/rpi1/M3/E/E5/Etat").setValue("L");
        AlertDialog confirm = confirm("Sortie");
        assertEquals("Voulez vous vraiment ouvrir la porte Porte C sur le site Lyon ?", message(confirm));
        yes(confirm);
        assertEquals("Alice Martin", snapshot("Liste_des_modules/Lyon/rpi1/M3/S/S3/Personne").getValue());
        // 13 is accepted as an opening answer, as 1 is.
        db(USER + "/porteAutorisation/Lyon/M3/validation").setValue("13");
        idle();
        assertEquals("Ouverture de la porte..", ShadowToast.getTextOfLatestToast());
    }
}
