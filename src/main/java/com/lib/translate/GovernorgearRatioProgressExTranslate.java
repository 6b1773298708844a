/*
 * Divides raw values by 20 as a double and prints them without a unit; double formatting keeps a
 * decimal, so raw 200 reads "10.0" and raw 173 reads "8.65".
 */
package com.lib.translate;

import com.customWidget.picker.ProgresExViewTranslateInterface;

public class GovernorgearRatioProgressExTranslate implements ProgresExViewTranslateInterface {

    @Override
    public String translateCurrent(int current) {
        return String.valueOf(current/20.0);
    }

    @Override
    public String translateMin(int min) {
        return String.valueOf(min/20.0);
    }

    @Override
    public String translateMax(int max) {
        return String.valueOf(max/20.0);
    }
}
