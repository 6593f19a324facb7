/*
 * Robolectric tests of the door list on Home for the two-module site that DoorSiteBase seeds. Each
 * test opens Home, feeds scan results or database changes, then reads rows by their wireless name
 * and compares icon backgrounds, list counts and toasts. They cover which doors are listed or
 * greyed and how icons follow controller states without extra listeners. They also cover
 * pull-to-refresh rescans, authorisation and Bluetooth switching the list off, a refused location
 * permission and the double back press.
 */
package com.ixmebex.bluepass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;

public class DoorsTest extends DoorSiteBase {

    @Test
    public void scanListsTheAuthorisedDoorsFoundAndGreysTheOthers() {
        openHome();
        // B1 is a declared wireless name and Phone.x is not, so only the Entrée row is in range,
        // while Garage (B2) is listed but greyed.
        scanFinds("B1", "Phone.x");
        View door = row("Entrée");
        assertEquals("Porte A", text(door, R.id.name_sortie));
        assertEquals("Site : Lyon", text(door, R.id.name_site));
        assertTrue(shows(door, R.id.logo_porte, R.drawable.porteferme));
        assertTrue(shows(door, R.id.logo_cadena, R.drawable.ferme));
        assertTrue(shows(door, R.id.linear_ble, R.drawable.back_ble));
        View away = row("Garage");
        assertTrue(shows(away, R.id.linear_ble, R.drawable.back_disable));
        assertTrue(shows(away, R.id.logo_cadena, R.drawable.cadenablack));
        assertEquals(View.GONE, home.findViewById(R.id.no_carte).getVisibility());
    }

    @Test
    public void modulesSharingANameAreAllListed() {
        // B3 shares the nom Entrée with B1 but has its own module, so it counts as a third row.
        wireless("Lyon", "B3", "M3", "S1", "Entrée", "none");
        openHome();
        scanFinds("B2", "B3");
        assertEquals(3, ((RecyclerView) home.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertTrue(shows(row("Garage"), R.id.linear_ble, R.drawable.back_ble));
    }

    @Test
    public void rowIconsFollowTheControllerStates() throws Exception {
        openHome();
        scanFinds("B1", "B2");
        // Counts listeners before the controller changes, to check that a state update reuses the
        // existing listeners instead of adding new ones.
        int watching = listeners();
        controller("M1", "1", "H");
        assertEquals(watching, listeners());
        assertTrue(shows(row("Entrée"), R.id.logo_porte, R.drawable.porteouvert));
        assertTrue(shows(row("Entrée"), R.id.logo_cadena, R.drawable.ouvert));
        // Relay back to 0 with contact still H: the lock icon closes while the door icon stays
        // open, so each icon follows its own field.
        controller("M1", "0", "H");
        assertTrue(shows(row("Entrée"), R.id.logo_porte, R.drawable.porteouvert));
        assertTrue(shows(row("Entrée"), R.id.logo_cadena, R.drawable.ferme));
        // A second relay S2 set to 1 shows the forced-door icon on M1 only, and M2's row keeps its
        // closed door.
        db("Liste_des_modules/Lyon/rpi1/M1/S/S2/Etat").setValue("1");
        idle();
        assertTrue(shows(row("Entrée"), R.id.logo_porte, R.drawable.door_forced));
        assertTrue(shows(row("Entrée"), R.id.logo_cadena, R.drawable.ferme));
        assertTrue(shows(row("Garage"), R.id.logo_porte, R.drawable.porteferme));
    }

    @Test
    public void pullToRefreshScansAgain() throws Exception {
        openHome();
        scanFinds("B1");
        assertTrue(shows(row("Garage"), R.id.linear_ble, R.drawable.back_disable));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View refresh = home.findViewById(R.id.refresh);
        long t = SystemClock.uptimeMillis();
        // A downward drag from y = 10 to y = 900 in 30 px steps, long enough for the layout to
        // start a refresh.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 900; y += 30) refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 900, 0));
        // the host draws no frames: end the spinner's animation as the last drawn frame would
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // onAnimationEnd is not public on View, so reflection reaches it.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        ViewGroup layout = (ViewGroup) refresh;
        animationEnd.invoke(layout.getChildAt(layout.getChildAt(0) instanceof RecyclerView ? 1 : 0));
        // The second scan shows B2 in range, so the pull did start a new scan.
        scanFinds("B1", "B2");
        assertTrue(shows(row("Garage"), R.id.linear_ble, R.drawable.back_ble));
    }

    @Test
    public void withoutAuthorisationOrWithBluetoothTurnedOffNoDoorIsListed() {
        // With status "0", even devices found in range list no door, and no_carte shows.
        db(USER + "/siteAutorisation/Lyon/status").setValue("0");
        openHome();
        scanFinds("B1", "B2");
        assertEquals(0, ((RecyclerView) home.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.no_carte).getVisibility());

        db(USER + "/siteAutorisation/Lyon/status").setValue("1");
        idle();
        assertEquals(2, ((RecyclerView) home.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        BluetoothAdapter.getDefaultAdapter().disable();
        // Home reacts to the ACTION_STATE_CHANGED broadcast: it clears the list, shows a toast and
        // asks the user to enable Bluetooth.
        home.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertEquals(0, ((RecyclerView) home.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.no_carte).getVisibility());
        assertEquals("Bluetooth non activé", ShadowToast.getTextOfLatestToast());
        Intent enable = shadowOf(home).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());

        BluetoothAdapter.getDefaultAdapter().enable();
        // Answering the enable request with RESULT_OK gives the second toast; a new scan then
        // refills the list.
        shadowOf(home).receiveResult(enable, Activity.RESULT_OK, null);
        assertEquals("Bluetooth activé", ShadowToast.getTextOfLatestToast());
        scanFinds("B1", "B2");
        assertEquals(2, ((RecyclerView) home.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void refusedLocationPermissionIsExplained() {
        // Only the site is written, with no location grant, unlike registered(), so Home asks for
        // ACCESS_FINE_LOCATION at launch.
        db("BleUsers/" + ANDROID_ID + "/site").setValue("Lyon");
        home = (Home) launch("Alice Martin", "alice@example.com");
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // The refusal is fed straight to the activity's callback, as the system dialog would
        // return it.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(find(home.getWindow().getDecorView(), "Vous avez désactivé la permission") != null);
    }

    @Test
    public void backTwiceLeaves() {
        openHome();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press only shows a toast and keeps Home open; a second one, with no time
        // passing, finishes it.
        home.dispatchKeyEvent(back);
        assertEquals("Veuillez faire appuyer/glisser le doigt à nouveau", ShadowToast.getTextOfLatestToast());
        assertTrue(!home.isFinishing());
        home.dispatchKeyEvent(back);
        assertTrue(home.isFinishing());
    }
}
