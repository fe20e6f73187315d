/*
 * Puts a TvSplashFragment into the window's content view and leaves all splash work to it.
 */
package com.valmetra.ui.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.valmetra.fragments.TvSplashFragment;

public class SplashActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment, so adding it again would stack
        // a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new TvSplashFragment())
                    .commit();
        }
    }
}
