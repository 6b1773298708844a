/*
 * Checks the live diagnostic screen against the unit's "diagnostic" bytes and profile. It covers
 * shown values, bar progress, bold text outside a dead band, the grey bank text, and the error
 * once the unit stops. gyroText opens a fresh screen per case to check how the gyro text combines
 * the gyro input, flight mode and a stabi key on function 1.
 */
package com.lanbelor.aero.diagnostic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorririx.UnitProvider;
import com.lanbelor.MainActivity;
import com.lanbelor.R;
import com.lanbelor.UnitTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputChannelsActivityTest extends UnitTestCase {

    private static int style(InputChannelsActivity screen, int id) {
        Typeface typeface = ((TextView) screen.findViewById(id)).getTypeface();
        // A TextView with no typeface set counts as normal.
        return typeface == null ? Typeface.NORMAL : typeface.getStyle();
    }

    @Test
    public void showsLiveChannels() {
        MainActivity main = connect();
        main.openInputChannels(null);
        // Built from the intent the start screen sent, so the screen gets what a user's tap would
        // give it.
        InputChannelsActivity screen = opened(Robolectric.buildActivity(InputChannelsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get());
        // The first value shown marks the first answer on screen.
        waitFor(() -> "1".equals(text(screen, R.id.diagnostic_x)));
        assertEquals("50", text(screen, R.id.aileron_value_diagnostic));
        assertEquals(150, ((ProgressBar) screen.findViewById(R.id.aileron_progress_diagnostic)).getProgress());
        assertEquals(Typeface.BOLD, style(screen, R.id.aileron_value_diagnostic));
        assertEquals("50", text(screen, R.id.elevator_value_diagnostic));
        assertEquals("100 Head-Lock", text(screen, R.id.gyro_value_diagnostic));
        assertEquals(screen.getString(R.string.bank) + " 2", text(screen, R.id.bank_value_diagnostic));
        assertEquals(screen.getResources().getColor(R.color.grey),
                ((TextView) screen.findViewById(R.id.bank_value_diagnostic)).getCurrentTextColor());
        assertEquals("3", text(screen, R.id.diagnostic_z));

        // inside the dead band of 10 the value is no longer bold
        byte[] diagnostic = unit.get("diagnostic");
        diagnostic[1] = 5;
        // Replaces the unit's stored bytes, so the next poll reads the new input.
        unit.put("diagnostic", diagnostic);
        waitFor(() -> style(screen, R.id.aileron_value_diagnostic) == Typeface.NORMAL);

        // a unit that stops answering: one failed poll is retried, the next one gives the error
        try {
            unit.stop();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        waitFor(() -> screen.getString(R.string.connection_error).equals(dialogMessage()));
    }

    /** The gyro text for a flight mode, function 1 and the gyro and function key 1 inputs. */
    private String gyroText(int flightMode, int function1, int gyro, int key1) {
        // Each call rewrites the unit's profile and diagnostic before opening its own screen, so
        // each case sees only its own values.
        byte[] profile = unit.profile();
        profile[39] = (byte) flightMode;
        profile[14] = (byte) function1;
        unit.put("profile.0", profile);
        byte[] diagnostic = unit.get("diagnostic");
        // Written big-endian over two bytes: -50 becomes 0xFF 0xCE, and 388 becomes 0x01 0x84.
        diagnostic[8] = (byte) (gyro >> 8);
        diagnostic[9] = (byte) gyro;
        // Key input uses the same two-byte layout: -100 becomes 0xFF 0x9C.
        diagnostic[14] = (byte) (key1 >> 8);
        diagnostic[15] = (byte) key1;
        unit.put("diagnostic", diagnostic);
        InputChannelsActivity screen = open(InputChannelsActivity.class);
        waitFor(() -> "1".equals(text(screen, R.id.diagnostic_x)));
        // the screen's polling ends once its answers go nowhere
        UnitProvider.getInstance().setHandler(null);
        // With no handler, polling stops, so the text read next stays fixed.
        run(200);
        return text(screen, R.id.gyro_value_diagnostic);
    }

    @Test
    public void gyroTextRules() {
        connect();
        // With the same gyro input, the number stays 12 while the flight mode byte changes only
        // the suffix.
        assertEquals("12 Normal", gyroText(0x41, 0, -50, 0));
        assertEquals("12 Head-Lock+" + "rescue", gyroText(0x42, 0, -50, 0));
        assertEquals("12 Normal+stabi.", gyroText(0x46, 0, -50, 0));
        assertEquals("100 Head-Lock", gyroText(0x44, 0, 388, 0));
        // with a stabi key on function 1, its key input decides instead of the gyro
        assertEquals("100 Head-Lock+stabi.", gyroText(0x44, 15, 388, 0));
        assertEquals("12 Head-Lock", gyroText(0x44, 15, -50, -100));
    }
}
