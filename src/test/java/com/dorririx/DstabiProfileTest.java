/*
 * Checks DstabiProfile against the profile bytes served by the unit that UnitTestCase starts. It
 * covers validity by length and first byte, lookup by name, spinner positions bounded by a count,
 * and a setter's value reaching the unit. It also checks serial-number variants and signed
 * two-byte reading.
 */
package com.dorririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.exception.IndexOutOfException;
import com.lanbelor.UnitTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DstabiProfileTest extends UnitTestCase {

    @Test
    public void profileRules() throws Exception {
        byte[] bytes = unit.profile();
        DstabiProfile profile = new DstabiProfile(bytes);
        assertTrue(profile.isValid());
        // A single missing byte is enough to make the profile invalid.
        assertFalse(new DstabiProfile(Arrays.copyOf(bytes, bytes.length - 1)).isValid());
        bytes[0] = 0;
        assertFalse(new DstabiProfile(bytes).isValid());
        // Unknown names give null rather than an exception.
        assertNull(profile.getProfileItemByName("NO_SUCH_ITEM"));

        DstabiProfile.ProfileItem receiver = profile.getProfileItemByName("RECEIVER");
        // Count 5 allows positions 0..4, so the served value maps to 3; with count 3, position 3
        // falls outside 0..2.
        assertEquals(3, receiver.getValueForSpinner(5).intValue());
        expectOutOfRange(receiver, 3);
        // A value below the item's minimum is rejected even with a count that held the earlier
        // value.
        receiver.setValue(receiver.getMinimum() - 1);
        expectOutOfRange(receiver, 5);
    }

    private static void expectOutOfRange(DstabiProfile.ProfileItem item, int count) {
        try {
            item.getValueForSpinner(count);
            fail("position outside 0.." + (count - 1) + " accepted");
        } catch (IndexOutOfException expected) {
        }
    }

    @Test
    public void setterChangesWhatIsSent() {
        // Needed because sending goes through the provider's live connection.
        connect();
        DstabiProfile profile = new DstabiProfile(unit.profile());
        DstabiProfile.ProfileItem item = profile.getProfileItemByName("AERO_CHANNELS_GAIN");
        item.setValueFromSpinner(6);
        assertEquals(6, item.getValueInteger());
        UnitProvider.getInstance().sendDataNoWaitForResponce(item);
        // Sending doesn't wait for an answer, so the test polls until the unit's stored byte at
        // the item's position becomes 6.
        waitFor(() -> unit.profile()[item.getPosition()] == 6);
    }

    @Test
    public void serialVariantsReadHexOfTheLastByte() {
        SerialNumber serial = new SerialNumber(new byte[] {1, 2, 3, 4, 5, (byte) 0xA0});
        assertTrue(serial.is2Version());
        assertFalse(serial.isProVersion());
        // The string is each byte as two lowercase hex digits, joined by dashes.
        assertEquals("01-02-03-04-05-a0", serial.getString());
        assertTrue(new SerialNumber(new byte[] {0, 0, 0, 0, 0, (byte) 0xB1}).isGTRVersion());
        // Worked number: 0xFF56 is 65366 unsigned; read as signed 16-bit it is 65366 - 65536 =
        // -170.
        assertEquals(-170, ByteOperation.twoByteToSigInt((byte) 0xFF, (byte) 0x56));
    }
}
