/*
 * A checked exception that carries a PayError. Its message is the error's message, and the public
 * constructors build the error from a code and text.
 */
package com.fendedex.model;

final class PayException extends Exception {
    PayError error;

    private PayException(PayError error) {
        this(error, null);
    }

    public PayException(int code, String msg) {
        this(new PayError(code, msg));
    }

    private PayException(PayError error, Exception cause) {
        super(error.message, cause);
        this.error = error;
    }

    public PayException(int code, String msg, Exception cause) {
        this(new PayError(code, msg), cause);
    }


}
