/*
 * Labels raw values as percentages by appending "%" with no scaling, using one rule for the
 * current value and both range ends, so 40 reads "40%".
 */
package com.lib.translate;

import com.customWidget.picker.ProgresExViewTranslateInterface;

public class AeroSensorGainProgressExTranslate implements ProgresExViewTranslateInterface {
    @Override
    public String translateCurrent(int current) {
        return String.valueOf(current) + "%";
    }

    @Override
    public String translateMin(int min) {
        return String.valueOf(min) + "%";
    }

    @Override
    public String translateMax(int max) {
        return String.valueOf(max) + "%";
    }
}
