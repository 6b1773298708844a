package com.lanbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorririx.UnitProvider;
import com.lib.ChangeInProfile;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.UnitStandIn;

/**
 * Starts the unit stand-in from stubs/unit/state.properties for each test and points the settings
 * at it; with -Dunit.port=N the tests use a stand-in already running on that port instead.
 */
public abstract class UnitTestCase {
    protected UnitStandIn unit;

    @Before
    public void startUnit() throws IOException {
        ChangeInProfile.getInstance().setOriginalProfile(null);
        String port = System.getProperty("unit.port");
        if (port == null) {
            unit = new UnitStandIn(0, Paths.get("stubs/unit/state.properties")).start();
            port = String.valueOf(unit.getPort());
        }
        prefs().edit().putString("wifi_ip", "127.0.0.1").putString("wifi_port", port).commit();
    }

    @After
    public void stopUnit() throws IOException {
        UnitProvider.getInstance().disconnect();
        waitFor(() -> UnitProvider.getInstance().getState() == UnitProvider.STATE_NONE);
        UnitProvider.getInstance().setHandler(null);
        if (unit != null) {
            unit.stop();
        }
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper, its clock included, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the screen poll the unit for a while. */
    protected static void run(int millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Connects through the start screen, as a user does, and waits for the original profile. */
    protected MainActivity connect() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.connection(null);
        waitFor(() -> ChangeInProfile.getInstance().getOriginalProfile() != null);
        return main;
    }

    /** Opens a screen on the connected unit and waits until it has read the profile. */
    protected <T extends BaseActivity> T open(Class<T> screen) {
        return opened(Robolectric.buildActivity(screen).setup().get());
    }

    protected <T extends BaseActivity> T opened(T activity) {
        waitFor(() -> activity.profileCreator != null);
        run(100);
        return activity;
    }

    /**
     * Stops the opened screen while its next requests wait on the clock, as when another screen
     * takes the unit's answers; the stopped screen sends no more requests. Then it resumes.
     */
    protected <T extends BaseActivity> void assertPollingEndsOnStop(ActivityController<T> screen)
            throws InterruptedException {
        opened(screen.get());
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause();
        List<Integer> answers = new ArrayList<>();
        UnitProvider.getInstance().setHandler(new Handler(Looper.getMainLooper(), m -> answers.add(m.what)));
        screen.stop();
        run(500);
        assertEquals(new ArrayList<Integer>(), answers);
        screen.restart().resume();
    }

    protected static Spinner spinner(Activity screen, int id) {
        return (Spinner) screen.findViewById(id);
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The back key is refused, with the collision message naming the channel. */
    protected static void assertBackRefusedForChannel(Activity screen, String channel) {
        assertFalse(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(String.format(screen.getString(R.string.channelColision), channel), dialogMessage());
    }

    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
