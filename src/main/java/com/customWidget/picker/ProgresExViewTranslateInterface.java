/*
 * Turns the raw values of a ProgresEx picker into the labels it shows.
 */
package com.customWidget.picker;

public interface ProgresExViewTranslateInterface {
    String translateCurrent(int current);

    String translateMin(int min);

    String translateMax(int max);
}
