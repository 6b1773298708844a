/*
 * Labels values as metres offset by -128, so raw 128 reads "0 m" and raw 100 reads "-28 m"; the
 * offset applies equally to current, minimum and maximum.
 */
package com.lib.translate;

import com.customWidget.picker.ProgresExViewTranslateInterface;

public class StabiAltLowProgressExTranslate implements ProgresExViewTranslateInterface {
    @Override
    public String translateCurrent(int current) {
        return String.valueOf(current - 128) + " m";
    }

    @Override
    public String translateMin(int min) {
        return String.valueOf(min - 128) + " m";
    }

    @Override
    public String translateMax(int max) {
        return String.valueOf(max - 128) + " m";
    }
}
