/*
 * Centres raw values on 128 without a unit or a sign flip, so raw 138 reads "10" and raw 118 reads
 * "-10"; current and both range ends share this mapping.
 */
package com.lib.translate;

import com.customWidget.picker.ProgresExViewTranslateInterface;

public class ServoSubtrimProgressExTranslate implements ProgresExViewTranslateInterface {
    @Override
    public String translateCurrent(int current) {
        return String.valueOf(current-128);
    }

    @Override
    public String translateMin(int min) {
        return String.valueOf(min-128);
    }

    @Override
    public String translateMax(int max) {
        return String.valueOf(max-128);
    }
}
