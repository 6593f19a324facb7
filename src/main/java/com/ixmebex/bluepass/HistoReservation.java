/*
 * Shows the signed-in user's reservation history for one site, read live from Firebase Realtime
 * Database under BleUsers/<ANDROID_ID>/histoReservation/<site name>. onCreate takes the site name
 * from the launching intent, fills a header with the account photo and a coloured name/site label,
 * wires logout and profile navigation, then attaches a value listener. On every change the
 * listener rebuilds the shared list that HistoAdapter displays, or shows the empty-history text.
 * The listener is detached in onDestroy, and Back returns to GestionSalle carrying the same site
 * name.
 */
package com.ixmebex.bluepass;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmebex.bluepass.Adapter.HistoAdapter;
import com.ixmebex.bluepass.Structure.ListHisto;
import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class HistoReservation extends AppCompatActivity {
    TextView id_site, user_name, email, user;
    ImageView logout, user_image, image_login;
    String sitname, id_android, uuid;
    private String selectedImagePath;
    private static final int SELECT_PICTURE = 1;
    RecyclerView listHisto;
    List<ListHisto> listhisto;
    HistoAdapter adapter;
    TextView  aucunHisto;

    /**
     * Both are kept as fields so onDestroy can detach the exact listener registered on this
     * reference.
     */
    DatabaseReference dref;
    ValueEventListener listener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_histo_reservation);

        // ANDROID_ID is the key of this user's node under BleUsers, the same key Intro writes the
        // profile under.
        id_android = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        Bundle datas = getIntent().getExtras();
        // The site name passed as the "sitname" extra selects the database path, appears in the
        // header, and is handed on to Profil and GestionSalle.
        sitname = datas.getString("sitname");

        logout = findViewById(R.id.logout);
        user_name = findViewById(R.id.name_login);
        user_image = findViewById(R.id.image_login);

        final FirebaseAuth auth = FirebaseAuth.getInstance();

        listHisto = findViewById(R.id.liste_histo);
        listHisto.setLayoutManager(new LinearLayoutManager(this));
        listHisto.setItemAnimator(new DefaultItemAnimator());
        listHisto.setHasFixedSize(true);

        listhisto = new ArrayList<>();

        // The adapter is built on this same list instance, so the listener updates the screen by
        // mutating listhisto and calling notifyDataSetChanged rather than replacing the adapter.
        adapter= new HistoAdapter(this, (ArrayList<ListHisto>)listhisto);
        listHisto.setAdapter(adapter);

        aucunHisto = findViewById(R.id.aucun_histo);
        // Hidden until the listener decides there is nothing to show.
        aucunHisto.setVisibility(View.GONE);





        if (auth.getCurrentUser() != null) {

            try {
                Picasso.get().load(auth.getCurrentUser().getPhotoUrl())
                        .into(user_image);
            }catch (Exception e){
                // Exceptions thrown while starting the Picasso load fall back to the default
                // person drawable.
                user_image.setImageResource(R.drawable.person);
            }


            try{
                // Besides logging, this acts as a null check: with no photo URL, toString throws
                // and the placeholder image is set.
                Log.d("user",  auth.getCurrentUser().getPhotoUrl().toString());
            }catch (NullPointerException e){
                user_image.setImageResource(R.drawable.person);
            }

            // Each piece is wrapped in a font tag, black for the name and site and orange for the
            // "Site : " label, and Html.fromHtml turns the concatenation into a two-line styled
            // label.
            String name = getColoredSpanned(FirebaseAuth.getInstance().getCurrentUser().getDisplayName(), "#000000");
            String br = getColoredSpanned("<br>", "#000000");
            String po = getColoredSpanned("Site : ", "#E67E22");
            String site = getColoredSpanned(sitname, "#000000");

            user_name.setText(Html.fromHtml(name+br+po+site));

        }

        logout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // The next screen opens only once sign-out completes, and finish removes this
                // screen so Back cannot return to it.
                AuthUI.getInstance()
                        .signOut(HistoReservation.this.getApplicationContext())
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            public void onComplete(@NonNull Task<Void> task) {
                                startActivity(new Intent(HistoReservation.this, MainActivity.class));
                                finish();
                            }
                        });

            }
        });

        user_image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Intent intent = new Intent(HistoReservation.this, Profil.class);
                // CLEAR_TOP removes activities stacked above an existing Profil instance before it
                // is shown.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("sitname", sitname);
                startActivity(intent);
                finish();

            }
        });

        dref =  FirebaseDatabase.getInstance().getReference("BleUsers/"+id_android+"/histoReservation/"+sitname);
        // A value listener fires once with the current data and again on every change below this
        // path, so each call rebuilds the whole list.
        listener = dref.addValueEventListener(new ValueEventListener() {
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists()) {
                    aucunHisto.setVisibility(View.GONE);

                    // Clearing first keeps a re-delivered snapshot from duplicating rows.
                    listhisto.clear();

                    for (final DataSnapshot ds : dataSnapshot.getChildren()) {

                        // Each child is one reservation; every listed field is read as a string,
                        // and the title value becomes the first ListHisto argument while the admin
                        // value becomes the last.
                        String admin = ds.child("title").getValue().toString();
                        String demande = ds.child("demande").getValue().toString();
                        String sallenum = ds.child("nomSalle").getValue().toString();
                        String heureDebut = ds.child("heureDebut").getValue().toString();
                        String heureFin = ds.child("heureFin").getValue().toString();
                        String status = ds.child("status").getValue().toString();
                        String reponse = ds.child("reponse").getValue().toString();
                        String nomReceveur = ds.child("admin").getValue().toString();

                        String dateDeb = ds.child("date").getValue().toString();
                        // With heureDebut "09:00" and heureFin "10:00" this gives "<date> de 09:00
                        // à 10:00".
                        String dateRes = dateDeb+" de "+heureDebut+" \u00e0 "+heureFin;


                        Calendar ca1 = Calendar.getInstance(Locale.FRENCH);
                        // demande and reponse hold epoch milliseconds as text; each is formatted
                        // as yyyy-MM-dd HH:mm:ss in the device time zone.
                        ca1.setTimeInMillis(Long.parseLong(demande));
                        StringBuilder dem = new StringBuilder();
                        dem.append(DateFormat.format("yyyy-MM-dd HH:mm:ss", ca1));


                        StringBuilder dem2 = new StringBuilder();
                        // Reusing the same Calendar is harmless because the first timestamp has
                        // already been rendered into dem.
                        ca1.setTimeInMillis(Long.parseLong(reponse));
                        dem2.append(DateFormat.format("yyyy-MM-dd HH:mm:ss", ca1));

                        ListHisto listHisto = new ListHisto(admin, dem.toString(), sallenum, dateRes, status, dem2.toString(), nomReceveur);

                        listhisto.add(listHisto);
                        adapter.notifyDataSetChanged();

                    }

                    // Covers a node that exists but yields no child entries.
                    if (listhisto.isEmpty())
                        aucunHisto.setVisibility(View.VISIBLE);


                }else {
                    // No node at this path: the list is emptied so stale rows vanish, and the
                    // empty-history text is shown.
                    listhisto.clear();
                    adapter.notifyDataSetChanged();
                    aucunHisto.setVisibility(View.VISIBLE);
                }


            }

            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });



    }


    /**
     * Produces e.g. <font color=#E67E22>Site : </font>; the text is inserted unescaped, so any
     * markup in it is interpreted by Html.fromHtml.
     */
    private String getColoredSpanned(String text, String color) {
        return "<font color=" + color + ">" + text + "</font>";
    }

    /**
     * Back goes explicitly to GestionSalle with the site name instead of popping the back stack.
     */
    public void onBackPressed() {
        Intent intent = new Intent(HistoReservation.this, GestionSalle.class);
        intent.putExtra("sitname", sitname);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("destroyyyyyy", "destroyyyyyyy");
        // Detaching stops database callbacks from touching views after the activity is gone.
        if (dref != null) dref.removeEventListener(listener);
    }

}
