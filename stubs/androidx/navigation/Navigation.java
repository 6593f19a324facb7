/* Stand-in for androidx.navigation (its support-library release is not served): finds a host's controller. */
package androidx.navigation;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import androidx.navigation.fragment.NavHostFragment;

public final class Navigation {
    private Navigation() {
    }

    public static NavController findNavController(Activity activity, int viewId) {
        return ((NavHostFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(viewId)).getNavController();
    }
}
