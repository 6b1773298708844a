/*
 * Subtracts 100 from raw values before appending "%", so raw 100 reads "0%" and raw 50 reads
 * "-50%"; current, minimum and maximum all shift the same way.
 */
package com.lib.translate;

import com.customWidget.picker.ProgresExViewTranslateInterface;

public class StabiSenzivityYProgressExTranslate implements ProgresExViewTranslateInterface {
    @Override
    public String translateCurrent(int current) {
        return String.valueOf(current-100) + "%";
    }

    @Override
    public String translateMin(int min) {
        return String.valueOf(min-100) + "%";
    }

    @Override
    public String translateMax(int max) {
        return String.valueOf(max-100) + "%";
    }
}
