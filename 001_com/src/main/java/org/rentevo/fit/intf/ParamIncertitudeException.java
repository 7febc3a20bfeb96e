package org.rentevo.fit.intf;

/**
 * A parameter that a call needs can not be resolved.
 */
public class ParamIncertitudeException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParamIncertitudeException(String message) {
        super(message);
    }
}
