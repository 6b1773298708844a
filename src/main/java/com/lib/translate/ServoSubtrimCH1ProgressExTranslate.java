/*
 * Centres raw values on 128 and flips the sign, with no unit: raw 138 reads "-10" and raw 118
 * reads "10", so a low raw minimum displays as a high number.
 */
package com.lib.translate;

import com.customWidget.picker.ProgresExViewTranslateInterface;

public class ServoSubtrimCH1ProgressExTranslate implements ProgresExViewTranslateInterface {
    @Override
    public String translateCurrent(int current) {
        return String.valueOf((current-128)*-1);
    }

    @Override
    public String translateMin(int min) {
        return String.valueOf((min-128)*-1);
    }

    @Override
    public String translateMax(int max) {
        return String.valueOf((max-128)*-1);
    }
}
