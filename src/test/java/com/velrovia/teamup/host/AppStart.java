/*
 * Starts the app as a phone would under Robolectric, with native drawing at 360 by 640 dp. It
 * builds the launcher activity named by the package manager, follows at most one activity it
 * starts, and draws the screen into a PNG. With a user given, it fills the login fields on that
 * screen, clicks login and polls for the next activity for up to a minute. It then idles the main
 * looper for a while so the new screen can load, and saves that screen too. The back-end list
 * address, when given, is stored before any activity is built.
 */
package com.velrovia.teamup.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.velrovia.teamup.R;
import com.velrovia.teamup.util.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The host's part: starts the app as a phone would (the Application, then the launcher activity)
 * and saves a PNG of each screen it shows under target/. Told a user and password
 * (-Dteamup.user, -Dteamup.password) and where the backend list is (-Dteamup.backend), it logs in
 * through the login screen and saves the main screen as well.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        String backend = System.getProperty("teamup.backend");
        // Stored before the first activity is created, so the launcher screen already uses this
        // back-end list.
        if (backend != null) {
            PreferenceManager.get(RuntimeEnvironment.getApplication()).setBackendListEndpointUrl(backend);
        }
        Activity screen = Robolectric.buildActivity(Activity.class.getClassLoader()
                .loadClass(launcher().getComponent().getClassName()).asSubclass(Activity.class)).setup().get();
        // A launcher that forwards to another screen records the start here. The intent is passed
        // on so its extras reach the next screen; only one such hop is followed.
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next != null) {
            screen = Robolectric.buildActivity(Activity.class.getClassLoader()
                    .loadClass(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        save(screen, "target/screen-start.png");

        String user = System.getProperty("teamup.user");
        if (user != null) {
            ((EditText) screen.findViewById(R.id.login_user_id)).setText(user);
            ((EditText) screen.findViewById(R.id.login_password)).setText(System.getProperty("teamup.password", ""));
            screen.findViewById(R.id.login_button).performClick();
            long end = System.currentTimeMillis() + 60_000;
            // Unlike the tests' waitFor, a timeout does not fail here. next stays null and the
            // login screen itself is saved below.
            while ((next = shadowOf(screen).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            screen = next == null ? screen : Robolectric.buildActivity(Activity.class.getClassLoader()
                    .loadClass(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // 100 passes of 20 ms, about two seconds plus the work each idle runs, let the main
            // screen's background loads arrive before it is drawn.
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            save(screen, "target/screen-after-login.png");
        }
    }

    private static Intent launcher() {
        // The package manager answers with the MAIN/LAUNCHER activity declared in the manifest.
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    private static void save(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view has the size set by the w360dp-h640dp qualifiers. With native graphics,
        // draw produces real pixels in this bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality value of 100 for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + activity.getClass().getSimpleName() + " to " + file);
    }
}
