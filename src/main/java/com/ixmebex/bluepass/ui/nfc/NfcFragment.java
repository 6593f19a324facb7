/*
 * Shows the signed-in user's access badge for one site and tells them whether the phone can
 * present it over NFC. When the view is built, a badge id is derived from the device's Android id
 * and shown next to the Firebase user's name and photo. The NFC hint and badge card are set from
 * the adapter state at that point, again on each resume, and through a broadcast receiver while
 * the view exists. A live Firebase listener on the site's badge list looks for an entry whose uid
 * equals that badge id, then reads the linked user's role, expiry and photo once. The receiver and
 * listener are registered in onCreateView and released in onDestroyView.
 */
package com.ixmebex.bluepass.ui.nfc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmebex.bluepass.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Fragment whose widgets are all bound in onCreateView; the receiver, lifecycle callbacks and
 * Firebase callbacks write into these fields, so they must not run before the view is built.
 */
public class NfcFragment extends Fragment {

    NfcAdapter nfcAdapter;
    boolean androidBeamAvailable  = false;
    NdefMessage message;
    LinearLayout badge_carte;
    ImageView user_image;
    String id_android,site;
    TextView user_name,nfctxt,badge_user,badge_role,badge_mtr,badge_expr,sitename;
    /**
     * dref is the live listener's location; dref1 is reassigned for each matching badge and read
     * only once per match.
     */
    DatabaseReference dref,dref1;
    /**
     * Only listener is stored and removed later; listener1 is never assigned in this class.
     */
    ValueEventListener listener,listener1;
    ImageView nfclogo,badge_image;



    /**
     * Keeps the NFC hint in step with the adapter while the app runs. It acts only on the
     * transitional states; STATE_OFF and STATE_ON change nothing.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {
                // A broadcast without the extra falls back to STATE_OFF, which the switch treats
                // as a no-op.
                final int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE,
                        NfcAdapter.STATE_OFF);
                switch (state) {
                    case NfcAdapter.STATE_OFF:

                        break;
                    case NfcAdapter.STATE_TURNING_OFF:
                        badge_carte.setVisibility(View.GONE);
                        nfclogo.setImageResource(R.drawable.nfcoff);

                        nfctxt.setText("NFC non activé sur votre smartphone..");
                        break;
                    case NfcAdapter.STATE_ON:
                        break;
                    case NfcAdapter.STATE_TURNING_ON:

                        nfclogo.setImageResource(android.R.color.transparent);
                        badge_carte.setVisibility(View.VISIBLE);
                        nfctxt.setText("Veuillez faire passer le smartphone devant le lecteur svp..");
                        break;
                }
            }
        }
    };



    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_nfc, container, false);
        // Locks the host activity to portrait for as long as it shows this fragment.
        getActivity().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        id_android = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);


        // The launching intent must carry extras with the site name under the key "sitname". That
        // name becomes a child key in the database path below, so it must be present.
        final Bundle bundle = getActivity().getIntent().getExtras();



        site = bundle.getString("sitname");
        user_name = root.findViewById(R.id.name_login);
        user_image = root.findViewById(R.id.image_login);

        sitename = root.findViewById(R.id.sitename);
        sitename.setText(site);

        nfctxt = root.findViewById(R.id.textnfc);
        nfclogo = root.findViewById(R.id.logonfc);

        badge_carte= root.findViewById(R.id.badge_carte);

        // The card stays hidden until the NFC checks further down decide it can be shown.
        badge_carte.setVisibility(View.GONE);


        badge_image= root.findViewById(R.id.badge_image);
        // Clips the photo to the outline of its background shape.
        badge_image.setClipToOutline(true);
        badge_user= root.findViewById(R.id.badge_nom);
        badge_role= root.findViewById(R.id.badge_role);
        badge_mtr= root.findViewById(R.id.badge_matr);
        // Adds underline to the existing paint flags rather than replacing them.
        badge_mtr.setPaintFlags(badge_mtr.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        badge_expr= root.findViewById(R.id.badge_exp);



        FirebaseAuth user_au = FirebaseAuth.getInstance();



        // the badge id is the hex form of the first 5 characters of the Android id
        byte[] origin = id_android.getBytes(StandardCharsets.UTF_8);

        // For example, an id starting with "a1b2c" gives the bytes 61 31 62 32 63, and the badge
        // id is "61 31 62 32 63". The copy needs at least five bytes in the Android id.
        byte[] target = new byte[5];

        System.arraycopy(origin, 0, target, 0, 5);

        String matr = new String(target);

        byte[] bytess =matr.getBytes(StandardCharsets.UTF_8);

        String myMatricule=PrintHexString(bytess,5);
        System.out.println("matriculeee " + myMatricule);

        String  matri="<b>"+myMatricule+"</b>";
        // The bold tags inside the string are turned into styled text by Html.fromHtml.
        badge_mtr.setText(Html.fromHtml("Matricule : "+matri));


        if (user_au.getCurrentUser()!=null)
        {

            try
            {

                // Any exception from Picasso falls back to the default person image.
                Picasso.get().load( user_au.getCurrentUser().getPhotoUrl()).into(user_image);

            } catch(Exception e)
            {
                user_image.setImageResource(R.drawable.person);

            }

            try
            {

                // A user without a photo URL makes toString throw, and the catch swaps in the
                // placeholder image.
                Log.d("user",user_au.getCurrentUser().getPhotoUrl().toString());

            } catch(NullPointerException e)
            {
                user_image.setImageResource(R.drawable.person);

            }



            user_name.setText(FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        }



        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
        // Registered against the activity and unregistered in onDestroyView, so each view lifetime
        // has exactly one registration.
        requireActivity().registerReceiver(mReceiver, filter);
        // Devices without NFC get the "not supported" message and the card stays hidden, whatever
        // the adapter state.
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {

            nfclogo.setImageResource(R.drawable.nfcoff);
            nfctxt.setText("Votre smartphone ne supporte pas NFC..");
            badge_carte.setVisibility(View.GONE);
            // disable certain portions of the UI because your app can't make use of NFC

        }
        else
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                androidBeamAvailable = false;
            } else {
                androidBeamAvailable = true;

                nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());

                // A null adapter and a disabled adapter both show the "NFC not enabled" state.
                if (nfcAdapter != null && nfcAdapter.isEnabled()) {

                    badge_carte.setVisibility(View.VISIBLE);
                    nfctxt.setText("Veuillez faire passer le smartphone devant le lecteur svp..");


                }
                else
                {


                    badge_carte.setVisibility(View.GONE);
                    nfclogo.setImageResource(R.drawable.nfcoff);
                    nfctxt.setText("NFC non activé sur votre smartphone..");

                }
            }

        }



        //code pr lire le contenu du badge

        dref = FirebaseDatabase.getInstance().getReference("Liste_des_modules").child(site).child("badges");




        // addValueEventListener fires once with the current data and again on every change under
        // the site's badges node. The returned listener is kept so onDestroyView can detach it.
        listener =dref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()) {

                    // Records whether any child matched, so the "not enrolled" state is shown only
                    // after the whole list has been scanned.
                    Boolean trouv=false;


                    for (DataSnapshot dataSnapshot1: dataSnapshot.getChildren()) {

                        // Each child must have a uid value, since getValue().toString() is called
                        // on it directly. If several children match, each is handled and the last
                        // one's fields win on screen.
                        if(dataSnapshot1.child("uid").getValue().toString().equals(myMatricule))
                        {
                            // A matching badge with a "personne" child belongs to someone. One
                            // without it is treated as a free badge.
                            if(dataSnapshot1.hasChild("personne")) {

                                badge_user.setText(dataSnapshot1.child("personne").getValue().toString());
                                badge_user.setAllCaps(true);



                                // The badge's userUID keys the user record that holds role, expiry
                                // date and photo.
                                dref1 = FirebaseDatabase.getInstance().getReference("users").child(dataSnapshot1.child("userUID").getValue().toString());


                                // A single read, so this lookup needs no removal. A new one starts
                                // on every badge-list change.
                                dref1.addListenerForSingleValueEvent(new ValueEventListener() {


                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot2) {
                                        if(dataSnapshot2.exists()) {


                                            if(dataSnapshot2.hasChild("role")) {



                                                // The three known roles map to French labels. Any
                                                // other value leaves the previous role text
                                                // unchanged.
                                                switch(dataSnapshot2.child("role").getValue().toString())
                                                { case "user" :

                                                    badge_role.setText("Utilisateur");


                                                    break;

                                                    case "super-user" :
                                                        badge_role.setText("Super Utilisateur");

                                                        break;

                                                    case "visitor" :
                                                        badge_role.setText("Visiteur");
                                                        break;

                                                }

                                            }
                                            else
                                            {
                                                // A user record with no role child is shown as
                                                // administrator.
                                                badge_role.setText("Administrateur");

                                            }


                                            Log.d("dlvvvvvvvvvvvvv",dataSnapshot2.child("dlv").getValue().toString());
                                            // dlv and photoURL must both exist on the user record,
                                            // because their values are dereferenced without a
                                            // check.
                                            badge_expr.setText(dataSnapshot2.child("dlv").getValue().toString());


                                            Picasso.get().load(dataSnapshot2.child("photoURL").getValue().toString()).into(badge_image);

                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });

                            } else
                            {
                                // Free badge: owner fields are cleared, and the short date
                                // placeholder and generic picture are shown.
                                badge_user.setText("Badge libre");
                                badge_user.setAllCaps(false);

                                badge_role.setText("");
                                badge_expr.setText("--/--/--");
                                badge_image.setImageResource(R.drawable.person90);


                            }

                            trouv=true;


                        }


                    }

                    // No child matched the derived badge id. The same "not enrolled" state is
                    // shown when the node is empty, in the else branch below.
                    if(!trouv)
                    {
                        badge_user.setText("Badge non enrôlé");
                        badge_user.setAllCaps(false);

                        badge_expr.setText("--/--/----");
                        badge_role.setText("");
                        badge_image.setImageResource(R.drawable.person90);
                    }



                }else
                {
                    badge_user.setText("Badge non enrôlé");
                    badge_user.setAllCaps(false);

                    badge_expr.setText("--/--/----");
                    badge_role.setText("");
                    badge_image.setImageResource(R.drawable.person90);
                }

            }

            @Override
            public void onCancelled(DatabaseError arg) {
                // A cancelled read, such as one refused by the database, only shows a short toast.
                // The badge views keep whatever they showed before.
                Toast.makeText(getActivity(), "Connexion échouée..", Toast.LENGTH_SHORT).show();
            }
        });


        return root;

    }

    /**
     * Builds an NDEF well-known Text record. The payload is a status byte, then the language code,
     * then the encoded text.
     */
    public static NdefRecord createTextRecord(String payload, Locale locale, boolean encodeInUtf8) {
        byte[] langBytes = locale.getLanguage().getBytes(Charset.forName("US-ASCII"));
        Charset utfEncoding = encodeInUtf8 ? Charset.forName("UTF-8") : Charset.forName("UTF-16");
        byte[] textBytes = payload.getBytes(utfEncoding);
        // Bit 7 of the status byte marks UTF-16; the low bits carry the language-code length.
        int utfBit = encodeInUtf8 ? 0 : (1 << 7);
        // For example, English with UTF-8 gives status 0x02 ("en" is two bytes). The same locale
        // with UTF-16 gives 0x82.
        char status = (char)(utfBit + langBytes.length);
        // One status byte plus the code and text. With "en" and the UTF-8 text "hi", that is 1 + 2
        // + 2 = 5 bytes.
        byte[] data = new byte[1 + langBytes.length + textBytes.length];
        data[0] = (byte)status;
        System.arraycopy(langBytes, 0, data, 1, langBytes.length);
        System.arraycopy(textBytes, 0, data, 1 + langBytes.length, textBytes.length);
        // The record is created with an empty id.
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT,
                new byte[0], data);
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the receiver and Firebase listener added in onCreateView, so neither keeps
        // writing into the widgets of a destroyed view.
        requireActivity().unregisterReceiver(mReceiver);
        if (null!=dref){dref.removeEventListener(listener);}

    }



    @Override
    public void onResume() {
        super.onResume();
        Log.d("resummeeee","resumeeee");



        // Repeats the NFC checks from onCreateView, so the screen reflects any change made while
        // the fragment was paused. Here the enabled case also clears the off logo.
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {


// disable certain portions of the UI because your app can't make use of NFC
            nfclogo.setImageResource(R.drawable.nfcoff);
            badge_carte.setVisibility(View.GONE);
            nfctxt.setText("Votre smartphone ne supporte pas NFC..");

        }
        else
        {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                androidBeamAvailable = false;
            } else {
                androidBeamAvailable = true;

                nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());

                if (nfcAdapter != null && nfcAdapter.isEnabled()) {
                    nfclogo.setImageResource(android.R.color.transparent);
                    badge_carte.setVisibility(View.VISIBLE);
                    nfctxt.setText("Veuillez faire passer le smartphone devant le lecteur svp..");



                }
                else
                {


                    badge_carte.setVisibility(View.GONE);
                    nfclogo.setImageResource(R.drawable.nfcoff);
                    nfctxt.setText("NFC non activé sur votre smartphone..");

                }
            }

        }


    }


    @Override
    public void onPause() {
        super.onPause();

        Log.d("pausseeee","pauseeeeee");


    }



    /**
     * Hex dump with each byte followed by a space. For example, bytes 0x0A and 0x1F over length 2
     * give "0a 1f ".
     */
    String printResponse(byte[] cardResponse, int responseLength)
    {
        String str = "";
        for (int i = 0; i < responseLength; i++) {
            // Values below 0x10 get a leading zero so every byte prints as two digits.
            if (cardResponse[i] < 0x10) {
                str += "0";
            }
            str += String.format("%x", cardResponse[i]) + " ";
        }
        return str;
    }

    /**
     * Hex string with single spaces between bytes and no trailing space. onCreateView uses it to
     * form the badge id that is compared with the database uid values.
     */
    String PrintHexString(byte[] buffer, int length)
    {
        String str = "";
        for (int i = 0; i < length; i++) {
            if (buffer[i] <= 0xF) {
                str += "0";
            }
            // The separator goes before every byte except the first, so "a1b2c" yields "61 31 62
            // 32 63".
            if (i > 0)
                str += " ";
            str += String.format("%x", buffer[i]);
        }
        // The uppercase result is not assigned, so the string returned is the one built with
        // String.format's lowercase digits.
        str.toUpperCase();
        return str;
    }




}
