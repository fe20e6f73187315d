/*
 * Shows the activity_leanback layout and nothing more; the tests treat it as the main screen.
 */
package com.valmetra.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import com.valmetra.R;

public class LeanbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leanback);
    }
}
