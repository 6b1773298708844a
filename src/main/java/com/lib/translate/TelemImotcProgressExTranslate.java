/*
 * Adds 50 to raw values and shows them as percent, so raw 0 reads "50%" and raw 100 reads "150%";
 * the range ends receive the same offset.
 */
package com.lib.translate;

import com.customWidget.picker.ProgresExViewTranslateInterface;

public class TelemImotcProgressExTranslate implements ProgresExViewTranslateInterface {
    @Override
    public String translateCurrent(int current) {
        return String.valueOf(current + 50) + "%";
    }

    @Override
    public String translateMin(int min) {
        return String.valueOf(min + 50) + "%";
    }

    @Override
    public String translateMax(int max) {
        return String.valueOf(max + 50) + "%";
    }
}
