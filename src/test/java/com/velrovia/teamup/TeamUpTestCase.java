package com.velrovia.teamup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.lifecycle.ViewModelProvider;

import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.service.SyncService;
import com.velrovia.teamup.ui.activity.LoginActivity;
import com.velrovia.teamup.util.PreferenceManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.TeamBackendStub;

/**
 * Base of the app's tests: the app process as the host starts it, ended after each test the way
 * the host ends it, so that the next test starts a fresh process (database helper and bus). Tests
 * that need the back end start its stand-in on a free loopback port and point the app at it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TeamUpTestCase.ShadowJobQueue.class)
public abstract class TeamUpTestCase {

    /**
     * The host's job queue: keeps the work a JobIntentService enqueues, which Robolectric's
     * JobScheduler drops, so that a test can run it.
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class ShadowJobQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Intent> work = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    protected final TeamUpApplication app = (TeamUpApplication) RuntimeEnvironment.getApplication();

    protected TeamBackendStub backend;

    protected void startBackend() throws Exception {
        backend = new TeamBackendStub(0, Paths.get("stubs/backend/seed.json"));
        backend.start();
        PreferenceManager.get(app).setBackendListEndpointUrl(backend.getUrl());
    }

    /**
     * Runs the main looper, as a device does between the app's background work, until the
     * condition holds.
     */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Logs in through the login screen as a user does; returns the login screen.
     */
    protected ActivityController<LoginActivity> typeLogin(String userId, String password) {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) login.get().findViewById(R.id.login_user_id)).setText(userId);
        ((EditText) login.get().findViewById(R.id.login_password)).setText(password);
        login.get().findViewById(R.id.login_button).performClick();
        return login;
    }

    /**
     * Logs in through the login screen and waits for the main screen it opens.
     */
    protected Intent login(String userId, String password) throws InterruptedException {
        Activity login = typeLogin(userId, password).get();
        waitFor("login", login::isFinishing);
        return shadowOf(login).getNextStartedActivity();
    }

    /**
     * Runs a service that the app started, as the host does, until it stops itself.
     */
    protected void runService(Intent intent) throws Exception {
        Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Service service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
        waitFor(serviceClass.getSimpleName(), () -> shadowOf(service).isStoppedBySelf());
    }

    /**
     * Waits for the app to start SyncService and returns that start, passing over the starts of
     * other services.
     */
    protected Intent nextSync() throws InterruptedException {
        Intent[] sync = new Intent[1];
        waitFor("a sync", () -> {
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                if (SyncService.class.getName().equals(next.getComponent().getClassName())) {
                    sync[0] = next;
                    return true;
                }
            }
            return false;
        });
        return sync[0];
    }

    @After
    public void endProcess() throws Exception {
        if (backend != null) {
            backend.stop();
        }
        app.onTerminate();
        // The bus is a static of the process; a new process has nothing registered on it.
        for (String name : new String[]{"handlersByType", "producersByType"}) {
            Field field = com.squareup.otto.Bus.class.getDeclaredField(name);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(BusProvider.getBus())).clear();
        }
        // So is the crouton queue, whose croutons would otherwise hold back those of the next test.
        Field croutons = Class.forName("de.keyboardsurfer.android.widget.crouton.Manager").getDeclaredField("INSTANCE");
        croutons.setAccessible(true);
        croutons.set(null, null);
        // So is the view-model factory, which keeps the Application it was first made for.
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
    }
}
