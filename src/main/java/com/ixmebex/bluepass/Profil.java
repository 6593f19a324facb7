/*
 * Profile screen: on first creation it fills the content area with a ProfilFragment, and after a
 * recreation the restored fragment is kept.
 */
package com.ixmebex.bluepass;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ixmebex.bluepass.ui.profil.ProfilFragment;

public class Profil extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ProfilFragment()).commit();
        }
    }
}
