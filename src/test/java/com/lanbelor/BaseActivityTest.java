/*
 * Drives screens built on BaseActivity against the connected unit. It covers the foreground marker
 * on pickers and spinners, and bank switching from the title indicator and the options menu. It
 * also covers the profile-diff and credits dialogs, and the read progress dialog with its error
 * path. Each test connects through UnitTestCase.connect, then opens screens with open, which waits
 * until the screen has read the profile.
 */
package com.lanbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Dialog;
import android.os.Message;
import android.view.MenuItem;
import android.widget.Spinner;
import android.widget.TextView;

import com.customWidget.picker.ProgresEx;
import com.lanbelor.aero.general.ChannelsActivity;
import com.lanbelor.heli.general.geolink.GeoLinkAidALimActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest extends UnitTestCase {

    /**
     * Reads the text a picker shows for its current value.
     */
    private static String pickerValue(BaseActivity screen, int picker) {
        return ((TextView) screen.findViewById(picker).findViewById(R.id.progres_current)).getText().toString();
    }

    private static String banks(BaseActivity screen) {
        return ((TextView) screen.findViewById(R.id.title_banks)).getText().toString();
    }

    @Test
    public void defaultsMarkerFollowsTheValues() {
        connect();
        GeoLinkAidALimActivity screen = open(GeoLinkAidALimActivity.class);
        ProgresEx lowest = (ProgresEx) screen.findViewById(R.id.geolink_aid_altlim);
        assertNotNull(screen.findViewById(R.id.geolink_aid_alim).getForeground());
        assertNull(lowest.getForeground());
        // One step up and one step down set and clear the marker, so it follows the value, not the
        // click.
        lowest.findViewById(R.id.progres_plus).performClick();
        assertNotNull(lowest.getForeground());
        lowest.findViewById(R.id.progres_minus).performClick();
        assertNull(lowest.getForeground());

        ChannelsActivity channels = open(ChannelsActivity.class);
        // The same marker applies to spinners on another screen.
        assertNull(channels.findViewById(R.id.aile_select_id).getForeground());
        assertNotNull(channels.findViewById(R.id.pitch_select_id).getForeground());
    }

    @Test
    public void bankChangesFromTheIndicatorAndTheMenu() {
        connect();
        GeoLinkAidALimActivity screen = open(GeoLinkAidALimActivity.class);
        assertEquals("B0", banks(screen));

        screen.findViewById(R.id.title_banks).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the choice dialog is bank 1.
        shadowOf(choice).clickOnItem(1);
        waitFor(() -> "B1".equals(banks(screen)));
        // The unit's stored bank must change too, not just the label.
        assertEquals(1, unit.get("bank")[0]);
        // The picker reloads from the new bank's profile: 120 m in bank 1, and 80 m in bank 2
        // below.
        assertEquals("120 m", pickerValue(screen, R.id.geolink_aid_altlim));

        RoboMenu menu = new RoboMenu(RuntimeEnvironment.getApplication());
        screen.onCreateOptionsMenu(menu);
        // The bank submenu lists banks by index, so item 2 is bank 2.
        MenuItem bank2 = menu.findMenuItem(screen.getString(R.string.banks)).getSubMenu().getItem(2);
        assertTrue(screen.onOptionsItemSelected(bank2));
        waitFor(() -> "B2".equals(banks(screen)));
        assertEquals("80 m", pickerValue(screen, R.id.geolink_aid_altlim));

        // a screen that may not change banks offers none
        ChannelsActivity channels = open(ChannelsActivity.class);
        // Remembered so the check below can prove no new dialog appeared.
        Dialog latest = ShadowDialog.getLatestDialog();
        channels.findViewById(R.id.title_banks).performClick();
        assertEquals(latest, ShadowDialog.getLatestDialog());
    }

    @Test
    public void profileDiffAndCredits() {
        connect();
        ChannelsActivity screen = open(ChannelsActivity.class);
        RoboMenu menu = new RoboMenu(RuntimeEnvironment.getApplication());
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findMenuItem(screen.getString(R.string.profile_diff)));
        // Right after connecting, the screen matches the profile kept in ChangeInProfile, so there
        // is nothing to list.
        assertEquals(screen.getString(R.string.no_diff), dialogMessage());

        ((Spinner) screen.findViewById(R.id.gain_select_id)).setSelection(7);
        // Gives the screen time to send the new spinner value before the diff is taken.
        run(100);
        screen.onOptionsItemSelected(menu.findMenuItem(screen.getString(R.string.profile_diff)));
        // Each changed item is one line, "NAME: old → new", compared with the profile read at
        // connect.
        assertEquals("AERO_CHANNELS_GAIN: 4 → 7\n", dialogMessage());

        screen.onOptionsItemSelected(menu.findMenuItem(screen.getString(R.string.credits)));
        // The message is passed as the assertion text so a failure shows it.
        assertTrue(dialogMessage(), dialogMessage().endsWith(BuildConfig.VERSION_NAME));
    }

    @Test
    public void readDialogAndErrors() throws IOException {
        connect();
        ChannelsActivity screen = open(ChannelsActivity.class);
        Message bankChanged = Message.obtain();
        // The test treats what 150 as the bank-changed message that makes the screen read the
        // profile again.
        bankChanged.what = 150;

        // the read dialog shows while the profile is read again, and closes on the answer
        screen.handleMessage(bankChanged);
        Dialog read = ShadowDialog.getLatestDialog();
        assertTrue(read instanceof ProgressDialog && read.isShowing());
        waitFor(() -> !read.isShowing());

        // a request that fails closes it and shows the error
        unit.stop();
        screen.handleMessage(Message.obtain(bankChanged));
        // The same dialog instance is shown again for the second read.
        assertTrue(read.isShowing());
        waitFor(() -> screen.getString(R.string.connection_error).equals(dialogMessage()));
        assertFalse(read.isShowing());
    }
}
