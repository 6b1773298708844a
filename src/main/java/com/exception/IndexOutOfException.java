/*
 * Thrown when a profile value falls outside the positions of the widget that shows it.
 */
package com.exception;

public class IndexOutOfException extends Exception {
    public IndexOutOfException(String message) {
        super(message);
    }
}
