/*
 * Multiplies raw values by ten and labels them in microseconds, so raw 80 reads "800 μs"; current,
 * minimum and maximum all use this scaling and suffix.
 */
package com.lib.translate;

import com.customWidget.picker.ProgresExViewTranslateInterface;

public class GovernorThrRangeProgressExTranslate implements ProgresExViewTranslateInterface {

    @Override
    public String translateCurrent(int current) {
        return String.valueOf( (current * 10)) + " μs";
    }

    @Override
    public String translateMin(int min) {
        return String.valueOf((min * 10)) + " μs";
    }

    @Override
    public String translateMax(int max) {
        return String.valueOf((max * 10)) + " μs";
    }
}
