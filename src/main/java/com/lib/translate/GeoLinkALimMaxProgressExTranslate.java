/*
 * Labels raw values as metres by appending " m" without scaling; current, minimum and maximum
 * share the rule, so 120 displays as "120 m".
 */
package com.lib.translate;

import com.customWidget.picker.ProgresExViewTranslateInterface;

public class GeoLinkALimMaxProgressExTranslate implements ProgresExViewTranslateInterface {

    @Override
    public String translateCurrent(int current) {
        return String.valueOf(current) + " m";
    }

    @Override
    public String translateMin(int min) {
        return String.valueOf(min) + " m";
    }

    @Override
    public String translateMax(int max) {
        return String.valueOf(max) + " m";
    }
}
