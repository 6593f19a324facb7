package com.ixmebex.bluepass;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.FirebaseDatabase;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/** The host's part: what a device gives the app (an ANDROID_ID, content providers), and a user's hands. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String ANDROID_ID = "a1b2c3d4e5f60718";

    @Before
    public void device() throws Exception {
        for (Class<?> c : new Class<?>[]{FirebaseDatabase.class, FirebaseAuth.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        Robolectric.setupContentProvider(PicassoProvider.class, "com.ixmebex.bluepass.com.squareup.picasso");
    }

    static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    /** A user registered on the site, as Intro and the site choice leave BleUsers, on a phone with Bluetooth on and location allowed. */
    static void registered(String site) {
        db("BleUsers/" + ANDROID_ID + "/numtel").setValue("+33612345678");
        db("BleUsers/" + ANDROID_ID + "/blename").setValue("Pixel d'Alice");
        db("BleUsers/" + ANDROID_ID + "/site").setValue(site);
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** A module of the site as its administrator declares it under Liste_des_wireless. */
    static void wireless(String site, String name, String module, String relais, String nom, String meetingRoom) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("module", module);
        entry.put("relais", relais);
        entry.put("nom", nom);
        entry.put("type", "access");
        entry.put("meetingRoom", meetingRoom);
        db("Liste_des_modules/" + site + "/Liste_des_wireless/" + name).setValue(entry);
    }

    /** Reads the database as another client would, once its pending events are delivered. */
    static DataSnapshot snapshot(String path) {
        DataSnapshot[] read = new DataSnapshot[1];
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                read[0] = dataSnapshot;
            }

            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return read[0];
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that {@code from} asked for, as the system would. */
    static Activity next(Activity from) {
        idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    static Activity start(Intent intent) {
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        try {
            Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Launches the app from its launcher and, on the sign-in screen, signs in when a name is given. */
    static Activity launch(String name, String email) {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity first = start(new Intent(intent));
        if (!(first instanceof SignInActivity) || name == null) return first;
        type(first, "Nom", name);
        type(first, "E-mail", email);
        click(first, "Se connecter");
        shadowOf(main).receiveResult(intent, shadowOf(first).getResultCode(), null);
        return next(main);
    }

    static View find(View root, String text) {
        if (root instanceof TextView && (text.contentEquals(((TextView) root).getText())
                || text.contentEquals(String.valueOf(((TextView) root).getHint())))) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Lays a list out on a screen of 480 by 2000 pixels, so that its rows are there to read. */
    static RecyclerView laidOut(RecyclerView rows) {
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 2000);
        return rows;
    }

    static void type(Activity activity, String hint, String text) {
        ((TextView) find(activity.getWindow().getDecorView(), hint)).setText(text);
    }

    /** A tap on a text: the view that takes it is the text's or its nearest clickable parent's. */
    static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** What a screen shows: the texts (or hints) and spinner choices of its visible views. */
    static String screen(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText(), hint = ((TextView) view).getHint();
            if (text.length() > 0 || hint != null) out.append(text.length() > 0 ? text : "[" + hint + "]").append('\n');
        } else if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null) {
            out.append("< ").append(((Spinner) view).getSelectedItem()).append(" >\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(screen(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
