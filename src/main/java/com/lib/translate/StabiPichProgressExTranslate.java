/*
 * Labels the stabi collective pitch as a percentage of its range, with a space before the sign,
 * so raw 50 reads "50 %"; current, minimum and maximum share the rule.
 */
package com.lib.translate;

import com.customWidget.picker.ProgresExViewTranslateInterface;

public class StabiPichProgressExTranslate implements ProgresExViewTranslateInterface {
    @Override
    public String translateCurrent(int current) {
        return String.valueOf(current) + " %";
    }

    @Override
    public String translateMin(int min) {
        return String.valueOf(min) + " %";
    }

    @Override
    public String translateMax(int max) {
        return String.valueOf(max) + " %";
    }
}
