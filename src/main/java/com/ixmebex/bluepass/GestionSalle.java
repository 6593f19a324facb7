/*
 * Runs a screen for booking a meeting room on the site named by the "sitname" extra. A persistent
 * Realtime Database listener fills the room spinner from the site's wireless modules. Date and
 * time pickers build the start and end strings in fields shared by the click handlers. On save,
 * the form is validated and the end must come after the start. The chosen room's reservations are
 * read once to reject overlaps, then a new reservation is pushed and the user returns to Home;
 * onDestroy detaches the room listener.
 */
package com.ixmebex.bluepass;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ixmebex.bluepass.Adapter.SalleSpinnerAdapter;
import com.ixmebex.bluepass.Structure.List_salle;
import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GestionSalle extends AppCompatActivity {
    TextView user, namesite, user_name;
    TextView email;
    TextView id_site;
    ImageView user_image;
    ImageView historique;
    ImageView logout;
    ImageView image_login;
    EditText date_salle;
    EditText heure_fin;
    EditText heure_debut;
    EditText titre_salle;
    EditText descr_salle;
    Spinner liste_salle;
    private String selectedImagePath;
    private static final int SELECT_PICTURE = 1;
    DatePickerDialog picker;
    TimePickerDialog pickerTime;
    BaseAdapter adapterr;
    String id_android;
    String id_module;
    List<String> tab_attribus = new ArrayList<>();
    Button annul, enreg;
    Boolean admin = false;
    String sitname;
    List<String> tab_salle =new ArrayList<>();
    ArrayList<List_salle> salle_reun = new ArrayList<>();
    DatabaseReference dtbref;
    ValueEventListener listenerr ;
    String site;
    String uuid;
    /**
     * Start and end are each kept in two parts: the date as "yyyy-M-d " with a trailing space and
     * no zero padding, and the time as "HH:mm". The save handler concatenates each pair into the
     * "yyyy-MM-dd HH:mm" form parsed by compareHeure and compareDate.
     */
    String datedebut;
    String datefin;
    String debut;
    String fin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gestion_salle);
        // Stored as "uid" on each reservation this screen writes.
        id_android = Settings.Secure.getString(this.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras with "sitname". The value is used as a database
        // path segment and is passed back to every screen this activity opens.
        sitname = extras.getString("sitname");
        logout = findViewById(R.id.logout);
        namesite = findViewById(R.id.sitename);
        namesite.setText(sitname);
        user_name = findViewById(R.id.name_login);
        user_image = findViewById(R.id.image_login);
        titre_salle = findViewById(R.id.titre_salle);
        liste_salle = findViewById(R.id.spin_salle);
        historique = findViewById(R.id.historeserv);
        FirebaseUser user1 = FirebaseAuth.getInstance().getCurrentUser();
        FirebaseAuth.getInstance().getCurrentUser().getMetadata().getLastSignInTimestamp();
        date_salle = findViewById(R.id.date_reserv);
        heure_debut = findViewById(R.id.heure_debut);
        heure_fin = findViewById(R.id.heure_fin);
        descr_salle = findViewById(R.id.descr_salle);
        // TYPE_NULL keeps the soft keyboard away, so these three fields are filled only by the
        // picker dialogs set up below.
        date_salle.setInputType(InputType.TYPE_NULL);
        heure_debut.setInputType(InputType.TYPE_NULL);
        heure_fin.setInputType(InputType.TYPE_NULL);
        enreg = findViewById(R.id.enreg_salle);
        annul = findViewById(R.id.annul_salle);

        // With no signed-in user, the name and photo are left as the layout defines them.
        if (user1 != null) {
            try {
                Picasso.get().load(FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl()).into(user_image);
            } catch (Exception e) {
                user_image.setImageResource(R.drawable.person);
            }
            // If the profile has no photo URL, toString throws a NullPointerException, and the
            // catch puts the placeholder image back over whatever Picasso was given.
            try {
                Log.d("user", FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl().toString());
            } catch (NullPointerException n) {
                user_image.setImageResource(R.drawable.person);

            }
            String cr = getColoredSpanned(FirebaseAuth.getInstance().getCurrentUser().getDisplayName(), "#000000");
            String cl = getColoredSpanned("<br>", "#000000");
            String cr2 = getColoredSpanned("Site : ", "#E67E22");
            String cl2 = getColoredSpanned(sitname, "#000000");
            user_name.setText(FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        }
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login screen opens once sign-out completes, and the task's success is not
                // checked.
                AuthUI.getInstance()
                        .signOut(getApplicationContext())
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            public void onComplete(@NonNull Task<Void> task) {
                                startActivity(new Intent(GestionSalle.this,MainActivity.class));
                                finish();
                            }
                        });


            }
        });
        historique.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent user = new Intent(GestionSalle.this, HistoReservation.class);
                user.putExtra("sitname", sitname);
                startActivity(user);
                finish();

            }
        });
        user_image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent user = new Intent(GestionSalle.this, Profil.class);
                // Clearing the task makes Profil the only activity in the back stack.
                user.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                user.putExtra("sitname", sitname);
                startActivity(user);
                finish();


            }
        });

        date_salle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("click", "click");
                // The dialog opens on today's date. A choice of day 5 in month index 2 shows
                // "5/3/<year>" and sets datedebut to "<year>-3-5 ".
                final Calendar cldr = Calendar.getInstance();
                int day = cldr.get(Calendar.DAY_OF_MONTH);
                int month = cldr.get(Calendar.MONTH);
                int year = cldr.get(Calendar.YEAR);
                // date picker dialog
                picker = new DatePickerDialog(GestionSalle.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                date_salle.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
                                datedebut = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth + " ";
                                // When a start time was already picked, the start field is
                                // rewritten with the new date so both fields show the same day.
                                if (debut != null) {
                                    heure_debut.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year + " " + debut);
                                }
                            }
                        }, year, month, day);
                picker.show();

            }
        });
        heure_debut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar cldr = Calendar.getInstance();
                int day = cldr.get(Calendar.DAY_OF_MONTH);
                int month = cldr.get(Calendar.MONTH);
                int year = cldr.get(Calendar.YEAR);
                // A date dialog and then a time dialog, both preset to now, run in sequence. The
                // date pick overwrites datedebut, and the time pick sets debut and the displayed
                // start.
                picker = new DatePickerDialog(GestionSalle.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                datedebut = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth + " ";
                                int hour = cldr.get(Calendar.HOUR_OF_DAY);
                                int minutes = cldr.get(Calendar.MINUTE);
                                pickerTime = new TimePickerDialog(GestionSalle.this,
                                        new TimePickerDialog.OnTimeSetListener() {
                                            @Override
                                            public void onTimeSet(TimePicker timePicker, int sHour, int sMinute) {
                                                String hora;
                                                String minuto;
                                                hora = String.valueOf(sHour);
                                                minuto = String.valueOf(sMinute);
                                                // Pads single-digit values to two digits so the time
                                                // reads "HH:mm", so hour 9 and minute 5 become
                                                // "09:05" while 14 stays "14".
                                                if (sHour <= 9 && sHour >= 0) {
                                                    hora = "0" + hora;
                                                }
                                                if (sMinute <= 9 && sMinute >= 0) {
                                                    minuto = "0" + minuto;
                                                }

                                                heure_debut.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year + " " + hora + ":" + minuto);
                                                debut = hora + ":" + minuto;

                                            }

                                        }, hour, minutes, true);
                                pickerTime.show();
                            }
                        }, year, month, day);
                picker.show();
            }

        });
        heure_fin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Calendar cldr = Calendar.getInstance();
                int day = cldr.get(Calendar.DAY_OF_MONTH);
                int month = cldr.get(Calendar.MONTH);
                int year = cldr.get(Calendar.YEAR);
                // Same date-then-time sequence as the start field, writing datefin and fin
                // instead.
                picker = new DatePickerDialog(GestionSalle.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                datefin = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth + " ";
                                int hour = cldr.get(Calendar.HOUR_OF_DAY);
                                int minutes = cldr.get(Calendar.MINUTE);
                                pickerTime = new TimePickerDialog(GestionSalle.this,
                                        new TimePickerDialog.OnTimeSetListener() {
                                            @Override
                                            public void onTimeSet(TimePicker timePicker, int sHour, int sMinute) {
                                                String hora;
                                                String minuto;
                                                hora = String.valueOf(sHour);
                                                minuto = String.valueOf(sMinute);
                                                if (sHour <= 9 && sHour >= 0) {
                                                    hora = "0" + hora;
                                                }
                                                if (sMinute <= 9 && sMinute >= 0) {
                                                    minuto = "0" + minuto;
                                                }

                                                heure_fin.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year + " " + hora + ":" + minuto);
                                                fin = hora + ":" + minuto;

                                            }

                                        }, hour, minutes, true);
                                pickerTime.show();
                            }
                        }, year, month, day);
                picker.show();
            }


        });

        // The reference and its listener are kept in fields so onDestroy can detach the listener.
        dtbref = FirebaseDatabase.getInstance().getReference("Liste_des_modules/" + sitname).child("Liste_des_wireless");
        listenerr =dtbref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The listener fires again on every change under this path, so both lists are
                // emptied first to avoid duplicate rooms.
                tab_salle.clear();
                salle_reun.clear();
                if (dataSnapshot.exists()) {
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        // Only children whose "meetingRoom" value is the string "room" become
                        // spinner entries. Each child is expected to have both "meetingRoom" and
                        // "nom".
                        if (snapshot.child("meetingRoom").getValue().toString().equals("room")) {
                            String room = snapshot.child("nom").getValue().toString();
                            // The child key is kept as the entry's id. The save handler uses it to
                            // build the path of the room's reservations.
                            List_salle objClass= new List_salle(room,"","#ffffff",snapshot.getKey());
                            salle_reun.add(objClass);
                        }
                    }
                } else {
                    // A placeholder entry keeps the spinner from being empty, and saving is
                    // disabled while no room exists.
                    List_salle objClass= new List_salle("Aucune Salle trouvée", "#00000000", "#000000","");
                    salle_reun.add(objClass);
                    enreg.setEnabled(false);
                }
                // This also catches the case where data exists but no child is a room. Saving is
                // re-enabled only when at least one real room was found.
                if(salle_reun.isEmpty()==true){
                    List_salle objClass= new List_salle("Aucune Salle trouvée", "#00000000", "#000000","");
                    salle_reun.add(objClass);
                    enreg.setEnabled(false);

                }
                else if (dataSnapshot.exists()) {
                    enreg.setEnabled(true);

                }

                // A new adapter is built from salle_reun, so spinner positions match indexes in
                // that list. The save handler relies on this to find the selected room's id.
                liste_salle.setAdapter(new SalleSpinnerAdapter(GestionSalle.this,salle_reun));

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        enreg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String titrereserv = titre_salle.getText().toString().trim();
                String nomsalle = liste_salle.getSelectedItem().toString().trim();
                String descrreserv = descr_salle.getText().toString().trim();
                // When the pickers ran, these read like "<year>-3-5 09:30". The non-empty checks
                // below make sure a time was picked for each field before these strings are used.
                final String dateheure_debut = datedebut + debut;
                final String dateheure_fin = datefin + fin;
                final String finalDescrreserv;
                final DatabaseReference dref;

                // Only the first missing field is reported, in the order title, start, end.
                if (titrereserv.isEmpty()) {
                    Toast.makeText(GestionSalle.this, "Insérer le titre de réservation ", Toast.LENGTH_SHORT).show();
                } else if (heure_debut.getText().toString().isEmpty()) {
                    Toast.makeText(GestionSalle.this, "Insérer un date début de réservation valide ", Toast.LENGTH_SHORT).show();

                } else if (heure_fin.getText().toString().isEmpty()) {
                    Toast.makeText(GestionSalle.this, "Insérer un date fin de réservation valide ", Toast.LENGTH_SHORT).show();

                } else {
                    // An empty description is replaced by a fixed default text.
                    if (descrreserv.isEmpty()) {
                        finalDescrreserv = "description...";
                    } else {
                        finalDescrreserv = descrreserv;
                    }
                    // compareHeure also returns false when either string fails to parse, so a bad
                    // value gets the same message as an end before the start.
                    if (compareHeure(dateheure_debut, dateheure_fin) == false) {
                        Toast.makeText(GestionSalle.this, "Date fin doit être supérieure à date début", Toast.LENGTH_SHORT).show();
                    } else {
                        dref = FirebaseDatabase.getInstance().getReference("Liste_des_modules/" + sitname).child("Liste_des_wireless/").
                                child(salle_reun.get(liste_salle.getSelectedItemPosition()).getId()).child("reservations");
                        // Existing reservations of the selected room are read once, not watched,
                        // just to check the new slot against them.
                        dref.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()) {
                                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {

                                        // compareDate is false when the two intervals overlap, and
                                        // also when any date fails to parse. The first conflict
                                        // shows a message and returns before anything is written.
                                        if (compareDate(dateheure_debut, dateheure_fin, snapshot.child("debut").getValue().toString(),
                                                snapshot.child("fin").getValue().toString()) == false) {
                                            Toast.makeText(GestionSalle.this, "La salle est déjà occupée dans cette période", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                    }
                                }
                                // push() creates a new child with a generated key. Each field
                                // below is then written with a separate setValue call.
                                final DatabaseReference dpush = dref.push();
                                // The instance ID token is fetched asynchronously and written
                                // under the same key only on success. It may arrive after the
                                // other fields and after this activity has finished.
                                FirebaseInstanceId.getInstance().getInstanceId()
                                        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                                            @Override
                                            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                                                if (!task.isSuccessful()) {
                                                    Log.w("", "getInstanceId failed", task.getException());
                                                    return;
                                                }


                                                String token = task.getResult().getToken();
                                                dpush.child("token").setValue(token);

                                            }
                                        });

                                Date date = new Date();
                                // Milliseconds since the epoch at the moment of saving, stored as
                                // "demande".
                                Long demande = date.getTime();
                                dpush.child("debut").setValue(dateheure_debut);
                                dpush.child("fin").setValue(dateheure_fin);
                                dpush.child("description").setValue(finalDescrreserv);
                                dpush.child("title").setValue(titrereserv);
                                // Every new reservation starts with status 0.
                                dpush.child("status").setValue(0);
                                dpush.child("uid").setValue(id_android);
                                // The date and the two times are also stored separately, trimmed,
                                // next to the combined "debut" and "fin" strings.
                                dpush.child("date").setValue(datedebut.trim());
                                dpush.child("heureDebut").setValue(debut.trim());
                                dpush.child("heureFin").setValue(fin.trim());
                                dpush.child("demande").setValue(demande);
                                dpush.child("name").setValue(FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
                                // The user's photo URL is stored when present, and a fixed default
                                // image URL otherwise.
                                if (FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl() != null) {
                                    dpush.child("photo").setValue(FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl().toString());
                                } else {
                                    dpush.child("photo").setValue("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/person.png?alt=media&token=YOUR_DOWNLOAD_TOKEN");

                                }
                                // After the writes are issued, the user goes to Home. The writes
                                // are not awaited first.
                                Intent user = new Intent(GestionSalle.this, Home.class);
                                user.putExtra("sitname", sitname);
                                startActivity(user);
                                finish();


                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                Toast.makeText(GestionSalle.this, "Connexion échouée..", Toast.LENGTH_SHORT).show();
                            }
                        });


                    }

                }

            }


        });
        annul.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Cancelling discards the form and goes to Home with the same site name.
                Intent user = new Intent(GestionSalle.this, Home.class);
                user.putExtra("sitname", sitname);
                startActivity(user);
                finish();
            }
        });
    }

    /**
     * Handles only a successful SELECT_PICTURE result: it keeps the picked image's path from
     * getPath and shows the image by its URI.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {
                Uri selectedImageUri = data.getData();
                selectedImagePath = getPath(selectedImageUri);
                image_login.setImageURI(selectedImageUri);
            }
        }
    }

    /**
     * Returns null for a null URI. Otherwise it reads the DATA column of the first row the media
     * store returns, and falls back to the URI's own path when the query gives no cursor.
     */
    public String getPath(Uri uri) {
        if (uri == null) {
            return null;
        }
        // try to retrieve the file path from the media store first
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        if (cursor != null) {
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String result = cursor.getString(column_index);
            cursor.close();
            return result;
        }
        // this is our fallback here
        return uri.getPath();
    }
    /**
     * Returns true when [start, end] and [start2, end2] do not overlap, meaning the new start is
     * at or after the other end, or the new end is at or before the other start. So 10:00–11:00
     * against 11:00–12:00 gives true, since touching ends are allowed. 10:30–11:30 against
     * 11:00–12:00 gives false. A parse failure also gives false.
     */
    public Boolean compareDate(String start, String end, String start2, String end2) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            // SimpleDateFormat ignores pattern letter counts when parsing separated numeric
            // fields, so unpadded strings such as "<year>-3-5 09:30" parse.
            if (!sdf.parse(start).before(sdf.parse(end2)) || !sdf.parse(end).after(sdf.parse(start2))) {
                return true;
            } else {
                return false;
            }

        } catch (ParseException e) {

            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true only when end is strictly after start, so equal times give false. Unparseable
     * input also gives false.
     */
    public Boolean compareHeure(String start, String end) {
        Log.d("debuuuut", start);
        Log.d("finnnnn", end);


        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            if (sdf.parse(end).after(sdf.parse(start))) {
                return true;
            } else {
                return false;
            }

        } catch (ParseException e) {

            e.printStackTrace();
        }
        return false;
    }

    private String getColoredSpanned(String text, String color) {


        // For example ("Site : ", "#E67E22") returns "<font color=#E67E22>Site : </font>".
        return "<font color=" + color + ">" + text + "</font>";
    }

    @Override
    public void onBackPressed(){
        // Back always leads to Home with the site name, whatever screen came before.
        Intent user = new Intent(GestionSalle.this,Home.class);
        user.putExtra("sitname",sitname);
        startActivity(user);
        finish();
        return;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("destroyyyyyy", "destroyyyyyyy");
        // Removing the listener stops further room updates from touching this destroyed activity's
        // views.
        if(dtbref!=null){
            dtbref.removeEventListener(listenerr);
        }

    }
}
