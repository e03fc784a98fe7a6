package com.fendedex.model;

/**
 * Thrown when stored data cannot be decoded.
 */
final class ArchiveException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Keeps the decoder's exception as the cause.
     */
    ArchiveException(Throwable cause) {
        super(cause);
    }
}
