/*
 * Stand-in for androidx.navigation.fragment (its support-library release is not served): the fragment that
 * a layout's <fragment app:navGraph="..."> holds; it shows the graph's start destination first.
 */
package androidx.navigation.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.navigation.NavController;

public class NavHostFragment extends Fragment {
    private int graphId;
    private NavController navController;

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        // Only navGraph is read here; the library also reads defaultNavHost, which makes the host
        // handle the system back button.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (attrs.getAttributeName(i).equals("navGraph")) graphId = attrs.getAttributeResourceValue(i, 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navController = new NavController(this, graphId);
        if (savedInstanceState == null) navController.navigate(navController.getStartDestination());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(getId());
        return frame;
    }

    public NavController getNavController() {
        return navController;
    }
}
