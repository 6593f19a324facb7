/*
 * Shows the signed-in user's profile and lets them edit a Bluetooth name and sign out. Display
 * name, email and photo come from the current FirebaseAuth user, while phone number and Bluetooth
 * name are read once from BleUsers under the device's ANDROID_ID. Tapping the Bluetooth name field
 * opens a dialog whose save writes the new value to "blename" and copies it into the field.
 * Signing out through FirebaseUI's AuthUI reopens MainActivity and finishes the current activity.
 */
package com.ixmebex.bluepass.ui.profil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmebex.bluepass.MainActivity;
import com.ixmebex.bluepass.R;
import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.util.Objects;

public class ProfilFragment extends Fragment {
    TextView nomuser;
    TextView deconx;
    String id_android;
    String sitname;
    EditText emailuser;
    EditText phoneuser;
    EditText nomble;

    ImageView user_image;

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_profil, container, false);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        Intent exte = getActivity().getIntent();
        Bundle bundle = exte.getExtras();
        // Requires the hosting activity's intent to carry extras, or this lookup fails before any
        // view is filled.
        sitname = bundle.getString("sitname");

        nomuser = root.findViewById(R.id.nom);
        emailuser = root.findViewById(R.id.email);
        phoneuser = root.findViewById(R.id.numTel);
        nomble = root.findViewById(R.id.nomBle);
        deconx = root.findViewById(R.id.deconx);

        user_image = root.findViewById(R.id.userphoto);

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        // The same device-based key the site picker writes under, so both screens read and write
        // the same BleUsers entry.
        id_android = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

        // One-time read; a later change to these fields in the database is not reflected until the
        // view is recreated.
        FirebaseDatabase.getInstance().getReference("BleUsers").child(id_android)
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    // Objects.toString with a default turns a missing child into an empty field;
                    // with no "numtel" child, getValue is null and the text becomes "".
                    phoneuser.setText(Objects.toString(dataSnapshot.child("numtel").getValue(), ""));
                    nomble.setText(Objects.toString(dataSnapshot.child("blename").getValue(), ""));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // Without a signed-in user, the name, email and photo keep whatever the layout defines.
        if (mAuth.getCurrentUser() != null) {
            nomuser.setText(mAuth.getCurrentUser().getDisplayName());
            emailuser.setText(FirebaseAuth.getInstance().getCurrentUser().getEmail());
            try {
                // If Picasso throws while setting up the request, the generic person drawable is
                // shown instead.
                Picasso.get().load(mAuth.getCurrentUser().getPhotoUrl()).into(user_image);
            } catch (Exception e) {
                user_image.setImageResource(R.drawable.person);
            }
            try {
                // A user without a photo URL makes toString throw here, and the catch shows the
                // person drawable as the fallback image.
                Log.d("user", mAuth.getCurrentUser().getPhotoUrl().toString());
            } catch (NullPointerException e) {
                user_image.setImageResource(R.drawable.person);
            }
        }
        nomble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on every tap, so no state carries over between edits.
                final Dialog dialog = new Dialog(getActivity());
                dialog.setContentView(R.layout.dialog_edit_ble);
                // The transparent window background leaves only the layout's own drawing visible.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                final EditText editble = dialog.findViewById(R.id.nomBle);
                Button btnCancel = dialog.findViewById(R.id.annulble);
                Button btnSave = dialog.findViewById(R.id.saveble);

                // Prefills the dialog with the name currently shown, not a fresh database value.
                editble.setText(nomble.getText().toString());

                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                btnSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only zero-length input is rejected; a single space has length 1 and is
                        // saved.
                        if (editble.getText().toString().length() == 0) {
                            editble.setError("Nom Bluetooth vide");
                            editble.requestFocus();
                        } else {
                            // The field is updated and the dialog closed right away, without
                            // waiting for the database write to complete.
                            FirebaseDatabase.getInstance().getReference("BleUsers").child(id_android)
                                    .child("blename").setValue(editble.getText().toString());
                            nomble.setText(editble.getText().toString());
                            dialog.dismiss();
                        }
                    }
                });
                dialog.show();
            }
        });

        deconx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity is captured before the asynchronous sign-out so the callback starts
                // and finishes that same instance.
                final Activity activity = getActivity();
                AuthUI.getInstance()
                        .signOut(activity)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // user is now signed out

                                activity.startActivity(new Intent(activity, MainActivity.class));
                                // Finishing removes the profile screen, so Back from MainActivity
                                // does not return to a signed-out profile.
                                activity.finish();

                            }
                        });
            }
        });
        return root;
    }
}
