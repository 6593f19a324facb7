/*
 * Site-choice screen: fills the whole content area with a NotificationsFragment, which takes its
 * site from this activity's intent extras.
 */
package com.ixmebex.bluepass;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ixmebex.bluepass.ui.notifications.NotificationsFragment;

public class ChangeSite extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // started without a site: NotificationsFragment reads "sitname" from the extras
        getIntent().putExtra("sitname", getIntent().getStringExtra("sitname"));
        // A recreated activity gets its fragment back from saved state, so a second replace would
        // only rebuild it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new NotificationsFragment()).commit();
        }
    }
}
