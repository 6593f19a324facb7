/* Stand-in for androidx.navigation.ui (its support-library release is not served): a selected item shows its destination. */
package androidx.navigation.ui;

import android.support.design.widget.BottomNavigationView;

import androidx.navigation.NavController;

public final class NavigationUI {
    private NavigationUI() {
    }

    public static void setupWithNavController(BottomNavigationView view, NavController navController) {
        view.setOnNavigationItemSelectedListener(item -> {
            navController.navigate(item.getItemId());
            return true;
        });
    }
}
