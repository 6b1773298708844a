/*
 * Tests the function-slot screen reached through the channels screen's function button. It checks
 * the slot and channel spinners loaded from the profile, the labels and bars fed by polling the
 * unit's function reply, and the writes made when a slot changes. Rule cases edit profile bytes
 * before opening, then follow each refused choice to its dialog and its reset spinner. A collision
 * case shows that a clashing channel holds the screen open and that the channels screen's
 * assignments count as taken.
 */
package com.lanbelor.aero.general.function;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ProgressBar;

import com.lanbelor.R;
import com.lanbelor.UnitTestCase;
import com.lanbelor.aero.general.ChannelsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FunctionActivityTest extends UnitTestCase {

    /** Opens the screen as a user does: from the channels screen's function button. */
    private ActivityController<FunctionActivity> launchFunction() {
        // The channels screen is opened and its function button pressed, so the function screen is
        // built from the intent that button really starts.
        connect();
        ChannelsActivity channels = open(ChannelsActivity.class);
        channels.openFunction(null);
        return Robolectric.buildActivity(FunctionActivity.class, shadowOf(channels).getNextStartedActivity()).setup();
    }

    private FunctionActivity openFunction() {
        return opened(launchFunction().get());
    }

    @Test
    public void showsFunctionsWithLiveValuesAndWritesAChange() {
        byte[] original = unit.profile();
        FunctionActivity screen = openFunction();
        waitFor(() -> !text(screen, R.id.function_3_progress_text).isEmpty());
        assertEquals(1, spinner(screen, R.id.function_1).getSelectedItemPosition());
        assertEquals(3, spinner(screen, R.id.function_2_chanel).getSelectedItemPosition());
        // With function 3 at position 0 its channel spinner starts disabled, and choosing position
        // 4 below enables it.
        assertFalse(spinner(screen, R.id.function_3_chanel).isEnabled());
        // Loading the screen writes nothing back to the profile.
        assertArrayEquals(original, unit.profile());
        // function values 15, 20, 30: positions 1 and 2 show a percent, position 0 the number
        assertEquals("15 %", text(screen, R.id.function_1_progress_text));
        assertEquals("20 %", text(screen, R.id.function_2_progress_text));
        assertEquals("30", text(screen, R.id.function_3_progress_text));
        assertEquals(150, ((ProgressBar) screen.findViewById(R.id.function_1_progress)).getProgress());
        assertEquals(0, ((ProgressBar) screen.findViewById(R.id.function_2_progress)).getProgress());

        // Choosing position 4 for function 3 writes 4 at profile position 18. It also enables the
        // channel spinner, and the unchanged value 30 is then labelled 300 %.
        spinner(screen, R.id.function_3).setSelection(4);
        waitFor(() -> unit.profile()[18] == 4);
        assertTrue(spinner(screen, R.id.function_3_chanel).isEnabled());
        waitFor(() -> "300 %".equals(text(screen, R.id.function_3_progress_text)));
    }

    @Test
    public void pollingEndsOnStopAndStartsAgainOnResume() throws InterruptedException {
        ActivityController<FunctionActivity> screen = launchFunction();
        assertPollingEndsOnStop(screen);
        // Only the first function value changes, to 40, and its label shows 40 % only once polling
        // has resumed after the stop.
        unit.put("function", new byte[] {40, 0, 0, 0, 0, 0});
        waitFor(() -> "40 %".equals(text(screen.get(), R.id.function_1_progress_text)));
    }

    @Test
    public void rulesResetRefusedChoices() {
        byte[] profile = unit.profile();
        // Profile positions 2 and 3 are edited and the array is stored back before the screen
        // opens. Position 2 holds the receiver value named below.
        profile[2] = 0x41;
        profile[3] = 0x42;
        unit.put("profile.0", profile);
        FunctionActivity screen = openFunction();

        // a flying wing refuses function 3
        spinner(screen, R.id.function_3).setSelection(3);
        waitFor(() -> screen.getString(R.string.aeroNotAllowedForFlyingWing).equals(dialogMessage()));
        assertEquals(0, spinner(screen, R.id.function_3).getSelectedItemPosition());
        // function 10 needs a pro unit
        spinner(screen, R.id.function_4).setSelection(10);
        waitFor(() -> screen.getString(R.string.onlyPro).equals(dialogMessage()));
        assertEquals(0, spinner(screen, R.id.function_4).getSelectedItemPosition());
        // a function already chosen in another slot
        spinner(screen, R.id.function_5).setSelection(2);
        waitFor(() -> screen.getString(R.string.functionColision).equals(dialogMessage()));
        assertEquals(0, spinner(screen, R.id.function_5).getSelectedItemPosition());
        // receiver 0x41 on a unit that is not pro: channel positions above 2 go back to none
        spinner(screen, R.id.function_1_chanel).setSelection(4);
        waitFor(() -> screen.getString(R.string.aeroAllowedPWMChannels).equals(dialogMessage()));
        assertEquals(0, spinner(screen, R.id.function_1_chanel).getSelectedItemPosition());
        // The reset to none is written to the unit as well, as 0 at profile position 15.
        waitFor(() -> unit.profile()[15] == 0);
    }

    @Test
    public void collisionKeepsTheScreenOpen() {
        FunctionActivity screen = openFunction();
        // Channel position 3 clashes with a channel in use, and the refusal is expected to name
        // channel 7.
        spinner(screen, R.id.function_1_chanel).setSelection(3);
        run(100);
        assertBackRefusedForChannel(screen, "7");

        // channel position 1 is position 4, the gain channel of the channels screen
        spinner(screen, R.id.function_1_chanel).setSelection(1);
        run(100);
        // checkColision() returns false and raises the clash dialog naming channel 5. After the
        // move to position 4 it returns true.
        assertFalse(screen.checkColision());
        assertEquals(String.format(screen.getString(R.string.channelColision), "5"), dialogMessage());
        spinner(screen, R.id.function_1_chanel).setSelection(4);
        run(100);
        assertTrue(screen.checkColision());
    }
}
