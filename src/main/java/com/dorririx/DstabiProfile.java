/*
 * The unit's profile: one byte per setting, byte 0 holding the length of the whole profile. The
 * table below gives each setting's position, range, default value and whether basic mode locks it.
 * A ProfileItem reads and changes its byte in this profile, so what is sent to the unit is always
 * what the profile holds.
 */
package com.dorririx;

import com.exception.IndexOutOfException;

import java.util.LinkedHashMap;
import java.util.Set;

public class DstabiProfile {
    private static final int PROFILE_LENGTH = 46;

    /** name -> {position, minimum, maximum, default, locked in basic mode (1) or not (0)} */
    private static final LinkedHashMap<String, int[]> ITEMS = new LinkedHashMap<String, int[]>();

    static {
        item("BANKS", 1, 0, 2, 0, 0);
        item("RECEIVER", 2, 0x41, 0x45, 0x41, 0);
        item("TYPE", 3, 0x41, 0x43, 0x41, 0);
        item("CHANNELS_THT", 4, 0, 7, 0, 0);
        item("CHANNELS_AIL", 5, 0, 7, 1, 0);
        item("CHANNELS_ELE", 6, 0, 7, 2, 0);
        item("CHANNELS_RUD", 7, 0, 7, 3, 0);
        item("CHANNELS_GAIN", 8, 0, 7, 4, 0);
        item("CHANNELS_PITH", 9, 0, 7, 5, 0);
        item("CHANNELS_BANK", 10, 0, 7, 7, 1);
        item("AERO_CHANNELS_RUD", 11, 0, 7, 3, 0);
        item("AERO_CHANNELS_GAIN", 12, 0, 7, 4, 1);
        item("AERO_CHANNELS_PITH", 13, 0, 7, 5, 1);
        for (int i = 1; i <= 6; i++) {
            item("AERO_FUNCTION_" + i, 12 + 2 * i, 0, 15, 0, 1);
            item("AERO_FUNCTION_" + i + "_CHANEL", 13 + 2 * i, 0, 5, 0, 1);
            item("FUNCTION_" + i, 24 + 2 * i, 0, 35, 0, 1);
            item("FUNCTION_" + i + "_CHANEL", 25 + 2 * i, 0, 4, 0, 1);
        }
        item("AERO_STICK_DB", 38, 0, 100, 10, 0);
        item("AERO_ALT_FUNCTION", 39, 0x41, 0x47, 0x41, 0);
        item("GPS_ENABLE", 40, 0, 1, 0, 0);
        item("GPS_ALT_EN", 41, 0, 1, 0, 1);
        item("GPS_ALT_LIM", 42, 0, 250, 100, 1);
        item("GPS_ALT_HIGH", 43, 0, 250, 150, 1);
        item("GPS_ALT_ACC", 44, 0, 100, 50, 1);
        item("STABI_COL", 45, 0, 100, 50, 1);
    }

    private static void item(String name, int position, int minimum, int maximum, int defaultValue, int basic) {
        ITEMS.put(name, new int[] {position, minimum, maximum, defaultValue, basic});
    }

    private final byte[] profile;

    public DstabiProfile(byte[] profile) {
        this.profile = profile;
    }

    public boolean isValid() {
        return profile != null && profile.length == PROFILE_LENGTH
                && ByteOperation.byteToUnsignedInt(profile[0]) == PROFILE_LENGTH;
    }

    /** Every item name, in profile order. */
    public static Set<String> getItemNames() {
        return ITEMS.keySet();
    }

    /** The item of that name, or null for a name the table does not hold. */
    public ProfileItem getProfileItemByName(String name) {
        int[] definition = ITEMS.get(name);
        return definition == null ? null : new ProfileItem(name, definition);
    }

    public class ProfileItem {
        private final String name;
        private final int[] definition;

        private ProfileItem(String name, int[] definition) {
            this.name = name;
            this.definition = definition;
        }

        public int getPosition() {
            return definition[0];
        }

        public int getMinimum() {
            return definition[1];
        }

        public int getMaximum() {
            return definition[2];
        }

        public int getDefaultValue() {
            return definition[3];
        }

        public boolean isDeactiveInBasicMode() {
            return definition[4] == 1;
        }

        public int getValueInteger() {
            return ByteOperation.byteToUnsignedInt(profile[getPosition()]);
        }

        /** The spinner position of the value (value less minimum), checked against count positions. */
        public Integer getValueForSpinner(int count) throws IndexOutOfException {
            int position = getValueInteger() - getMinimum();
            if (position < 0 || position >= count) {
                throw new IndexOutOfException(name + ": position " + position + " of " + count);
            }
            return position;
        }

        public boolean getValueForCheckBox() {
            return getValueInteger() != 0;
        }

        public void setValue(int value) {
            profile[getPosition()] = (byte) value;
        }

        public void setValueFromSpinner(int position) {
            setValue(position + getMinimum());
        }

        public void setValueFromCheckBox(boolean checked) {
            setValue(checked ? 1 : 0);
        }
    }
}
