/*
 * Checks the three GeoLink screens against the unit's stored state. The altitude-limit screen
 * shows profile values through ProgresEx pickers and writes each plus click or checkbox toggle to
 * the profile. The info screen polls the GeoLink status and moves the shown heading only part of
 * the way toward a new reading. The module screen polls the serial and tilt sensors and starts a
 * calibration after confirmation. Replies of the wrong length are skipped while polling goes on,
 * and a status with no link or a profile with GPS off ends in an error dialog.
 */
package com.lanbelor.heli.general.geolink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.TextView;

import com.customWidget.picker.ProgresEx;
import com.lanbelor.R;
import com.lanbelor.UnitTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GeoLinkTest extends UnitTestCase {

    @Test
    public void altitudeLimitsShowTheProfileAndWriteChanges() {
        byte[] original = unit.profile();
        connect();
        GeoLinkAidALimActivity screen = open(GeoLinkAidALimActivity.class);
        assertTrue(((CheckBox) screen.findViewById(R.id.geolink_aid_alim)).isChecked());
        ProgresEx lowest = (ProgresEx) screen.findViewById(R.id.geolink_aid_altlim);
        // Each picker is read through its child labels: the current value, the left and right
        // bounds and the title.
        assertEquals("100 m", text(screen, R.id.geolink_aid_altlim, R.id.progres_current));
        assertEquals("0 m", text(screen, R.id.geolink_aid_altlim, R.id.progres_left));
        assertEquals("250 m", text(screen, R.id.geolink_aid_altlim, R.id.progres_right));
        assertEquals(screen.getString(R.string.geolink_aid_altlim), text(screen, R.id.geolink_aid_altlim, R.id.progres_title));
        assertEquals("50 %", text(screen, R.id.geolink_aid_colpit, R.id.progres_current));
        assertEquals("100 %", text(screen, R.id.geolink_aid_colpit, R.id.progres_right));
        // Opening the screen writes nothing back.
        assertArrayEquals(original, unit.profile());

        // The plus button raises the lowest altitude from 100 to 101, which is written at profile
        // position 42 and shown as 101 m.
        lowest.findViewById(R.id.progres_plus).performClick();
        waitFor(() -> unit.profile()[42] == 101);
        assertEquals("101 m", text(screen, R.id.geolink_aid_altlim, R.id.progres_current));
        // Unticking the limit box writes 0 at profile position 41.
        screen.findViewById(R.id.geolink_aid_alim).performClick();
        waitFor(() -> unit.profile()[41] == 0);
    }

    /**
     * Looks up the picker first and then the label inside it, because the pickers share the same
     * child ids.
     */
    private static String text(android.app.Activity screen, int picker, int id) {
        return ((TextView) screen.findViewById(picker).findViewById(id)).getText().toString();
    }

    @Test
    public void infoPollsTheStatus() {
        connect();
        GeoLinkInfoActivity screen = open(GeoLinkInfoActivity.class);
        // Waiting for the heading label to fill makes sure a status reply has been shown.
        waitFor(() -> !text(screen, R.id.geolink_info_head).isEmpty());
        assertEquals(screen.getString(R.string.geolink_link_confix), text(screen, R.id.geolink_info_link));
        assertEquals("1.2.3", text(screen, R.id.geolink_info_version));
        assertEquals("9", text(screen, R.id.geolink_info_sats));
        assertEquals("2.5 m", text(screen, R.id.geolink_info_prec));
        assertEquals("25.5 m", text(screen, R.id.geolink_info_altitude));
        assertEquals("105.0 °", text(screen, R.id.geolink_info_head));

        // a heading 5 degrees on moves a tenth of the way; a status with no link is an error
        byte[] status = unit.get("geolink.stat");
        // Changing only status bytes 22 and 23 moves the shown heading from 105.0 to 105.5.
        status[22] = 0x04;
        status[23] = 0x4c;
        unit.put("geolink.stat", status);
        waitFor(() -> "105.5 °".equals(text(screen, R.id.geolink_info_head)));
        // a status too short is skipped and polling goes on
        unit.put("geolink.stat", new byte[20]);
        // 1200 ms leaves room for several status polls, and the short reply changes nothing.
        run(1200);
        assertEquals("105.5 °", text(screen, R.id.geolink_info_head));
        status[0] = 0;
        unit.put("geolink.stat", status);
        waitFor(() -> screen.getString(R.string.geolink_link_error).equals(dialogMessage()));
        // After the error, the altitude label shows the not-available text.
        assertEquals(screen.getString(R.string.geolink_info_na), text(screen, R.id.geolink_info_altitude));
    }

    @Test
    public void gpsOffGivesItsError() {
        connect();
        byte[] profile = unit.profile();
        // Clearing profile position 40 before opening makes the info screen show its GPS-off
        // message.
        profile[40] = 0;
        unit.put("profile.0", profile);
        GeoLinkInfoActivity screen = open(GeoLinkInfoActivity.class);
        assertEquals(screen.getString(R.string.geolink_msg_en), dialogMessage());
    }

    @Test
    public void moduleShowsSerialAndTiltAndCalibrates() {
        connect();
        GeoLinkModActivity screen = open(GeoLinkModActivity.class);
        waitFor(() -> !text(screen, R.id.geolink_mod_incx).isEmpty());
        // The serial and both tilt angles come from the first replies, and the two tilts here are
        // equal and opposite.
        assertEquals("a-b-c-d-e", text(screen, R.id.geolink_mod_sn));
        assertEquals("36.7°", text(screen, R.id.geolink_mod_incx));
        assertEquals("-36.7°", text(screen, R.id.geolink_mod_incy));

        // a reply of the wrong length is skipped; then a reading 50 away moves 40 % of the way
        unit.put("geolink.sen", new byte[13]);
        run(1200);
        assertEquals("36.7°", text(screen, R.id.geolink_mod_incx));
        // Only bytes 7 to 10 of the 14-byte reading are set, and the x tilt moves from 36.7° to
        // 37.4°.
        byte[] sensors = new byte[14];
        sensors[7] = 0x04;
        sensors[8] = 0x4c;
        sensors[9] = (byte) 0xfb;
        sensors[10] = (byte) 0xe6;
        unit.put("geolink.sen", sensors);
        waitFor(() -> "37.4°".equals(text(screen, R.id.geolink_mod_incx)));

        // Calibration asks for confirmation first. Confirming disables the calibrate button and
        // sends the calibration request, which the unit records as geolink.calibrated 1.
        screen.onClickCalibration(null);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.geolink_msg_cal), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !screen.findViewById(R.id.geolink_mod_cal).isEnabled());
        waitFor(() -> unit.get("geolink.calibrated")[0] == 1);
    }
}
