package org.rentevo.fit.intf;

/**
 * Data that a call needs is missing or malformed.
 */
public class DataInvalidException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataInvalidException(String message) {
        super(message);
    }
}
