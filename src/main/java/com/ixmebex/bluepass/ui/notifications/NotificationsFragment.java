/*
 * Lets the user pick a site from the child keys of the realtime database node "Liste_des_modules"
 * and switch the app to it. A persistent listener, attached in onCreateView and detached in
 * onDestroyView, rebuilds the shared tab_site_FB list and the spinner whenever that node changes,
 * then preselects the site passed in the hosting activity's "sitname" extra. Pressing the verify
 * button reads this device's siteAutorisation entries under BleUsers and records the chosen site.
 * When the site has no status yet it also writes a status of 0, then restarts Home in a fresh task
 * carrying the chosen site.
 */
package com.ixmebex.bluepass.ui.notifications;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.ixmebex.bluepass.Home;
import com.ixmebex.bluepass.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class NotificationsFragment extends Fragment {
    /**
     * Handle returned by addValueEventListener, kept so onDestroyView can detach the same listener
     * instance.
     */
    ValueEventListener listenerr;
    /**
     * Backing list for the spinner adapter, cleared and refilled on every data change rather than
     * appended to.
     */
    List<String> tab_site_FB = new ArrayList<>();
    Button but_verif;
    Spinner spin_site;
    /**
     * The device's ANDROID_ID, used as the key under BleUsers, so the stored site and
     * authorisations belong to the device rather than to a signed-in account.
     */
    String id_android;
    String sitname;

    private NotificationsViewModel notificationsViewModel;

    DatabaseReference dtbref;

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        notificationsViewModel =
                ViewModelProviders.of(this).get(NotificationsViewModel.class);
        View root = inflater.inflate(R.layout.fragment_notifications, container, false);

        // ANDROID_ID is read from the hosting activity's content resolver, so the fragment must be
        // attached here.
        id_android = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        Intent exte = getActivity().getIntent();
        Bundle bundle = exte.getExtras();
        // Requires the hosting activity's intent to carry extras; the "sitname" value only drives
        // which spinner entry is preselected.
        sitname = bundle.getString("sitname");

        but_verif = root.findViewById(R.id.veryfybt);
        spin_site = root.findViewById(R.id.spin_site);

        // addValueEventListener delivers the current data once, then again on every change until
        // it is removed.
        dtbref = FirebaseDatabase.getInstance().getReference("Liste_des_modules");
        listenerr = dtbref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // Clearing first stops repeated callbacks from piling up old keys on top of
                    // the new ones.
                    tab_site_FB.clear();
                    for (DataSnapshot snap : dataSnapshot.getChildren()) {
                        String site = snap.getKey();
                        if (!tab_site_FB.contains(site))
                            tab_site_FB.add(site);
                    }
                    // The placeholder keeps the spinner non-empty, so getSelectedItem in the click
                    // handler returns an item; it is also the exact string the click handler
                    // rejects.
                    if (tab_site_FB.isEmpty()) tab_site_FB.add("Sélectionner un site");
                    spin_site.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, tab_site_FB));
                } else {
                    tab_site_FB.clear();
                    tab_site_FB.add("Sélectionner un site");
                    spin_site.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, tab_site_FB));
                }
                // indexOf yields -1 when sitname is absent from the list; with keys [A, B] and
                // sitname "B" the spinner selects index 1.
                spin_site.setSelection(tab_site_FB.indexOf(sitname));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        but_verif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String site = spin_site.getSelectedItem().toString();
                // Comparison is against the literal placeholder text, so changing that text in one
                // place requires changing all three uses.
                if (site.equals("Sélectionner un site")) {
                    Toast.makeText(getActivity(), "Veuillez choisir un site", Toast.LENGTH_LONG).show();
                } else {
                    // A single-value read, so each click triggers exactly one lookup and no
                    // listener is left behind.
                    FirebaseDatabase.getInstance().getReference("BleUsers")
                            .child(id_android)
                            .child("siteAutorisation").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // The reply is asynchronous; if the fragment was detached meanwhile
                            // there is no activity to build the intent from or to finish.
                            if (getActivity() == null) return;
                            if (dataSnapshot.exists()) {
                                for (DataSnapshot snap : dataSnapshot.getChildren()) {
                                    // Only a matching key that already has a status child takes
                                    // this path: the site is recorded and the existing status is
                                    // left untouched.
                                    if (snap.getKey().equals(site)) {
                                        if (snap.child("status").exists()) {
                                            FirebaseDatabase.getInstance().getReference("BleUsers")
                                                    .child(id_android)
                                                    .child("site").setValue(site);

                                            Intent in = new Intent(getActivity(), Home.class);
                                            in.putExtra("sitname", site);
                                            // NEW_TASK with CLEAR_TASK wipes the back stack, so
                                            // Back cannot return to an earlier Home showing the
                                            // previous site.
                                            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(in);
                                            getActivity().finish();
                                            // Returning here is what keeps the code below from
                                            // resetting an existing status to 0.
                                            return;
                                        }
                                    }
                                }
                                // Reached when no key matches or the match lacks a status: the
                                // site is recorded and a fresh status of 0 is created.
                                FirebaseDatabase.getInstance().getReference("BleUsers")
                                        .child(id_android)
                                        .child("site").setValue(site);
                                FirebaseDatabase.getInstance().getReference("BleUsers")
                                        .child(id_android)
                                        .child("siteAutorisation").child(site).child("status").setValue(0);
                                Intent in = new Intent(getActivity(), Home.class);
                                in.putExtra("sitname", site);
                                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(in);
                                getActivity().finish();
                            } else {
                                // No siteAutorisation node exists at all, so the same first-time
                                // registration as above is done.
                                FirebaseDatabase.getInstance().getReference("BleUsers")
                                        .child(id_android)
                                        .child("site").setValue(site);
                                FirebaseDatabase.getInstance().getReference("BleUsers")
                                        .child(id_android)
                                        .child("siteAutorisation").child(site).child("status").setValue(0);
                                Intent in = new Intent(getActivity(), Home.class);
                                in.putExtra("sitname", site);
                                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(in);
                                getActivity().finish();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // A failed read only shows a toast; nothing is written and no
                            // navigation happens.
                            Toast.makeText(getActivity(), "Connexion échouée..", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("destroyyyyyy viewwww", "destroyyyyyyy");
        if (dtbref != null) {
            // Detaching stops later database changes from calling setAdapter on a spinner whose
            // view has been destroyed.
            dtbref.removeEventListener(listenerr);
        }
    }
}
