/*
 * Decides at splash time whether the TV app opens its main Leanback screen or a code verification
 * screen. On creation it asks for legacy storage permission and caches the preferences store. On
 * each resume it either launches Leanback at once, when a verified flag is stored, or fetches a
 * JSON record on a background thread. Back on the main thread, it compares that record's code with
 * the stored one to pick the next activity. A granted permission also starts a fetch, and a denial
 * closes the host activity.
 */
package com.valmetra.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.valmetra.R;
import com.valmetra.ui.activity.CodeVerificationActivity;
import com.valmetra.ui.activity.LeanbackActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class TvSplashFragment extends Fragment {
    private static final String TAG = "TvSplashScreen";
    /**
     * Ties the permission request in checkStoragePermission to the check in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE = 123;
    private static final String PREFS_NAME = "AppPrefs";
    private static final String CODE_VERIFIED_KEY = "codeVerified";
    /**
     * Serves both as the JSON field name and as the preferences key, so server and stored codes
     * share one name.
     */
    private static final String CODE_KEY = "code";

    /**
     * Assigned in onCreate and read by onPostExecute and handleServerResponse, so those depend on
     * onCreate having run first.
     */
    private SharedPreferences prefs;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The answer comes back later through onRequestPermissionsResult, not here.
        checkStoragePermission();

        // Opens the same store that onResume reads through the activity, since both use PREFS_NAME
        // in private mode.
        prefs = getActivity().getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(R.layout.activity_splash_screen, container, false);
    }

    /**
     * The anonymous task keeps a reference to this fragment, which is why onPostExecute checks
     * isAdded before touching it.
     */
    @SuppressLint("StaticFieldLeak")
    private void fetchCodeFromServer() {
        // The JSON must hold a string "code" and a boolean "active"; else a message is shown.
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... voids) {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL("https://service.example/tv/code.json");
                    connection = (HttpURLConnection) url.openConnection();

                    // readLine drops line breaks, which makes no difference to how the JSON is
                    // parsed.
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(connection.getInputStream())))) {
                        StringBuilder result = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            result.append(line);
                        }
                        return new JSONObject(result.toString());
                    }
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "Error fetching code from server: ", e);
                } finally {
                    // Null only when building the URL or opening the connection threw.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // Reached on any network or parse failure.
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject response) {
                // The task can finish after the fragment is detached, and then getActivity and
                // startActivity would fail.
                if (!isAdded()) {
                    return;
                }
                if (response != null) {
                    try {
                        String serverCode = response.getString(CODE_KEY);
                        boolean isActive = response.getBoolean("active");
                        // Empty default means nothing is stored, so any non-empty server code
                        // counts as different.
                        String storedCode = prefs.getString(CODE_KEY, "");

                        // Log the actual request response
                        Log.d(TAG, "Server response received. Server code: " + serverCode + ", Active: " + isActive + ", Stored code: " + storedCode);

                        // For example, active true, server "A1" and stored "" leads to
                        // verification. Active false leads to Leanback whatever the codes are.
                        // This path passes the server code as the NEW_CODE extra and does not
                        // store it.
                        if (isActive && !serverCode.equals(storedCode)) {
                            Log.d(TAG, "'Active' is true but no stored code or it does not match. Showing CodeVerificationActivity.");
                            Intent intent = new Intent(getContext(), CodeVerificationActivity.class);
                            intent.putExtra("NEW_CODE", serverCode);
                            startActivity(intent);
                        } else {
                            Log.d(TAG, "'Active' is false or stored code matches server code. Launching LeanbackActivity directly.");
                            launchLeanbackActivity();
                        }

                    } catch (JSONException e) {
                        Log.e(TAG, "Error parsing server response JSON: ", e);
                        // Parse and network failures end the same way: a toast, with the user left
                        // on the splash screen.
                        Toast.makeText(getActivity(), "Code check failed", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Log.e(TAG, "Server response was null.");
                    Toast.makeText(getActivity(), "Code check failed", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }





    /**
     * Stricter than onPostExecute because it also needs the verified flag. The server code is
     * written before branching, but the comparison uses the value read before that write. For
     * example, stored "A1", server "A1", verified false and active true still leads to
     * verification.
     */
    private void handleServerResponse(JSONObject response) throws JSONException {
        String serverCode = response.getString(CODE_KEY);
        boolean isActive = response.getBoolean("active");
        String storedCode = prefs.getString(CODE_KEY, "");
        boolean isCodeVerified = prefs.getBoolean(CODE_VERIFIED_KEY, false);

        // Always update the stored code to match the server code
        prefs.edit().putString(CODE_KEY, serverCode).apply();

        // Determine the next step based on the server response
        if (isActive && (!serverCode.equals(storedCode) || !isCodeVerified)) {
            // Show Verification screen if mode is active and either the codes don't match or verification is not done
            showCodeVerification();
        } else {
            // Launch LeanbackActivity if:
            // - Mode is inactive, or
            // - Mode is active and the code is already verified
            launchLeanbackActivity();
        }
    }


    private void showCodeVerification() {
        Intent intent = new Intent(getContext(), CodeVerificationActivity.class);
        startActivity(intent);
        // Finishing the splash activity keeps Back from returning to it.
        getActivity().finish();
    }

    private void launchLeanbackActivity() {
        Intent intent = new Intent(getContext(), LeanbackActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    private void checkStoragePermission() {
        // Below Android 13 (TIRAMISU) the permission is requested; from 13 on nothing is asked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_CODE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once the code is verified, the server is not contacted.
        boolean isCodeVerified = getActivity()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(CODE_VERIFIED_KEY, false);
        // A true flag skips the network call entirely.
        if (isCodeVerified) {
            launchLeanbackActivity();
        } else {
            fetchCodeFromServer();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // grantResults can be empty if the request was interrupted, and that case falls into the
        // denial branch.
        if (requestCode == REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            fetchCodeFromServer();
        } else {
            Toast.makeText(getActivity(), "Permission not granted", Toast.LENGTH_SHORT).show();
            // A denial ends the host activity rather than continuing without the permission.
            getActivity().finish();
        }
    }
}
