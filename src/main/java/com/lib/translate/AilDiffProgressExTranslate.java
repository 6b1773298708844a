/*
 * Labels raw values as percentages shifted down by 127, with a space before the sign: raw 127
 * reads "0 %" and raw 100 reads "-27 %"; the bounds shift the same way.
 */
package com.lib.translate;

import com.customWidget.picker.ProgresExViewTranslateInterface;

public class AilDiffProgressExTranslate implements ProgresExViewTranslateInterface {
    @Override
    public String translateCurrent(int current) {
        return String.valueOf(current - 127) + " %";
    }

    @Override
    public String translateMin(int min) {
        return String.valueOf(min - 127) + " %";
    }

    @Override
    public String translateMax(int max) {
        return String.valueOf(max - 127) + " %";
    }
}
