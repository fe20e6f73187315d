/*
 * Asks the user to type the code passed in the NEW_CODE extra. A matching entry stores that code
 * with a verified flag in the private AppPrefs preferences and closes the screen. Any other entry
 * shows a short Invalid code toast and keeps the screen open.
 */
package com.valmetra.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.valmetra.R;

public class CodeVerificationActivity extends Activity {
    private static final String PREFS_NAME = "AppPrefs";
    private static final String CODE_VERIFIED_KEY = "codeVerified";
    private static final String CODE_KEY = "code";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_verification);

        // Without the extra this is null, and String.equals(null) is false, so no input can pass.
        String newCode = getIntent().getStringExtra("NEW_CODE");
        EditText codeInput = findViewById(R.id.code_input);
        findViewById(R.id.verify_button).setOnClickListener(v -> {
            if (codeInput.getText().toString().equals(newCode)) {
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                        .putString(CODE_KEY, newCode)
                        .putBoolean(CODE_VERIFIED_KEY, true)
                        .apply();
                finish();
            } else {
                Toast.makeText(this, "Invalid code", Toast.LENGTH_SHORT).show();
            }
        });
    }
}

