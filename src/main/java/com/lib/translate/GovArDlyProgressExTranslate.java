/*
 * Shows raw values as seconds by adding the " s" suffix unchanged; the current value, minimum and
 * maximum all follow it, so 3 reads "3 s".
 */
package com.lib.translate;

import com.customWidget.picker.ProgresExViewTranslateInterface;

public class GovArDlyProgressExTranslate implements ProgresExViewTranslateInterface {

    @Override
    public String translateCurrent(int current) {
        return String.valueOf(current) + " s";
    }

    @Override
    public String translateMin(int min) {
        return String.valueOf(min) + " s";
    }

    @Override
    public String translateMax(int max) {
        return String.valueOf(max) + " s";
    }
}
