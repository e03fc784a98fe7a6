/*
 * Checked exception type, built either with no detail or with a message.
 */
package com.fendedex.model;

final class AdException extends Exception {

    private static final long serialVersionUID = 1L;

    public AdException() {
        super();
    }

    public AdException(String message) {
        super(message);
    }
}
