/*
 * Covers the helicopter function screen, opened directly after connecting rather than through
 * another screen. It checks the slots and labels loaded from the profile and the function reply,
 * and the write of a changed slot. It also checks that replies of the wrong length leave the
 * labels as they were while polling goes on. The rest covers refusals tied to the serial and the
 * receiver, and functions that lift the collision check.
 */
package com.lanbelor.heli.general.function;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;

import com.lanbelor.R;
import com.lanbelor.UnitTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HeliFunctionActivityTest extends UnitTestCase {

    private FunctionActivity openFunction() {
        connect();
        return open(FunctionActivity.class);
    }

    @Test
    public void showsFunctionsWithLiveValuesAndWritesAChange() {
        byte[] original = unit.profile();
        FunctionActivity screen = openFunction();
        waitFor(() -> !text(screen, R.id.function_3_progress_text).isEmpty());
        assertEquals(3, spinner(screen, R.id.function_1).getSelectedItemPosition());
        assertEquals(3, spinner(screen, R.id.function_2_chanel).getSelectedItemPosition());
        // Showing the screen leaves the profile unchanged.
        assertArrayEquals(original, unit.profile());
        // function values 15, 20, 30 as percent, ten times percent and seconds
        assertEquals("15 %", text(screen, R.id.function_1_progress_text));
        assertEquals("200 %", text(screen, R.id.function_2_progress_text));
        assertEquals("3.0 s", text(screen, R.id.function_3_progress_text));
        // Function 1's value 15 fills its bar to 150.
        assertEquals(150, ((ProgressBar) screen.findViewById(R.id.function_1_progress)).getProgress());

        // Choosing position 5 for function 4 writes 5 at profile position 32.
        spinner(screen, R.id.function_4).setSelection(5);
        waitFor(() -> unit.profile()[32] == 5);

        // replies of the wrong length are skipped and polling goes on
        unit.put("function", new byte[] {99});
        unit.put("diagnostic", new byte[14]);
        // 300 ms gives the polls time to receive the bad replies, and the label and bar must still
        // show the old value 15.
        run(300);
        assertEquals("15 %", text(screen, R.id.function_1_progress_text));
        assertEquals(150, ((ProgressBar) screen.findViewById(R.id.function_1_progress)).getProgress());
        // A valid six-byte reply afterwards is shown, which proves polling survived the bad ones.
        unit.put("function", new byte[] {40, 0, 0, 0, 0, 0});
        waitFor(() -> "40 %".equals(text(screen, R.id.function_1_progress_text)));
    }

    @Test
    public void pollingEndsOnStopAndStartsAgainOnResume() throws InterruptedException {
        connect();
        // Built with no launching intent, the same way the other cases here open the screen.
        ActivityController<FunctionActivity> screen = Robolectric.buildActivity(FunctionActivity.class).setup();
        assertPollingEndsOnStop(screen);
        unit.put("function", new byte[] {40, 0, 0, 0, 0, 0});
        waitFor(() -> "40 %".equals(text(screen.get(), R.id.function_1_progress_text)));
    }

    @Test
    public void serialVariantAndReceiverRules() {
        // The serial and the receiver value at profile position 2 are both set before the screen
        // opens, and they decide which functions and channels are refused.
        unit.put("serial", new byte[] {1, 2, 3, 4, 5, 0});
        byte[] profile = unit.profile();
        profile[2] = 65;
        unit.put("profile.0", profile);
        FunctionActivity screen = openFunction();

        // Positions 21, 26 and 35 are each refused with a different unit-type message, and after
        // the last refusal function 4 is back at position 0.
        spinner(screen, R.id.function_4).setSelection(21);
        waitFor(() -> screen.getString(R.string.onlyPro).equals(dialogMessage()));
        spinner(screen, R.id.function_4).setSelection(26);
        waitFor(() -> screen.getString(R.string.onlyPro2RS).equals(dialogMessage()));
        spinner(screen, R.id.function_4).setSelection(35);
        waitFor(() -> screen.getString(R.string.onlyGTGTR).equals(dialogMessage()));
        assertEquals(0, spinner(screen, R.id.function_4).getSelectedItemPosition());

        // receiver 65 on a unit that is not pro: function channels above position 1 go back to none
        spinner(screen, R.id.function_1_chanel).setSelection(2);
        waitFor(() -> screen.getString(R.string.allowedPWMChannels).equals(dialogMessage()));
        assertEquals(0, spinner(screen, R.id.function_1_chanel).getSelectedItemPosition());
    }

    @Test
    public void collisionExemptsFunctions27To32() {
        FunctionActivity screen = openFunction();
        // Function 2's channel position 2 clashes, and channel 7 is expected in the refusal.
        spinner(screen, R.id.function_2_chanel).setSelection(2);
        run(100);
        assertBackRefusedForChannel(screen, "7");

        // checkColision() returns true once functions 28 and 29 fill slots 1 and 2.
        spinner(screen, R.id.function_1).setSelection(28);
        run(100);
        spinner(screen, R.id.function_2).setSelection(29);
        run(100);
        assertTrue(screen.checkColision());
    }
}
