package com.ixmebex.bluepass;

import android.app.Activity;

import org.junit.Test;

/**
 * The app's start on this machine (README): launches MainActivity in Robolectric, its host, prints the
 * sign-in screen and, given -Dname and -Demail, signs in there and prints the screen the app goes to.
 */
public class Start extends AppTestBase {

    @Test
    public void start() {
        print(launch(null, null));
        String name = System.getProperty("name");
        if (name != null) print(launch(name, System.getProperty("email", name + "@example.com")));
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==\n" + screen(activity.getWindow().getDecorView()));
    }
}
