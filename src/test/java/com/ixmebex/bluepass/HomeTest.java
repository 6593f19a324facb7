/*
 * Tests of Home's navigation shell: each bottom-bar item swaps the fragment inside the nav host,
 * and each screen shows the registered site. The bar hides after a stretch without touches and
 * returns on one. The doors header offers changing site and logging out.
 */
package com.ixmebex.bluepass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import com.google.firebase.auth.FirebaseAuth;
import com.ixmebex.bluepass.ui.dashboard.DashboardFragment;
import com.ixmebex.bluepass.ui.home.HomeFragment;
import com.ixmebex.bluepass.ui.nfc.NfcFragment;
import com.ixmebex.bluepass.ui.notifications.NotificationsFragment;
import com.ixmebex.bluepass.ui.profil.ProfilFragment;

import org.junit.Test;

import java.time.Duration;

public class HomeTest extends AppTestBase {

    /**
     * Home's nav host is itself a fragment, so the shown screen is looked up in its child fragment
     * manager.
     */
    private static Fragment shown(Home home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    @Test
    public void eachBottomNavigationItemShowsItsScreenForTheSite() {
        wireless("Paris", "B2", "M2", "S1", "Hall", "none");
        wireless("Lyon", "B1", "M1", "S1", "Entrée", "none");
        registered("Lyon");
        Home home = (Home) launch("Alice Martin", "alice@example.com");
        assertTrue(shown(home) instanceof HomeFragment);
        assertEquals("Lyon", text(home, R.id.sitename));

        BottomNavigationView nav = home.findViewById(R.id.nav_view);
        // Items and expected screens are paired by index; the last item returns to the doors
        // screen.
        int[] items = {R.id.navigation_salle, R.id.navigation_site, R.id.navigation_profil, R.id.navigation_nfc, R.id.navigation_home};
        Class<?>[] screens = {DashboardFragment.class, NotificationsFragment.class, ProfilFragment.class, NfcFragment.class, HomeFragment.class};
        for (int i = 0; i < items.length; i++) {
            nav.setSelectedItemId(items[i]);
            idle();
            assertEquals(screens[i], shown(home).getClass());
            // The site tab shows the site in its spinner instead of a sitename text, and the
            // profile tab is not checked for a site.
            if (items[i] == R.id.navigation_site) {
                assertEquals("Lyon", ((Spinner) home.findViewById(R.id.spin_site)).getSelectedItem());
            } else if (items[i] != R.id.navigation_profil) {
                assertEquals("Lyon", text(home, R.id.sitename));
            }
        }
    }

    @Test
    public void barHidesAfterInactivityAndComesBackOnInteraction() {
        registered("Lyon");
        Home home = (Home) launch("Alice Martin", "alice@example.com");
        View nav = home.findViewById(R.id.nav_view);
        // After 2000 ms the bar is still visible and by 3000 ms it is gone, so the hide delay lies
        // in between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(View.VISIBLE, nav.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.GONE, nav.getVisibility());

        long now = SystemClock.uptimeMillis();
        // A single touch down anywhere on the activity brings the bar back within 500 ms.
        home.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, nav.getVisibility());
    }

    @Test
    public void doorsHeaderChangesSiteAndLogsOut() {
        registered("Lyon");
        Activity home = launch("Alice Martin", "alice@example.com");
        click(home, "Changer de site");
        assertTrue(next(home) instanceof ChangeSite);

        // The second launch passes no name: the user is already signed in, so MainActivity routes
        // straight to Home.
        home = launch(null, null);
        home.findViewById(R.id.logout).performClick();
        idle();
        // Logging out clears the Firebase user and restarts at MainActivity, which then starts
        // sign-in again.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(next(home) instanceof MainActivity);
    }
}
