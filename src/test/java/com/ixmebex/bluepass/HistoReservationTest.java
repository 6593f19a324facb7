/*
 * Tests of the reservation history reached from the rooms screen. Each answered request written
 * under histoReservation for site Lyon becomes a row showing title, room, date with hours, and a
 * status line naming who refused or accepted it. They also check the empty-history text, and that
 * the profile icon and the back press carry the site on to Profil and GestionSalle.
 */
package com.ixmebex.bluepass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class HistoReservationTest extends AppTestBase {

    /**
     * Writes one answered request; status 0 shows as refused and 1 as accepted, per the assertions
     * below.
     */
    static void answered(String key, long status, String admin) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("title", "Point " + key);
        entry.put("demande", 1800000000000L);
        entry.put("nomSalle", "Salle Bleue");
        entry.put("heureDebut", "09:00");
        entry.put("heureFin", "10:00");
        entry.put("status", status);
        entry.put("reponse", 1800003600000L);
        entry.put("admin", admin);
        entry.put("date", "2027-1-15");
        db("BleUsers/" + ANDROID_ID + "/histoReservation/Lyon/" + key).setValue(entry);
    }

    @Test
    public void historyShowsEachAnswerAndLeadsToRoomsAndProfile() {
        registered("Lyon");
        answered("k1", 0, "Paul");
        answered("k2", 1, "Marie");
        Activity home = launch("Alice Martin", "alice@example.com");
        ((BottomNavigationView) home.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_salle);
        idle();
        home.findViewById(R.id.historeserv).performClick();
        Activity histo = next(home);
        assertTrue(histo instanceof HistoReservation);
        assertEquals(View.GONE, histo.findViewById(R.id.aucun_histo).getVisibility());
        RecyclerView rows = laidOut(histo.findViewById(R.id.liste_histo));
        // Both answers fit the 2000 px layout, so two rows are laid out, in the order k1 then k2.
        assertEquals(2, rows.getChildCount());
        View refused = rows.getChildAt(0);
        assertEquals("Point k1", text(refused, R.id.titre_histo));
        assertEquals("Salle Bleue", text(refused, R.id.salle_histo));
        assertEquals("2027-1-15 de 09:00 à 10:00", text(refused, R.id.date_histo));
        // Only the prefix is checked, since the rest of the line is built from the reponse time.
        assertTrue(text(refused, R.id.statut_histo).startsWith("Refusée par Paul le 2027-"));
        assertTrue(text(rows.getChildAt(1), R.id.statut_histo).startsWith("Acceptée par Marie le 2027-"));

        histo.findViewById(R.id.image_login).performClick();
        Activity profil = next(histo);
        assertTrue(profil instanceof Profil);
        assertEquals("Lyon", profil.getIntent().getStringExtra("sitname"));
    }

    @Test
    public void withoutHistoryTheTextShowsAndBackGoesToRooms() {
        registered("Lyon");
        Activity gestion = RoomsTest.rooms(false);
        gestion.findViewById(R.id.historeserv).performClick();
        Activity histo = next(gestion);
        assertEquals(View.VISIBLE, histo.findViewById(R.id.aucun_histo).getVisibility());
        // Back from history starts GestionSalle again with the site as extra, rather than only
        // finishing.
        histo.onBackPressed();
        Activity back = next(histo);
        assertTrue(back instanceof GestionSalle);
        assertEquals("Lyon", back.getIntent().getStringExtra("sitname"));
    }
}
