/*
 * Robolectric tests of the site chooser, which is reached after sign-in when this device's
 * BleUsers record has no site. They check that the spinner lists the declared sites and that
 * validating writes the site and opens Home on it. A status is written only if none exists. A
 * missing choice, or a tab left before the answer, writes nothing.
 */
package com.ixmebex.bluepass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.BottomNavigationView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ChangeSiteTest extends AppTestBase {

    /**
     * Writing a name but no site makes MainActivity route to ChangeSite, since the record exists
     * without a site child.
     */
    private Activity chooser() {
        db("BleUsers/" + ANDROID_ID + "/name").setValue("Martin");
        return launch("Alice Martin", "alice@example.com");
    }

    @Test
    public void chosenSiteIsWrittenWithANewStatusAndHomeOpensOnIt() {
        wireless("Lyon", "B1", "M1", "S1", "Entrée", "none");
        wireless("Paris", "B2", "M2", "S1", "Hall", "none");
        Activity changeSite = chooser();
        assertTrue(changeSite instanceof ChangeSite);
        Spinner sites = changeSite.findViewById(R.id.spin_site);
        // With sites declared, the spinner holds exactly the two site names, Lyon first.
        assertEquals(2, sites.getCount());
        assertEquals("Lyon", sites.getItemAtPosition(0));
        sites.setSelection(1);
        click(changeSite, "Valider");
        Activity home = next(changeSite);
        assertTrue(home instanceof Home);
        assertEquals("Paris", home.getIntent().getStringExtra("sitname"));
        assertEquals("Paris", snapshot("BleUsers/" + ANDROID_ID + "/site").getValue());
        // A fresh choice stores status 0 as a number, which reads back as a Long.
        assertEquals(0L, snapshot("BleUsers/" + ANDROID_ID + "/siteAutorisation/Paris/status").getValue());
    }

    @Test
    public void existingStatusStays() {
        wireless("Lyon", "B1", "M1", "S1", "Entrée", "none");
        // The status is a string here, and the test checks that Valider leaves it as it is rather
        // than resetting it to 0.
        db("BleUsers/" + ANDROID_ID + "/siteAutorisation/Lyon/status").setValue("1");
        Activity changeSite = chooser();
        click(changeSite, "Valider");
        assertTrue(next(changeSite) instanceof Home);
        assertEquals("1", snapshot("BleUsers/" + ANDROID_ID + "/siteAutorisation/Lyon/status").getValue());
    }

    @Test
    public void leavingTheSiteTabBeforeTheAnswerChangesNothing() {
        wireless("Paris", "B2", "M2", "S1", "Hall", "none");
        registered("Lyon");
        Home home = (Home) launch("Alice Martin", "alice@example.com");
        BottomNavigationView nav = home.findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.navigation_site);
        idle();
        home.findViewById(R.id.veryfybt).performClick();
        nav.setSelectedItemId(R.id.navigation_profil);
        // Runs the tab switch now, so the site fragment is gone before next() delivers the pending
        // database answers.
        home.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().executePendingTransactions();
        assertEquals(null, next(home));
        assertEquals("Lyon", snapshot("BleUsers/" + ANDROID_ID + "/site").getValue());
    }

    @Test
    public void withNoSiteTheUserIsAskedToChooseOne() {
        Activity changeSite = chooser();
        assertEquals("Sélectionner un site", ((Spinner) changeSite.findViewById(R.id.spin_site)).getSelectedItem());
        click(changeSite, "Valider");
        assertEquals("Veuillez choisir un site", ShadowToast.getTextOfLatestToast());
        assertEquals(null, next(changeSite));
    }
}
