/*
 * Drives the channel-assignment screen against the unit's stored state. A screen is reached the
 * way the launcher reaches it. Its spinners are checked against the profile, and each user choice
 * is followed until the matching profile byte changes or a refusal dialog appears. Live bars come
 * from polling the unit's diagnostic reply, and one case shows that polling stops with the screen
 * and resumes with it. Other cases cover basic mode, channel clashes, receiver rules and a profile
 * of the wrong size.
 */
package com.lanbelor.aero.general;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ProgressBar;

import com.lanbelor.MainActivity;
import com.lanbelor.R;
import com.lanbelor.UnitTestCase;
import com.lanbelor.aero.general.function.FunctionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChannelsActivityTest extends UnitTestCase {

    /** Opens the screen as a user does: from the launcher's Channels button. */
    private ActivityController<ChannelsActivity> launchChannels() {
        // The launcher's own button is pressed first. The channels screen is then built from the
        // intent that button really started, so it gets the same extras a real tap gives, and
        // setup() takes it through create, start and resume.
        MainActivity main = connect();
        main.openChannels(null);
        return Robolectric.buildActivity(ChannelsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private ChannelsActivity openChannels() {
        return opened(launchChannels().get());
    }

    @Test
    public void showsProfileAndLiveBarsAndWritesAChange() {
        byte[] original = unit.profile();
        ChannelsActivity screen = openChannels();
        ProgressBar throttle = (ProgressBar) screen.findViewById(R.id.throttle_progress_diagnostic);
        // Waiting for the throttle bar makes sure a diagnostic reply has been shown before any bar
        // is read.
        waitFor(() -> throttle.getProgress() == 100);
        assertEquals(1, spinner(screen, R.id.aile_select_id).getSelectedItemPosition());
        assertEquals(7, spinner(screen, R.id.pitch_select_id).getSelectedItemPosition());
        // Loading the spinners from the profile must write nothing back, so the unit's profile is
        // still byte for byte what it was before the screen opened.
        assertArrayEquals(original, unit.profile());
        // aileron raw 170 shows at 50, throttle raw 340 at 100
        assertEquals(50, ((ProgressBar) screen.findViewById(R.id.aileron_progress_diagnostic)).getProgress());

        spinner(screen, R.id.pitch_select_id).setSelection(6);
        // Choosing pitch position 6 is written as value 6 at profile position 13, and the wait
        // covers the write reaching the unit.
        waitFor(() -> unit.profile()[13] == 6);
        assertEquals(screen.getString(R.string.write_data), ShadowToast.getTextOfLatestToast());

        screen.setFailSafe(null);
        waitFor(() -> screen.getString(R.string.failsafe_configured).equals(dialogMessage()));
        // The unit records a failsafe request by storing 1 under the failsafe key.
        assertEquals(1, unit.get("failsafe")[0]);

        screen.openFunction(null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(FunctionActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void pollingEndsOnStopAndStartsAgainOnResume() throws InterruptedException {
        ActivityController<ChannelsActivity> screen = launchChannels();
        assertPollingEndsOnStop(screen);
        // Zeroing diagnostic bytes 12 and 13 changes the throttle reading. The bar can then move
        // from 100 to 50 only through a poll made after resume.
        byte[] diagnostic = unit.get("diagnostic");
        diagnostic[12] = 0;
        diagnostic[13] = 0;
        unit.put("diagnostic", diagnostic);
        ProgressBar throttle = (ProgressBar) screen.get().findViewById(R.id.throttle_progress_diagnostic);
        waitFor(() -> throttle.getProgress() == 50);
    }

    @Test
    public void functionButtonDoesNothingInBasicMode() {
        // Basic mode is committed before the screen opens. With it on, the bank spinner is
        // disabled, throttle stays enabled and the function button starts no activity.
        prefs().edit().putBoolean("basic_mode", true).commit();
        ChannelsActivity screen = openChannels();
        assertFalse(spinner(screen, R.id.bank_select_id).isEnabled());
        assertTrue(spinner(screen, R.id.tht_select_id).isEnabled());
        screen.openFunction(null);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void collisionKeepsTheScreenOpen() {
        ChannelsActivity screen = openChannels();
        // Throttle position 1 clashes with a channel already assigned, and the shared check
        // expects the refusal to name channel 2.
        spinner(screen, R.id.tht_select_id).setSelection(1);
        run(100);
        assertBackRefusedForChannel(screen, "2");
        RoboMenu menu = new RoboMenu(RuntimeEnvironment.getApplication());
        // While the clash stands, menu items are not handled: both ids return false and the screen
        // does not finish.
        assertFalse(screen.onOptionsItemSelected(menu.add(5, 5, 0, "credits")));
        assertFalse(screen.onOptionsItemSelected(menu.add(3, 4, 0, "item")));
        assertFalse(screen.isFinishing());

        // a function's channel (position 2 of function 1 is position 5 here) counts as taken
        spinner(screen, R.id.tht_select_id).setSelection(5);
        run(100);
        // Position 5 is taken, so checkColision() reports false. After the move to position 0 it
        // reports true.
        assertFalse(screen.checkColision());
        spinner(screen, R.id.tht_select_id).setSelection(0);
        run(100);
        assertTrue(screen.checkColision());
    }

    @Test
    public void receiverRulesResetRefusedChoices() {
        byte[] profile = unit.profile();
        // The receiver byte at profile position 2 is stored back before the screen opens, and the
        // screen then starts with throttle and pitch disabled.
        profile[2] = 0x41;
        unit.put("profile.0", profile);
        ChannelsActivity screen = openChannels();
        assertFalse(spinner(screen, R.id.tht_select_id).isEnabled());
        assertFalse(spinner(screen, R.id.pitch_select_id).isEnabled());

        spinner(screen, R.id.gain_select_id).setSelection(2);
        // Gain position 2 is refused with the allowed-channels message, and the spinner falls back
        // to position 4.
        waitFor(() -> screen.getString(R.string.allowedPWMChannels5).equals(dialogMessage()));
        assertEquals(4, spinner(screen, R.id.gain_select_id).getSelectedItemPosition());

        // not a pro unit: the bank may take 4 or 7 only
        spinner(screen, R.id.bank_select_id).setSelection(6);
        run(100);
        // The refused bank choice 6 falls back to 4, and the fallback is written too: profile
        // position 10 becomes 4.
        assertEquals(4, spinner(screen, R.id.bank_select_id).getSelectedItemPosition());
        waitFor(() -> unit.profile()[10] == 4);
    }

    @Test
    public void wrongSizeProfileIsDamaged() {
        connect();
        // The 10-byte profile is stored only after connecting, so it is the channels screen that
        // reads the wrong size.
        unit.put("profile.0", new byte[10]);
        ChannelsActivity screen = open(ChannelsActivity.class);
        assertEquals(screen.getString(R.string.damage_profile), dialogMessage());
        // the error closes the screen once it is confirmed
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the damage dialog finishes the activity.
        waitFor(screen::isFinishing);
    }
}
