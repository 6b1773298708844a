/*
 * Labels values as metres minus one, so raw 1 reads "0 m"; only the current value maps 0 to "-",
 * while the range ends always shift, so a minimum of 0 reads "-1 m".
 */
package com.lib.translate;

import com.customWidget.picker.ProgresExViewTranslateInterface;

public class GeoLinkALimMinProgressExTranslate implements ProgresExViewTranslateInterface {

    @Override
    public String translateCurrent(int current) {
        return (current == 0) ? "-" : String.valueOf(current - 1) + " m";
    }

    @Override
    public String translateMin(int min) {
        return String.valueOf(min - 1) + " m";
    }

    @Override
    public String translateMax(int max) {
        return String.valueOf(max - 1) + " m";
    }
}
