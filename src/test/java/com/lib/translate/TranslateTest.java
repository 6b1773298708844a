/*
 * Checks the label text that each ProgresEx translate produces for one value, covering the
 * current, minimum and maximum labels. It runs on the plain JUnit runner, as no Android view is
 * involved.
 */
package com.lib.translate;

import static org.junit.Assert.assertEquals;

import com.customWidget.picker.ProgresExViewTranslateInterface;

import org.junit.Test;

public class TranslateTest {

    /**
     * Feeds the same value to all three methods, so every expected label comes from that one
     * value.
     */
    private static void check(ProgresExViewTranslateInterface translate, int value, String current, String min, String max) {
        assertEquals(current, translate.translateCurrent(value));
        assertEquals(min, translate.translateMin(value));
        assertEquals(max, translate.translateMax(value));
    }

    @Test
    public void labelsOfEveryTranslate() {
        check(new AeroSensorGainProgressExTranslate(), 40, "40%", "40%", "40%");
        check(new AilDiffProgressExTranslate(), 100, "-27 %", "-27 %", "-27 %");
        check(new AutorotationBailOutProgressExTranslate(), 5, "5 s", "5 s", "5 s");
        check(new GeoLinkALimMaxProgressExTranslate(), 120, "120 m", "120 m", "120 m");
        // For the lower altitude limit, value 0 shows a dash as current and -1 m as both bounds,
        // while value 1 shows 0 m.
        check(new GeoLinkALimMinProgressExTranslate(), 0, "-", "-1 m", "-1 m");
        check(new GeoLinkALimMinProgressExTranslate(), 1, "0 m", "0 m", "0 m");
        check(new GovArDlyProgressExTranslate(), 3, "3 s", "3 s", "3 s");
        check(new GovernorRamPupProgressExTranslate(), 300, "300 μs", "300 μs", "300 μs");
        // The RPM unit appears only on the current label, and the bounds are the bare number.
        check(new GovernorRpmMaxProgressExTranslate(), 50, "2000 RPM", "2000", "2000");
        check(new GovernorThrRangeProgressExTranslate(), 80, "800 μs", "800 μs", "800 μs");
        // Gear ratio value 173 shows as 8.65.
        check(new GovernorgearRatioProgressExTranslate(), 173, "8.65", "8.65", "8.65");
        // The same subtrim value 138 shows as -10 for channel 1 and 10 with the general subtrim
        // translate.
        check(new ServoSubtrimCH1ProgressExTranslate(), 138, "-10", "-10", "-10");
        check(new ServoSubtrimProgressExTranslate(), 138, "10", "10", "10");
        check(new StabiAltLowProgressExTranslate(), 100, "-28 m", "-28 m", "-28 m");
        check(new StabiSenzivityXProgressExTranslate(), 80, "100%", "100%", "100%");
        check(new StabiSenzivityYProgressExTranslate(), 50, "-50%", "-50%", "-50%");
        check(new TelemImotcProgressExTranslate(), 100, "150%", "150%", "150%");
        check(new StabiPichProgressExTranslate(), 50, "50 %", "50 %", "50 %");
    }
}
