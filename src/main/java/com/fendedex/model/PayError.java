package com.fendedex.model;

/**
 * Result of a billing call: a code (0 is success) and a message.
 */
final class PayError {

    final int code;
    final String message;

    PayError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Any nonzero code counts as a failure, negative codes included.
     */
    boolean isFailure() {
        return code != 0;
    }

    @Override
    public String toString() {
        return "PayError [code=" + code + ", message=" + message + "]";
    }
}
