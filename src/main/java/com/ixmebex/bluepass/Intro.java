/*
 * Collects a signed-in user's profile (phone, names, birth date, gender) and writes it under
 * BleUsers/<ANDROID_ID> in Firebase Realtime Database, then opens ChangeSite. onCreate shows the
 * account photo, name and email, opens a date picker from the birth-date field and wires logout.
 * The done button validates the phone number, writes each field as its own value, and requests a
 * messaging instance token whose write lands asynchronously. getLocalBluetoothName supplies the
 * stored device name, and GetCountry can fill the dial code and flag from a line-per-field JSON
 * reply read on a background thread.
 */
package com.ixmebex.bluepass;

import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.hbb20.CountryCodePicker;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

public class Intro extends AppCompatActivity {
    RadioButton homme, femme;
    TextView but;
    Button done;
    String genre;
    String id_android;
    EditText email, nom, prenom;
    DatePickerDialog picker;
    EditText date_birth;
    Spinner spingender;
    CountryCodePicker codeCountry;
    ImageView user_image;
    public ImageView flag_country;
    TextView user_name;
    EditText tel;
    TextView code_tell;
    /**
     * Written by GetCountry on its background thread and read inside runOnUiThread runnables that
     * update the views.
     */
    public String code_tel, code_country;
    public int flagId;
    BluetoothAdapter mBluetoothAdapter;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        // Lets the system choose the orientation rather than fixing one.
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // Captured once here and used by the done handler to read uid, email, name and sign-in
        // timestamps.
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        user_image = findViewById(R.id.image_user);
        user_name = findViewById(R.id.user_name);
        codeCountry = findViewById(R.id.ccp);
        homme = findViewById(R.id.homme);
        femme = findViewById(R.id.femme);
        done = findViewById(R.id.done);
        spingender = findViewById(R.id.spingender);
        but = findViewById(R.id.logout);
        date_birth = findViewById(R.id.date_birth);
        nom = findViewById(R.id.nom);
        prenom = findViewById(R.id.prenom);

        // With no input type the soft keyboard does not open, so the field is filled only through
        // the picker.
        date_birth.setInputType(InputType.TYPE_NULL);
        date_birth.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.d("click", "click");

                // Calender class's instance and get current date , month and year from calender
                final Calendar cldr = Calendar.getInstance();
                // The picker opens on today's date.
                int day = cldr.get(Calendar.DAY_OF_MONTH);
                int month = cldr.get(Calendar.MONTH);
                int year = cldr.get(Calendar.YEAR);
                // date picker dialog
                Intro.this.picker = new DatePickerDialog(Intro.this,
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                                // monthOfYear is zero-based, hence the + 1; the result is
                                // day/month/year without zero padding, so month index 0 shows as
                                // 1.
                                date_birth.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
                            }
                        }, year, month, day);
                picker.show();
            }
        });

        flag_country = findViewById(R.id.flag_country);
        tel = findViewById(R.id.tel);
        code_tell = findViewById(R.id.code_tel);
        email = findViewById(R.id.email);

        // ANDROID_ID is the key of this user's node under BleUsers, the same key HistoReservation
        // reads history from.
        id_android = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        final FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() != null) {

            try {
                // Exceptions thrown while starting the Picasso load fall back to the default
                // person drawable.
                Picasso.get().load(auth.getCurrentUser().getPhotoUrl())
                        .into(user_image);
            }catch (Exception e){
                user_image.setImageResource(R.drawable.person);
            }

            try{
                // Besides logging, this acts as a null check: with no photo URL, toString throws
                // and the placeholder image is set.
                Log.d("user",  auth.getCurrentUser().getPhotoUrl().toString());
            }catch (NullPointerException e){
                user_image.setImageResource(R.drawable.person);
            }

            user_name.setText(auth.getCurrentUser().getDisplayName());
            email.setText(auth.getCurrentUser().getEmail());
        }

        but.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // MainActivity opens only after sign-out completes, and this screen is finished so
                // Back cannot return to it.
                AuthUI.getInstance()
                        .signOut(Intro.this)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            public void onComplete(@NonNull Task<Void> task) {
                                startActivity(new Intent(Intro.this, MainActivity.class));
                                finish();
                            }
                        });

            }
        });


        done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                String uid = user.getUid();
                String emaill = user.getEmail();
                String name = user.getDisplayName();
                // Both are Firebase account timestamps in milliseconds since the epoch, stored as
                // numbers.
                long ctt = user.getMetadata().getCreationTimestamp();
                long lst = user.getMetadata().getLastSignInTimestamp();


                String nnom = nom.getText().toString();
                String nprenom = prenom.getText().toString();

                String code = codeCountry.getSelectedCountryCodeWithPlus().trim();
                String numTel =  tel.getText().toString().trim();


                // A trimmed number shorter than 8 characters, empty included, shows an error and
                // returns before anything is written.
                if (numTel.isEmpty() || numTel.length() < 8) {
                    tel.setError("Entrer un num\u00e9ro valide");
                    tel.requestFocus();
                    return;
                }

                // The dial code from the picker is prefixed, e.g. "+33" and "612345678" give
                // "+33612345678".
                String numero = code+numTel;

                String localName = getLocalBluetoothName();

                genre = spingender.getSelectedItem().toString();

                DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("BleUsers");



                // The token write happens whenever this task completes, possibly after the other
                // fields are written and ChangeSite has opened.
                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // On failure the error is only logged and no token value is written.
                        if (!task.isSuccessful()) {
                            Log.w("", "getInstanceId failed", task.getException());
                            return;
                        }

                        //Get new Instance ID token
                        String tokenn = task.getResult().getToken();
                        ref.child(id_android).child("token").setValue(tokenn);


                    }
                });



                // Each setValue is a separate write to its own child, so the fields are not stored
                // as one atomic update.
                ref.child(id_android).child("numtel").setValue(numero);
                ref.child(id_android).child("creationTime").setValue(ctt);
                ref.child(id_android).child("lastSignInTime").setValue(lst);
                ref.child(id_android).child("displayname").setValue(name);
                ref.child(id_android).child("name").setValue(nnom.trim());
                ref.child(id_android).child("prenom").setValue(nprenom.trim());
                ref.child(id_android).child("email").setValue(emaill);
                ref.child(id_android).child("blename").setValue(localName);
                ref.child(id_android).child("gender").setValue(genre);

                String photoUrl = "https://firebasestorage.googleapis.com/v0/b/example-project.appspot.com/o/person.png?alt=media&token=YOUR_DOWNLOAD_TOKEN";
                // When the account has no photo, the fixed default URL above is stored instead, so
                // photoURL is written either way.
                if(user.getPhotoUrl()!=null){
                    photoUrl = user.getPhotoUrl().toString();
                    ref.child(id_android).child("photoURL").setValue(photoUrl);
                }else{
                    ref.child(id_android).child("photoURL").setValue(photoUrl);
                }

                // Stored as the displayed text, which is empty if no date was picked.
                ref.child(id_android).child("date_birth").setValue(date_birth.getText().toString());

                // finish removes this form so Back from ChangeSite does not reopen it.
                Intent intent = new Intent(Intro.this, ChangeSite.class);
                startActivity(intent);
                finish();

            }
        });

    }


    /**
     * Fetches the default adapter lazily and caches it; returns an empty string on devices without
     * Bluetooth, and falls back to the adapter's address when it reports no name.
     */
    public String getLocalBluetoothName(){
        if(mBluetoothAdapter == null){
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if(mBluetoothAdapter == null){
            return "";
        }
        String name = mBluetoothAdapter.getName();
        if(name == null){
            System.out.println("Name is null!");
            name = mBluetoothAdapter.getAddress();
        }
        return name;
    }

    /**
     * Reads the reply from the URL in params[0] line by line and picks out the
     * country_calling_code and country fields.
     */
    private class GetCountry extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... params) {

            String text = "";
            String responseString = "";

            URL url;
            BufferedReader reader = null;


            try {
                url = new URL(params[0]);

                URLConnection conn = url.openConnection();
                // A fixed User-Agent header is sent with the request.
                conn.setRequestProperty("User-Agent", "java-ipapi-client");

                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                while ((text = reader.readLine()) != null) {
                    responseString = text;


                    Log.d("Lineeeeeee", responseString);

                    // The text before the first colon is the quoted key, with its leading
                    // indentation.
                    String al = responseString.split(":")[0];

                    // Skips lines whose key part is 10 characters or shorter, such as the opening
                    // brace.
                    if (al.length() - 6 > 4){ //recup code telephone
                        // substring(1, al.length() - 5) on the trimmed key assumes four spaces of
                        // indentation: for '    "country"' al has 13 characters, the trimmed
                        // '"country"' is cut from 1 to 8, giving country; with two spaces it would
                        // give count.
                        if(al.trim().substring(1, al.length()-5).equalsIgnoreCase("country_calling_code")) {
                            // For a value part ' "+33",' the first two characters (space and
                            // quote) and the last two (quote and comma) are dropped, leaving +33.
                            code_tel = responseString.split(":")[1].substring(2,responseString.split(":")[1].length()-2);
                            Log.d("code", code_tel);

                            // Views may only be touched on the UI thread, so the update is posted
                            // there.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    code_tell.setText(code_tel);
                                }
                            });

                            //afficher le code du pays
                        }

                        if(al.trim().substring(1, al.length()-5).equalsIgnoreCase("country")) {
                            code_country = responseString.split(":")[1].substring(2,responseString.split(":")[1].length()-2);
                            Log.d("code_country", code_country);
                            if (code_country != null && !code_country.equals("")) {

                                // The Flag helper turns the country code into a drawable resource
                                // id used as the flag image.
                                flagId = new Flag(Intro.this).getFlagByCountryCode(code_country);

                            }

                            // Posted even when no code was parsed, in which case flagId keeps its
                            // previous value.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    flag_country.setImageResource(flagId);
                                }
                            });

                        }

                    }

                }

            } catch (IOException ex) {

                // I/O errors are only logged; anything parsed before the failure stays in the
                // fields.
                ex.printStackTrace();
            } finally {
                try {
                    // The reader is closed in finally so the stream is released whether or not
                    // reading failed.
                    if (reader != null) reader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            // A full read leaves text null because the loop stops when readLine returns null.
            return text;
        }

        /**
         * The result is not used after the background work finishes.
         */
        @Override
        protected void onPostExecute(String loc) {

        }

    }

}
