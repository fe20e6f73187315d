/*
 * Checks the splash flow and the verification screen against a code server started once for the
 * class. The server rereads target/code.json on every request, so each launch writes its reply
 * there first. Robolectric gives each test a fresh application, so the AppPrefs preferences start
 * empty and only what a test stores there shapes what the splash opens. screen reduces a started
 * intent to its target class, or to null when nothing started.
 */
package com.valmetra;

import static com.valmetra.StartApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valmetra.ui.activity.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TvSplashFragmentTest {
    private static final String ACTIVE = "{\"code\": \"4711\", \"active\": true}";
    private static final File json = new File("target/code.json");
    private static Process server;
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefs", 0);

    @BeforeClass
    public static void startCodeServer() throws Exception {
        server = StartApp.startCodeServer(json);
    }

    @AfterClass
    public static void stopCodeServer() {
        server.destroy();
    }

    private static SplashActivity launch(String reply) throws Exception {
        Files.writeString(json.toPath(), reply);
        return StartApp.launch().get();
    }

    private static Class<?> screen(Intent intent) {
        return intent == null ? null : shadowOf(intent).getIntentClass();
    }

    @Test
    public void launchShowsSplashThenCodeCheckOpensScreen() throws Exception {
        prefs.edit().putString("code", "1234").apply();
        SplashActivity activity = launch(ACTIVE);
        TextView splash = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getString(R.string.app_name), splash.getText().toString());
        // Taking this start directly means the opened call below must find none, so exactly one
        // screen was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNull(opened(activity));
        assertEquals(CodeVerificationActivity.class, screen(intent));
        assertEquals("4711", intent.getStringExtra("NEW_CODE"));

        // An inactive reply opens the main screen and finishes the splash, even though the stored
        // code differs.
        activity = launch("{\"code\": \"4711\", \"active\": false}");
        assertEquals(LeanbackActivity.class, screen(opened(activity)));
        assertTrue(activity.isFinishing());

        assertNull(opened(launch("{\"code\": \"4711\"}")));
        assertNull(opened(launch("no json")));
        // Neither the reply lacking active nor the unparsable one opens a screen, and two toasts
        // were shown over all launches in this test.
        assertEquals(2, ShadowToast.shownToastCount());

        prefs.edit().putString("code", "4711").apply();
        assertEquals(LeanbackActivity.class, screen(opened(launch(ACTIVE))));
        // Destroyed before the result: nothing starts.
        Robolectric.buildActivity(SplashActivity.class).create().start().resume().destroy();
        // The executor override still holds, so the fetch has already run and its result waits on
        // the main looper; delivering it to the destroyed splash must not throw.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void verifiedCodeOpensMainScreen() throws Exception {
        Intent intent = new Intent().putExtra("NEW_CODE", "4711");
        assertFalse(verify(intent, "1234").isFinishing());
        assertEquals("Invalid code", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getAll().isEmpty());
        assertTrue(verify(intent, "4711").isFinishing());
        assertEquals("4711", prefs.getString("code", ""));
        assertTrue(prefs.getBoolean("codeVerified", false));

        // With a verified code stored, even an unparsable reply opens the main screen, unlike the
        // first test, where only code 1234 was stored.
        intent = opened(launch("no json"));
        assertEquals(LeanbackActivity.class, screen(intent));
        assertFalse(Robolectric.buildActivity(LeanbackActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void storagePermissionBelowAndroid13() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        // Granted, denied, cancelled (both arrays empty): only the grant fetches the code again.
        for (int[] result : new int[][]{{0}, {-1}, {}}) {
            ShadowToast.reset();
            SplashActivity activity = launch(ACTIVE);
            PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", request.requestedPermissions[0]);
            // Drains what the first fetch opened, so the check below sees only starts caused by
            // the permission result.
            opened(activity);
            activity.onRequestPermissionsResult(request.requestCode,
                    result.length == 0 ? new String[0] : request.requestedPermissions, result);
            // Runs anything the permission result posted to the main looper, such as the result of
            // a repeated fetch.
            ShadowLooper.idleMainLooper();
            boolean granted = result.length > 0 && result[0] == 0;
            assertEquals(granted ? CodeVerificationActivity.class : null, screen(opened(activity)));
            assertEquals(granted ? null : "Permission not granted", ShadowToast.getTextOfLatestToast());
            assertEquals(!granted, activity.isFinishing());
        }
    }
}
