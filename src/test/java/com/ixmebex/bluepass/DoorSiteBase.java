/*
 * Before each test, seeds the database for site Lyon with two access modules, an authorised site
 * status, a door grant per module, and the controller state each door reports. Tests then call
 * openHome to register and sign in, and scanFinds to feed BLE results to the callbacks Home
 * registered. They read the laid-out door list with row and shows, matching a row by its name text
 * and comparing a view's background with a drawable.
 */
package com.ixmebex.bluepass;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A site with two door modules B1 and B2, and the phone's radio that finds them. */
public abstract class DoorSiteBase extends AppTestBase {
    /**
     * Database path of this device's user record, keyed by the fixed ANDROID_ID that the base
     * class puts in Settings.
     */
    static final String USER = "BleUsers/" + ANDROID_ID;
    /**
     * Set by openHome; row and shows read from it, so they need openHome first.
     */
    Home home;

    @Before
    public void siteWithTwoDoorModules() {
        BluetoothAdapter.getDefaultAdapter().enable();
        wireless("Lyon", "B1", "M1", "S1", "Entrée", "none");
        wireless("Lyon", "B2", "M2", "S1", "Garage", "none");
        // Status "1" on the site authorises the user; DoorsTest shows that "0" lists no door.
        db(USER + "/siteAutorisation/Lyon/status").setValue("1");
        registeredDoor("M1", "Porte A");
        registeredDoor("M2", "Porte B");
        // Relay "0" and contact "L" start each door with the closed-lock and closed-door icons
        // that DoorsTest expects.
        controller("M1", "0", "L");
        controller("M2", "0", "L");
    }

    /** The administrator lets the user through a module's door. */
    static void registeredDoor(String module, String name) {
        Map<String, Object> door = new HashMap<>();
        door.put("rpi", "rpi1");
        door.put("namePorte", name);
        door.put("etat", "0");
        db(USER + "/porteAutorisation/Lyon/" + module).setValue(door);
    }

    /** The door controller's side: relay S1's state and entry E1's. */
    static void controller(String module, String relay, String contact) {
        String path = "Liste_des_modules/Lyon/rpi1/" + module;
        db(path + "/type").setValue("access");
        db(path + "/nbreEntree").setValue("2");
        db(path + "/S/S1/Name").setValue(module.equals("M1") ? "Porte A" : "Porte B");
        db(path + "/S/S1/Etat").setValue(relay);
        db(path + "/E/E1/Etat").setValue(contact);
        idle();
    }

    /** Devices around the phone answer its scan, then the 5 s scan ends. */
    static void scanFinds(String... names) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            for (int i = 0; i < names.length; i++) {
                // Each name gets an address from its index, so the third name, i = 2, is found at
                // 00:11:22:33:44:02.
                BluetoothDevice device = adapter.getRemoteDevice(String.format("00:11:22:33:44:%02X", i));
                shadowOf(device).setName(names[i]);
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** How many value listeners the app keeps on the database. */
    static int listeners() throws Exception {
        // Reads a private field by reflection, so renaming it in the FirebaseDatabase class on the
        // test classpath breaks this count.
        Field registrations = FirebaseDatabase.class.getDeclaredField("registrations");
        registrations.setAccessible(true);
        return ((List<?>) registrations.get(FirebaseDatabase.getInstance())).size();
    }

    void openHome() {
        registered("Lyon");
        home = (Home) launch("Alice Martin", "alice@example.com");
    }

    View row(String name) {
        // Lays the list out first, since rows only exist after layout; a door below the 2000 px
        // height would not be found and row returns null.
        RecyclerView rows = laidOut(home.findViewById(R.id.recyclerView));
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (text(row, R.id.name_porte).equals(name)) return row;
        }
        return null;
    }

    boolean shows(View row, int viewId, int drawable) {
        View view = row.findViewById(viewId);
        // Drawables sharing one constant state come from the same resource, so this compares which
        // resource is shown rather than the instance.
        return view.getBackground().getConstantState() == ContextCompat.getDrawable(home, drawable).getConstantState();
    }
}
