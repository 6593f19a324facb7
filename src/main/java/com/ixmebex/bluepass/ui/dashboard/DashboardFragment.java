/*
 * Builds a room-reservation form for the site named in the host activity's "sitname" extra, shows
 * the signed-in user's name and photo, and lists the site's meeting rooms from the Firebase
 * Realtime Database. The date and time pickers fill the shared fields datedebut, debut, datefin
 * and fin. The save button joins these into "yyyy-MM-dd HH:mm" strings. compareHeure checks that
 * the end comes after the start, and compareDate checks the new slot against each stored
 * reservation of the chosen room before a new child is pushed under that room's "reservations". A
 * live listener keeps the room spinner in step with the database and is detached in onDestroyView;
 * logout, history, cancel and a successful save each start another activity and finish the host.
 */
package com.ixmebex.bluepass.ui.dashboard;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.ixmebex.bluepass.HistoReservation;
import com.ixmebex.bluepass.Home;
import com.ixmebex.bluepass.MainActivity;
import com.ixmebex.bluepass.R;
import com.ixmebex.bluepass.Structure.List_salle;
import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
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

public class DashboardFragment extends Fragment {

    TextView namesite,user,id_site,user_name,email;
    ImageView user_image,logout,image_login,historique;

    Button enreg,annul;

    /**
     * date_salle, heure_debut and heure_fin are display-only, with text written by the picker
     * callbacks; on save, only heure_debut and heure_fin are checked for emptiness.
     */
    EditText  date_salle,heure_debut,heure_fin,titre_salle,descr_salle,descsalle;

    DatePickerDialog picker;
    TimePickerDialog pickerTime;

    //les variables de réservation
    Spinner liste_salle;
    /**
     * datedebut and datefin hold the date part as "year-month-day " with a trailing space and
     * unpadded month and day, while debut and fin hold "HH:mm"; saving joins them, so month index
     * 2, day 5 and a start of 09:30 give a date_debut ending in "-3-5 09:30".
     */
    String id_module,datefin,fin,id_android,sitname,site,uuid,debut,datedebut;

    //les sources d'images des users
    private String selectedImagePath;
    //Tables des attributs
    List<String> tab_attribus = new ArrayList<>();
    /**
     * Request code that onActivityResult matches an incoming result against.
     */
    private static final int SELECT_PICTURE = 1;
    BaseAdapter adapterr;
    //La liste des salles
    List<String> tab_salle = new ArrayList<>();
    /**
     * Backs the room spinner; a spinner position indexes this list directly, so the save handler
     * reads the chosen room's database key from it.
     */
    ArrayList<List_salle> salle_reun=new ArrayList<>();

    //verifier si l'user est admin du site ou non
    Boolean admin = false;

    //Variables de listner des salles (plus memory leaks !!!! )

    DatabaseReference dtbref;
    /**
     * Kept together with dtbref so onDestroyView can detach this exact listener from the same
     * reference.
     */
    ValueEventListener listenerr;


    private DashboardViewModel dashboardViewModel;

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        dashboardViewModel =
                ViewModelProviders.of(this).get(DashboardViewModel.class);


        View vue=inflater.inflate(R.layout.fragment_dashboard,container,false);
        // Device identifier, stored as "uid" in each new reservation.
        id_android=Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);


        //on récupère le nom du site pour l'afficher à l'utilisateur
        sitname=getActivity().getIntent().getExtras().getString("sitname");
        logout=vue.findViewById(R.id.logout);
        namesite=vue.findViewById(R.id.sitename);
        namesite.setText(sitname);
        user_name=vue.findViewById(R.id.name_login);
        user_image=vue.findViewById(R.id.image_login);
        descsalle = vue.findViewById(R.id.descsalle);
        titre_salle =vue.findViewById(R.id.titre_salle);
        liste_salle=vue.findViewById(R.id.spin_salle);
        historique=vue.findViewById(R.id.historeserv);



        final FirebaseAuth auth=FirebaseAuth.getInstance();
        auth.getCurrentUser().getMetadata().getLastSignInTimestamp();

        //réservation
        date_salle=vue.findViewById(R.id.date_reserv);
        heure_debut=vue.findViewById(R.id.heure_debut);
        heure_fin=vue.findViewById(R.id.heure_fin);
        descr_salle=vue.findViewById(R.id.descr_salle);
        // TYPE_NULL keeps the soft keyboard from opening, so these three fields are filled only
        // through the picker dialogs set up below.
        date_salle.setInputType(InputType.TYPE_NULL);
        heure_debut.setInputType(InputType.TYPE_NULL);
        heure_fin.setInputType(InputType.TYPE_NULL);

        enreg=vue.findViewById(R.id.enreg_salle);
        annul=vue.findViewById(R.id.annul_salle);

        //Infos user affichage
        //on vérifie si user est connecté ou pas
        if (auth.getCurrentUser()!=null) {

            // Picasso loads the account photo asynchronously; if the call throws, the default
            // person drawable is shown instead.
            try{Picasso.get().load(auth.getCurrentUser().getPhotoUrl()).into(user_image);}
            catch(Exception e){user_image.setImageResource(R.drawable.person);}

            try {
                // A missing photo URL makes toString throw a NullPointerException here, which is
                // caught to fall back to the default drawable.
                Log.d("user",auth.getCurrentUser().getPhotoUrl().toString());
            }
            catch(NullPointerException e){user_image.setImageResource(R.drawable.person);}

            user_name.setText(FirebaseAuth.getInstance().getCurrentUser().getDisplayName());

        }



        //deconnecter user (Logout)
        logout.setOnClickListener(new View.OnClickListener(){

            public void onClick(View view){

                // Navigation waits for sign-out to complete, then opens MainActivity and finishes
                // the host so back does not return to this form.
                AuthUI.getInstance().signOut(getActivity())
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            public void onComplete(@NonNull Task<Void> task) {

                                Intent vous =new Intent(getActivity(), MainActivity.class);
                                startActivity(vous);
                                getActivity().finish();
                            }
                        });
            }
        });

        historique.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Intent vous=new Intent(getActivity(), HistoReservation.class);
                // Passes on the site name in the same "sitname" extra this screen was started
                // with.
                vous.putExtra("sitname",sitname);
                startActivity(vous);
                getActivity().finish();
            }
        });



        //Un evenement sur la date pour afficher un date picker
        //pour pouvoir choisir la date de réunion
        date_salle.setOnClickListener(new View.OnClickListener(){

            // Only a date is chosen here; a start time, if any, comes from the start-time dialog.
            public void onClick(View v){

                //on ouvre le date picker et on fait
                //le travail
                Log.d("click","click");
                final Calendar calendar=Calendar.getInstance();
                final int day=calendar.get(Calendar.DAY_OF_MONTH);
                final int month=calendar.get(Calendar.MONTH);
                int year1=calendar.get(Calendar.YEAR);

                picker = new DatePickerDialog(getActivity(),new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view,int year, int month, int dayOfMonth) {
                        // Picker months are zero-based, hence month+1 in both the shown text and
                        // datedebut.
                        date_salle.setText(dayOfMonth + "/" + (month+1) + "/" + year);
                        // This picker and the start-time picker both write datedebut, so whichever
                        // was used last decides the saved start date; if a start time was already
                        // picked, its field text is rebuilt with the new date.
                        datedebut=year+"-"+(month+1)+"-"+dayOfMonth+" ";
                        if(debut!=null){
                            heure_debut.setText(dayOfMonth+"/"+(month+1)+"/"+year+" "+debut);
                        }
                    }
                }, year1,month, day);
                picker.show();







            }
        });

        //on affiche un date picker et une heure picker qui va nous permettre
        //de récuperer la date et l'heure dans un seul edittext
        heure_debut.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v){

                // The calendar is read when the field is clicked, so the date dialog opens on
                // today and the later time dialog on the current hour and minute.
                final Calendar calendar=Calendar.getInstance();
                final int day=calendar.get(Calendar.DAY_OF_MONTH);
                final int month=calendar.get(Calendar.MONTH);
                int year1=calendar.get(Calendar.YEAR);

                picker = new DatePickerDialog(getActivity(),new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view,int year, int monthOfYear, final int dayOfMonth) {

                        datedebut=year+"-"+(monthOfYear+1)+"-"+dayOfMonth+" ";
                        final int hours = calendar.get(Calendar.HOUR_OF_DAY);
                        final int minutes = calendar.get(Calendar.MINUTE);

                        // The time dialog opens only after a date is set, and its 24-hour mode
                        // matches the HH pattern used when parsing.
                        pickerTime =new TimePickerDialog(getActivity(),new TimePickerDialog.OnTimeSetListener(){
                            public void onTimeSet(TimePicker view,int hourOfDay,int minuteOfHour){
                                String param1 = String.valueOf(hourOfDay);
                                String param2 = String.valueOf(minuteOfHour);

                                // Pads single digits so the value fits "HH:mm": hour 9 and minute
                                // 5 become "09:05", while 14 and 30 stay "14:30".
                                if(hourOfDay<=9&&hourOfDay>=0){

                                    param1="0"+param1;
                                }
                                if(minuteOfHour<=9&&minuteOfHour>=0){
                                    param2="0"+param2;
                                }
                                heure_debut.setText(dayOfMonth+"/"+(monthOfYear+1)+"/"+year+" "+param1+":"+param2);
                                //on a besoin de l'heure pour la comparaison par la suite
                                debut=param1+":"+param2;
                            }
                        }, hours, minutes, true);//Yes 24 hour time
                        pickerTime.show();

                    }
                }, year1,month, day);
                picker.show();

            }
        });

        //on affiche un date picker et une heure picker qui va nous permettre
        //de récuperer la date et l'heure dans un seul edittext
        heure_fin.setOnClickListener(new View.OnClickListener(){

            // Mirrors the start handler but writes datefin and fin, which feed date_fin and the
            // stored "heureFin".
            public void onClick(View v){
                final Calendar calendar=Calendar.getInstance();
                final int day=calendar.get(Calendar.DAY_OF_MONTH);
                final int month=calendar.get(Calendar.MONTH);
                int year1=calendar.get(Calendar.YEAR);

                picker = new DatePickerDialog(getActivity(),new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view,int year, int monthOfYear, final int dayOfMonth) {

                        // Kept apart from datedebut, so a booking can end on a different day from
                        // its start.
                        datefin=year+"-"+(monthOfYear+1)+"-"+dayOfMonth+" ";
                        final int hours = calendar.get(Calendar.HOUR_OF_DAY);
                        final int minutes = calendar.get(Calendar.MINUTE);

                        pickerTime =new TimePickerDialog(getActivity(),new TimePickerDialog.OnTimeSetListener(){
                            public void onTimeSet(TimePicker view,int hourOfDay,int minuteOfHour){
                                String param1 = String.valueOf(hourOfDay);
                                String param2 = String.valueOf(minuteOfHour);

                                if(hourOfDay<=9&&hourOfDay>=0){

                                    param1="0"+param1;
                                }
                                if(minuteOfHour<=9&&minuteOfHour>=0){
                                    param2="0"+param2;
                                }
                                heure_fin.setText(dayOfMonth+"/"+(monthOfYear+1)+"/"+year+" "+param1+":"+param2);

                                //on a besoin de l'heure pour la comparaison par la suite
                                fin=param1+":"+param2;
                            }
                        }, hours, minutes, true);//Yes 24 hour time
                        pickerTime.show();

                    }
                }, year1,month, day);
                picker.show();

            }
        });





        //récuperer et afficher les salles
        dtbref=FirebaseDatabase.getInstance().getReference("Liste_des_modules/"+sitname).child("Liste_des_wireless");
        listenerr=dtbref.addValueEventListener(new ValueEventListener(){
            public void onDataChange(DataSnapshot snapshot){
                // Clearing first keeps repeated callbacks from appending duplicate rooms.
                tab_salle.clear();
                salle_reun.clear();
                if(snapshot.exists()) {
                    for (DataSnapshot ds : snapshot.getChildren()) {
                        // Only children whose "meetingRoom" value is "room" become spinner
                        // entries, with "nom" as the label and the child key as the id that later
                        // paths are built from.
                        if (ds.child("meetingRoom").getValue().toString().equals("room")) {

                            String name= ds.child("nom").getValue().toString();
                            List_salle test = new List_salle(name, "", "#ffffff", ds.getKey());
                            salle_reun.add(test);
                        }
                    }
                }

                else{
                    // With no node at all, a placeholder entry with an empty id is shown and
                    // saving is disabled.
                    List_salle test = new List_salle("Aucune Salle trouvée", "#00000000", "#000000","");
                    salle_reun.add(test);
                    enreg.setEnabled(false);
                }
                // Also covers a node whose children are all non-room entries, giving the same
                // placeholder and disabled save; save is re-enabled only when real rooms were
                // found.
                if(salle_reun.isEmpty()){
                    List_salle test = new List_salle("Aucune Salle trouvée", "#00000000", "#000000","");
                    salle_reun.add(test);
                    enreg.setEnabled(false);
                }
                else if(snapshot.exists()){
                enreg.setEnabled(true);
                }
                // A fresh adapter over salle_reun is set on every callback.
                liste_salle.setAdapter(new SalleSpinnerAdapter(getActivity(), salle_reun));


            }
            public void onCancelled(DatabaseError error){

            }
        });

        //afficher la description de la salle choisie
        liste_salle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {

                // The placeholder is recognised by its label text; for a real room, a one-time
                // read of its node fills the description box from "descRoom" or clears it when
                // that child is absent.
                if(!salle_reun.get(position).getName().equals("Aucune Salle trouvée")) {
                    FirebaseDatabase databaseu = FirebaseDatabase.getInstance();
                    DatabaseReference dop = databaseu.getReference("Liste_des_modules").child(sitname).child("Liste_des_wireless").child(salle_reun.get(position).getId());

                    dop.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {

                            if (snapshot.child("descRoom").exists()) {
                                descsalle.setText(snapshot.child("descRoom").getValue().toString());
                            } else
                                descsalle.setText("");

                        }

                        @Override
                        public void onCancelled(DatabaseError error) {

                        }
                    });
                }
                else
                    descsalle.setText("");



            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        enreg.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){

                // Checks run in order: an empty title marks the field, then an empty start or end
                // field shows a toast, and each stops the save.
                final String titrereserv = titre_salle.getText().toString().trim();
                liste_salle.getSelectedItem().toString().trim();
                final String descrreserv = descr_salle.getText().toString().trim();
                // Both strings are built before the checks and follow the "yyyy-MM-dd HH:mm"
                // pattern that compareHeure and compareDate parse.
                final String date_debut=datedebut+debut;
                final String date_fin=datefin+fin;
                if (titrereserv.isEmpty()) {
                    titre_salle.setError("Titre de réservation vide");
                    titre_salle.requestFocus();
                    return;
                }
                else if(heure_debut.getText().toString().isEmpty()){
                    Toast.makeText(getActivity(),"Date début vide",Toast.LENGTH_SHORT).show();
                    return;

                }

                else if(heure_fin.getText().toString().isEmpty()){

                    Toast.makeText(getActivity(),"Date fin vide",Toast.LENGTH_SHORT).show();
                    return;
                }
                else if(descrreserv.isEmpty()){
                // When the description is empty, the text "description..." is stored in its place;
                // apart from that, this branch and the one below run the same steps.
                final String descrreserv1="description...";

                // The end must be strictly after the start, so equal times are refused as well.
                if(compareHeure(date_debut,date_fin)){

                    // Reads the chosen room's reservations once, using the id of the spinner item
                    // at the selected position.
                    DatabaseReference dref=FirebaseDatabase.getInstance().getReference("Liste_des_modules/"+sitname).child("Liste_des_wireless/").child(salle_reun.get(liste_salle.getSelectedItemPosition()).getId()).child("reservations");
                    dref.addListenerForSingleValueEvent(new ValueEventListener(){
                        public void onDataChange(DataSnapshot snapshot){


                            if (snapshot.exists()){
                                // Every stored reservation is compared with the new slot; the
                                // first overlap shows a toast and returns before anything is
                                // written.
                                for(DataSnapshot ds:snapshot.getChildren()){
                                    if(compareDate(date_debut,date_fin,ds.child("debut").getValue().toString(),ds.child("fin").getValue().toString())==false){
                                        Toast.makeText(getActivity(),"La salle est déjà occupée dans cette période",Toast.LENGTH_SHORT).show();
                                        return;
                                    }

                                }
                            }

                            // push creates a child with a generated key; the fields below are
                            // written to it one at a time, not as a single object.
                            final DatabaseReference dpush=dref.push();
                            // The instance ID token is fetched asynchronously, so "token" is
                            // written after the other fields, possibly after this screen has
                            // closed; if the fetch fails, the reservation stays without a token.
                            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                                @Override
                                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                                    if (!task.isSuccessful()) {
                                        Log.w("", "getInstanceId failed", task.getException());
                                        return;
                                    }

                                    // Get new Instance ID token
                                    String token = task.getResult().getToken();
                                    dpush.child("token").setValue(token);

                                }
                            });

                            // Stored as "demande", the request time in milliseconds since the
                            // epoch.
                            Long tsLong = (new Date()).getTime();




                            dpush.child("debut").setValue(date_debut);
                            dpush.child("fin").setValue(date_fin);
                            dpush.child("description").setValue(descrreserv1);
                            dpush.child("title").setValue(titrereserv);
                            //Au départ le status de réservation est 0
                            dpush.child("status").setValue(0);
                            dpush.child("uid").setValue(id_android);
                            // "date" holds only the start date, with its trailing space trimmed.
                            dpush.child("date").setValue(datedebut.trim());
                            dpush.child("heureDebut").setValue(debut.trim());
                            dpush.child("heureFin").setValue(fin.trim());
                            dpush.child("demande").setValue(tsLong);
                            dpush.child("name").setValue(FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
                            // When the account has no photo, a fixed default image address is
                            // stored instead.
                            if(FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl()!=null) {

                                dpush.child("photo").setValue(FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl().toString());
                            }
                            else{
                                dpush.child("photo").setValue("https://firebasestorage.googleapis.com/v0/b/example-project.appspot.com/o/person.png?alt=media&token=YOUR_STORAGE_TOKEN");
                            }


                            // Returns to Home with the same site name as soon as the writes are
                            // issued, without waiting for them to finish.
                            Intent vous =new Intent(getActivity(), Home.class);
                            vous.putExtra("sitname",sitname);
                            startActivity(vous);
                            getActivity().finish();

                        }
                        // A cancelled read only shows a toast, and nothing is written.
                        public void onCancelled(DatabaseError error){
                            Toast.makeText(getActivity(),"Connexion échouée..",Toast.LENGTH_SHORT).show();
                        }
                    });



                }
                else{
                    Toast.makeText(getActivity(),"Date fin doit être supérieure à la date début",Toast.LENGTH_SHORT).show();
                }

                }
                else{
                    // Same steps as the empty-description branch above, but the typed description
                    // is stored.
                    String finalDescrreserv = descrreserv;
                    if(compareHeure(date_debut,date_fin)){

                        DatabaseReference dref=FirebaseDatabase.getInstance().getReference("Liste_des_modules/"+sitname).child("Liste_des_wireless/").child(salle_reun.get(liste_salle.getSelectedItemPosition()).getId()).child("reservations");
                        dref.addListenerForSingleValueEvent(new ValueEventListener(){
                            public void onDataChange(DataSnapshot snapshot){


                                if (snapshot.exists()){
                                    for(DataSnapshot ds:snapshot.getChildren()){
                                        if(compareDate(date_debut,date_fin,ds.child("debut").getValue().toString(),ds.child("fin").getValue().toString())==false){
                                            Toast.makeText(getActivity(),"La salle est déjà occupée dans cette période",Toast.LENGTH_SHORT).show();
                                            return;
                                        }

                                    }
                                }

                                final DatabaseReference dpush=dref.push();
                                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                                    @Override
                                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                                        if (!task.isSuccessful()) {
                                            Log.w("", "getInstanceId failed", task.getException());
                                            return;
                                        }

                                        // Get new Instance ID token
                                        String token = task.getResult().getToken();
                                        dpush.child("token").setValue(token);

                                    }
                                });

                                Long tsLong = (new Date()).getTime();




                                dpush.child("debut").setValue(date_debut);
                                dpush.child("fin").setValue(date_fin);
                                dpush.child("description").setValue(finalDescrreserv);
                                dpush.child("title").setValue(titrereserv);
                                //Au départ le status de réservation est 0
                                dpush.child("status").setValue(0);
                                dpush.child("uid").setValue(id_android);
                                dpush.child("date").setValue(datedebut.trim());
                                dpush.child("heureDebut").setValue(debut.trim());
                                dpush.child("heureFin").setValue(fin.trim());
                                dpush.child("demande").setValue(tsLong);
                                dpush.child("name").setValue(FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
                                if(FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl()!=null) {

                                    dpush.child("photo").setValue(FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl().toString());
                                }
                                else{
                                    dpush.child("photo").setValue("https://firebasestorage.googleapis.com/v0/b/example-project.appspot.com/o/person.png?alt=media&token=YOUR_STORAGE_TOKEN");
                                }


                                Intent vous =new Intent(getActivity(), Home.class);
                                vous.putExtra("sitname",sitname);
                                startActivity(vous);
                                getActivity().finish();

                            }
                            public void onCancelled(DatabaseError error){
                                Toast.makeText(getActivity(),"Connexion échouée..",Toast.LENGTH_SHORT).show();
                            }
                        });



                    }
                    else{
                        Toast.makeText(getActivity(),"Date fin doit être supérieure à la date début",Toast.LENGTH_SHORT).show();
                    }


                }
            }

        });

        // Cancel leaves the form unsaved and returns to Home for the same site.
        annul.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                Intent vous =new Intent(getActivity(), Home.class);
                vous.putExtra("sitname",sitname);
                startActivity(vous);
                getActivity().finish();

            }
        });





        return vue;
    }
    /**
     * Acts only on RESULT_OK with request code SELECT_PICTURE; the picked URI is resolved to a
     * path through getPath and kept in selectedImagePath before the URI is handed to image_login.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK)
            if (requestCode == SELECT_PICTURE) {
                Uri selectedImageUri = data.getData();
                selectedImagePath = getPath(selectedImageUri);
                image_login.setImageURI(selectedImageUri);

            }
    }

    /**
     * Returns null for a null URI; otherwise queries the URI for the MediaStore DATA column and
     * reads it from the first row, falling back to the URI's own path when the query returns no
     * cursor.
     */
    public String getPath(Uri uri) {
        if( uri == null ) {
            return null;
        }
        // this will only work for images selected from gallery
        String[] projection = { MediaStore.Images.Media.DATA };
        // managedQuery ties the cursor to the activity; it is also closed here once the path has
        // been read.
        Cursor cursor = requireActivity().managedQuery(uri, projection, null, null, null);
        if( cursor != null ){
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            cursor.close();
            return path;
        }
        return uri.getPath();
    }



    //cette foction permet de voir si 2 dates se repetent ou pas
    public Boolean compareDate(String debut1,String fin1,String debut2,String fin2){


        // Numeric fields separated by literals parse regardless of digit count, so unpadded parts
        // such as "-3-5" are accepted.
        String OLD_FORMAT = "yyyy-MM-dd HH:mm";


        SimpleDateFormat sdf = new SimpleDateFormat(OLD_FORMAT);
        Date d1 = null;
        Date d2 = null;
        Date d3=null, d4 = null;
        try{
            //convert String to date object
            d1 = sdf.parse(debut1);
            d2=sdf.parse(fin1);
            d3=sdf.parse(debut2);
            d4=sdf.parse(fin2);










            // Periods are free when the new start is not before the existing end, or the new end
            // is not after the existing start; new 10:00–11:00 against existing 11:00–12:00 gives
            // true, so touching edges are allowed, while new 10:30–11:30 against the same gives
            // false.
            if(!d1.before(d4)||!d2.after(d3)){

                return true;
            }
            else{

                return false;
            }


        }
        catch(ParseException e){
            e.printStackTrace();
        }

        return false;



    }


    //une fonction pour vérifier si la date fin est superieure à la date début
    //pour éviter d'avoir des plages horaires imagnaires

    public Boolean compareHeure(String debut, String fin){
        Log.d("debuuuut",debut);
        Log.d("finnnnn",fin);

        String OLD_FORMAT = "yyyy-MM-dd HH:mm";


        SimpleDateFormat sdf = new SimpleDateFormat(OLD_FORMAT);
        Date d1 = null;
        Date d2 = null;

        try{
            //convert String to date object
            d1 = sdf.parse(debut);
            d2=sdf.parse(fin);
            if(d2.after(d1)){

                return true;
            }
            else{

                return false;
            }
        }
        catch(ParseException e){
            e.printStackTrace();
        }

        return false;




    }

    //une fonction pour entourer un texte d'une balise font colorée
    private String getColoredSpanned(String text, String color) {
        // The color is inserted unquoted, so ("Salle", "#ff0000") gives "<font
        // color=#ff0000>Salle</font>".
        return "<font color=" + color + ">" + text + "</font>";
    }

    /**
     * Detaches the room listener registered in onCreateView, so later database changes no longer
     * reach this fragment's released views.
     */
    public void onDestroyView(){
        super.onDestroyView();
        Log.d("destroyyyyyy viewww","destroyyyyyyy");
        if(dtbref!=null)
            dtbref.removeEventListener(listenerr);


    }
}
