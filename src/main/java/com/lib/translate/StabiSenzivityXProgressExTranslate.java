/*
 * Adds 20 to raw values and labels them as percent with no space, so raw 0 reads "20%" and raw 80
 * reads "100%"; the bounds use the same offset.
 */
package com.lib.translate;

import com.customWidget.picker.ProgresExViewTranslateInterface;

public class StabiSenzivityXProgressExTranslate implements ProgresExViewTranslateInterface {
    @Override
    public String translateCurrent(int current) {
        return String.valueOf(current + 20) + "%";
    }

    @Override
    public String translateMin(int min) {
        return String.valueOf(min + 20) + "%";
    }

    @Override
    public String translateMax(int max) {
        return String.valueOf(max + 20) + "%";
    }
}
