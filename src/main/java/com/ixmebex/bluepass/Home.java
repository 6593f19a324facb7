/*
 * Hosts the app's bottom navigation and hides it after 2.5 seconds without user interaction.
 * onCreate binds the BottomNavigationView to the NavController of the nav host fragment, builds
 * the hide animation as a Runnable and schedules it. Every touch or key event slides the bar back
 * in and restarts the countdown through stopHandler followed by startHandler, so at most one hide
 * is ever pending.
 */
package com.ixmebex.bluepass;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

public class Home extends AppCompatActivity {
    BottomNavigationView navView;
    View fragment;
    Handler handler;
    Runnable hideRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        navView = findViewById(R.id.nav_view);
        fragment = findViewById(R.id.nav_host_fragment);
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_home, R.id.navigation_salle, R.id.navigation_site,
                R.id.navigation_profil, R.id.navigation_nfc)
                .build();
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // Tapping a bar item navigates to its destination, and the selected item follows the
        // current destination.
        NavigationUI.setupWithNavController(navView, navController);

        // Created on the main thread, so the posted Runnable runs on the UI thread where the bar
        // can be animated.
        handler = new Handler();
        // hides the nav bar after a period without user interaction
        hideRunnable = new Runnable() {
            public void run() {
                // Slides the bar down by its own height while fading it over 300 ms; it is set
                // GONE only when the animation ends so the motion stays visible.
                navView.animate().translationY(navView.getHeight()).alpha(0.0f)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                navView.setVisibility(View.GONE);
                            }
                        });
            }
        };
        startHandler();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // reveal nav bar if hidden
        navView.animate().translationY(0).alpha(1.0f)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        navView.setVisibility(View.VISIBLE);
                    }
                });
        // Removing before re-posting keeps a single pending hide and restarts the 2500 ms count
        // from the latest interaction.
        stopHandler();
        startHandler();
    }

    public void stopHandler() {
        // Cancels any pending hide; a no-op when none is queued.
        handler.removeCallbacks(hideRunnable);
    }

    public void startHandler() {
        // Schedules the hide 2500 ms from now on the main looper.
        handler.postDelayed(hideRunnable, 2500);
    }

}
