/*
 * Stand-in for FirebaseUI Auth's sign-in screens (not served): the user gives a name and an e-mail,
 * is signed in with them and the screen returns RESULT_OK.
 */
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;

public class SignInActivity extends Activity {
    static final String ACTION = "com.firebase.ui.auth.SIGN_IN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText name = new EditText(this);
        name.setHint("Nom");
        EditText email = new EditText(this);
        email.setHint("E-mail");
        Button signIn = new Button(this);
        signIn.setText("Se connecter");
        signIn.setOnClickListener(v -> {
            if (name.getText().toString().trim().isEmpty() || email.getText().toString().trim().isEmpty()) return;
            FirebaseAuth.getInstance().signIn(name.getText().toString().trim(), email.getText().toString().trim());
            setResult(RESULT_OK);
            finish();
        });
        layout.addView(name);
        layout.addView(email);
        layout.addView(signIn);
        setContentView(layout);
    }
}
