/*
 * Launcher entry point that sends the user to FirebaseUI sign-in or, once signed in, to one of
 * three screens chosen from this device's BleUsers record. Sign-in is started for a result: on
 * RESULT_OK the same routing runs, and any other result, such as a cancelled sign-in, finishes the
 * activity. Routing reads the record once. The record is keyed by the device's ANDROID_ID, not by
 * the signed-in account. Routing then starts the chosen activity and finishes itself, so back does
 * not return here.
 */
package com.ixmebex.bluepass;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class MainActivity extends AppCompatActivity {
    /**
     * Request code that onActivityResult matches to recognise the sign-in answer.
     */
    private static final int RC_SIGN_IN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            startActivityForResult(AuthUI.getInstance().createSignInIntentBuilder().build(), RC_SIGN_IN);
        } else {
            route();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            if (resultCode == RESULT_OK) route();
            else finish();
        }
    }

    // a new user registers, a user with a site goes to its doors, any other one chooses a site
    private void route() {
        String id_android = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // A single-value read: the listener fires once and is then removed, so later changes to
        // the record do not route again.
        FirebaseDatabase.getInstance().getReference("BleUsers").child(id_android)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Intent intent;
                        if (!dataSnapshot.exists()) {
                            intent = new Intent(MainActivity.this, Intro.class);
                        } else if (dataSnapshot.hasChild("site")) {
                            intent = new Intent(MainActivity.this, Home.class);
                            // The site name travels to Home as the "sitname" extra.
                            intent.putExtra("sitname", dataSnapshot.child("site").getValue().toString());
                        } else {
                            intent = new Intent(MainActivity.this, ChangeSite.class);
                        }
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }
}
