/*
 * Covers booking a meeting room from Home's rooms tab and from GestionSalle, which the Salles
 * button opens. The two screens share the form but word some errors differently. The setup gives
 * site Lyon a door B1 and a room R1 with a description, so the room spinner holds exactly one
 * entry. A booking is pushed under R1's reservations, with start and end stored as year-month-day,
 * month and day unpadded, plus the time. The tests check how title, start, end, order and overlap
 * with existing bookings are handled.
 */
package com.ixmebex.bluepass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.design.widget.BottomNavigationView;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.ixmebex.bluepass.Structure.List_salle;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Iterator;

public class RoomsTest extends AppTestBase {
    /**
     * Bookings are children of the room's wireless entry, keyed by push ids.
     */
    static final String RESERVATIONS = "Liste_des_modules/Lyon/Liste_des_wireless/R1/reservations";

    @Before
    public void siteWithARoom() {
        wireless("Lyon", "B1", "M1", "S1", "Entrée", "none");
        // B1, marked none, must not count as a room, so Salle Bleue is the spinner's only entry.
        wireless("Lyon", "R1", "M9", "S1", "Salle Bleue", "room");
        db("Liste_des_modules/Lyon/Liste_des_wireless/R1/descRoom").setValue("10 places");
        registered("Lyon");
    }

    /** The rooms tab of Home, or the GestionSalle screen that the doors screen's rooms button opens. */
    static Activity rooms(boolean tab) {
        Activity home = launch("Alice Martin", "alice@example.com");
        if (tab) {
            ((BottomNavigationView) home.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_salle);
            idle();
            return home;
        }
        click(home, "Salles");
        return next(home);
    }

    /**
     * Picks January day 2027 in the date dialog (month index 0 is January). When time is given as
     * HH:MM, it also sets the time dialog that follows; a null time sets only the date.
     */
    static void pick(Activity screen, String field, int day, String time) {
        click(screen, field);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2027, 0, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        if (time == null) return;
        TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hours come from the first two characters and minutes from the fourth on, so times must
        // be zero-padded as in 09:00.
        clock.updateTime(Integer.parseInt(time.substring(0, 2)), Integer.parseInt(time.substring(3)));
        clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Fills the form and submits, returning the next activity, which the callers expect to be null
     * when the booking is refused; a null start or end leaves that field unpicked.
     */
    static Activity book(Activity screen, String title, String start, String end) {
        type(screen, "Titre", title);
        pick(screen, "Date", 15, null);
        if (start != null) pick(screen, "Début", 15, start);
        if (end != null) pick(screen, "Fin", 15, end);
        click(screen, "Réserver");
        return next(screen);
    }

    /**
     * Adds an existing booking on 15 January 2027 in the stored format, with the month written as
     * 1.
     */
    static void reserved(String start, String end) {
        DatabaseReference booking = db(RESERVATIONS).push();
        booking.child("debut").setValue("2027-1-15 " + start);
        booking.child("fin").setValue("2027-1-15 " + end);
    }

    @Test
    public void roomIsBookedFromTheTab() {
        Activity home = rooms(true);
        Spinner rooms = home.findViewById(R.id.spin_salle);
        assertEquals(1, rooms.getCount());
        assertEquals("Salle Bleue", ((List_salle) rooms.getSelectedItem()).getName());
        assertEquals("10 places", ((EditText) home.findViewById(R.id.descsalle)).getText().toString());
        pick(home, "Date", 15, null);
        // The date field shows day/month/year, unpadded.
        assertEquals("15/1/2027", ((EditText) home.findViewById(R.id.date_reserv)).getText().toString());

        assertTrue(book(home, "Point hebdo", "09:00", "10:00") instanceof Home);
        DataSnapshot booking = snapshot(RESERVATIONS).getChildren().iterator().next();
        assertEquals("2027-1-15 09:00", booking.child("debut").getValue());
        assertEquals("2027-1-15 10:00", booking.child("fin").getValue());
        // With no description typed, the placeholder description... is stored.
        assertEquals("description...", booking.child("description").getValue());
        assertEquals("Point hebdo", booking.child("title").getValue());
        // status is read back as a Long, 0 for a new request, and demande must also be a Long.
        assertEquals(0L, booking.child("status").getValue());
        assertEquals(ANDROID_ID, booking.child("uid").getValue());
        assertEquals("2027-1-15", booking.child("date").getValue());
        assertEquals("09:00", booking.child("heureDebut").getValue());
        assertEquals("10:00", booking.child("heureFin").getValue());
        assertTrue(booking.child("demande").getValue() instanceof Long);
        assertEquals("Alice Martin", booking.child("name").getValue());
        assertTrue(booking.hasChild("photo") && booking.hasChild("token"));
    }

    @Test
    public void roomIsBookedFromGestionSalleAndCancelGoesBackFromBoth() {
        Activity gestion = rooms(false);
        assertTrue(gestion instanceof GestionSalle);
        type(gestion, "Description", "Revue de sprint");
        assertTrue(book(gestion, "Sprint", "14:00", "15:30") instanceof Home);
        DataSnapshot booking = snapshot(RESERVATIONS).getChildren().iterator().next();
        assertEquals("Revue de sprint", booking.child("description").getValue());
        assertEquals("2027-1-15 15:30", booking.child("fin").getValue());

        // Annuler must lead back to Home from both screens.
        for (boolean tab : new boolean[]{true, false}) {
            Activity screen = rooms(tab);
            click(screen, "Annuler");
            assertTrue(next(screen) instanceof Home);
        }
    }

    @Test
    public void badRequestsAreRefusedOnBothScreens() {
        // An existing 10:00 to 11:00 booking that the requests below are checked against.
        reserved("10:00", "11:00");
        for (boolean tab : new boolean[]{true, false}) {
            Activity screen = rooms(tab);
            assertEquals(null, book(screen, "", "09:00", "10:00"));
            // The tab marks the empty title on the field, while GestionSalle shows a toast whose
            // text ends in a space.
            if (tab) assertEquals("Titre de réservation vide", ((EditText) screen.findViewById(R.id.titre_salle)).getError().toString());
            else assertEquals("Insérer le titre de réservation ", ShadowToast.getTextOfLatestToast());
            screen = rooms(tab);
            assertEquals(null, book(screen, "Point", null, "10:00"));
            assertEquals(tab ? "Date début vide" : "Insérer un date début de réservation valide ", ShadowToast.getTextOfLatestToast());
            screen = rooms(tab);
            assertEquals(null, book(screen, "Point", "09:00", null));
            assertEquals(tab ? "Date fin vide" : "Insérer un date fin de réservation valide ", ShadowToast.getTextOfLatestToast());
            screen = rooms(tab);
            assertEquals(null, book(screen, "Point", "09:00", "08:30"));
            assertEquals(tab ? "Date fin doit être supérieure à la date début" : "Date fin doit être supérieure à date début", ShadowToast.getTextOfLatestToast());
            // 10:30 to 12:00 starts inside the booking and 09:00 to 10:01 ends one minute into it;
            // both must be refused.
            for (String[] period : new String[][]{{"10:30", "12:00"}, {"09:00", "10:01"}}) {
                screen = rooms(tab);
                assertEquals(null, book(screen, "Point", period[0], period[1]));
                assertEquals("La salle est déjà occupée dans cette période", ShadowToast.getTextOfLatestToast());
            }
            ShadowToast.reset();
            // Periods that only touch the booking, starting at its end or ending at its start,
            // must be accepted. Push keys sort by creation time, so the second child is the new
            // booking, and it is deleted to leave the original alone.
            for (String[] touching : new String[][]{{"11:00", "12:00"}, {"09:00", "10:00"}}) {
                screen = rooms(tab);
                assertTrue(book(screen, "Point", touching[0], touching[1]) instanceof Home);
                Iterator<DataSnapshot> all = snapshot(RESERVATIONS).getChildren().iterator();
                all.next();
                db(RESERVATIONS + "/" + all.next().getKey()).setValue(null);
                assertFalse(all.hasNext());
            }
        }
    }

    @Test
    public void withoutRoomsBookingIsDisabled() {
        // With R1 no longer a meeting room, the spinner shows the placeholder Aucune Salle trouvée
        // and saving is disabled; with no wireless entries at all, saving stays disabled too.
        db("Liste_des_modules/Lyon/Liste_des_wireless/R1/meetingRoom").setValue("none");
        for (boolean tab : new boolean[]{true, false}) {
            Activity screen = rooms(tab);
            assertEquals("Aucune Salle trouvée", ((List_salle) ((Spinner) screen.findViewById(R.id.spin_salle)).getSelectedItem()).getName());
            assertFalse(screen.findViewById(R.id.enreg_salle).isEnabled());
        }
        db("Liste_des_modules/Lyon/Liste_des_wireless").setValue(null);
        for (boolean tab : new boolean[]{true, false}) {
            assertFalse(rooms(tab).findViewById(R.id.enreg_salle).isEnabled());
        }
    }
}
