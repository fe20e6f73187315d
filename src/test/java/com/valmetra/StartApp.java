/*
 * Runs the app's start under Robolectric against stubs/CodeServer.java, which runs as a separate
 * JVM. launch builds the splash with AsyncTask work run inline, and opened drains and prints what
 * the splash started. When the typed system property is set and a verification screen was opened,
 * verify enters that value. If verification finishes, the splash is resumed so that what it opens
 * next is printed too.
 */
package com.valmetra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.valmetra.ui.activity.*;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** The app's start (README), with the stand-in serving stubs/code.json. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    static Process startCodeServer(File json) throws IOException {
        // Only standard output is piped, so the read below can wait for the server's ready line
        // while the server's errors still reach this console.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CodeServer.java",
                json.getPath()).inheritIO().redirectOutput(ProcessBuilder.Redirect.PIPE).start();
        server.getInputStream().read(); // The stand-in prints a line once it listens.
        return server;
    }

    // Each fetch ends before its result is posted to the main looper, which setup() runs.
    static ActivityController<SplashActivity> launch() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return Robolectric.buildActivity(SplashActivity.class).setup();
    }

    static Intent opened(Activity activity) {
        Intent last = null;
        // Each call removes one intent from the started queue, so this loop empties it and a later
        // call sees only newer starts.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; last = next) {
            System.out.println("Opened " + next);
        }
        return last;
    }

    static Activity verify(Intent intent, String typed) {
        Activity verification = Robolectric.buildActivity(CodeVerificationActivity.class, intent).setup().get();
        ((EditText) verification.findViewById(R.id.code_input)).setText(typed);
        verification.findViewById(R.id.verify_button).performClick();
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        return verification;
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Process server = startCodeServer(new File("stubs/code.json"));
        try {
            ActivityController<SplashActivity> splash = launch();
            Intent opened = opened(splash.get());
            String typed = System.getProperty("typed");
            if (typed != null && opened != null && opened.hasExtra("NEW_CODE")) {
                splash.pause();
                if (verify(opened, typed).isFinishing()) {
                    opened(splash.resume().get());
                }
            }
        } finally {
            // Otherwise the server process keeps running and listening on its port.
            server.destroy();
        }
    }
}
