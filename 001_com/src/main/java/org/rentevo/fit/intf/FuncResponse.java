package org.rentevo.fit.intf;

/**
 * What a function call answers: code 0 when the call got an answer, and the answer itself.
 */
public class FuncResponse<T> {

    private final int code;

    private final T entity;

    public FuncResponse(int code, T entity) {
        this.code = code;
        this.entity = entity;
    }

    public int getCode() {
        return code;
    }

    public T getEntity() {
        return entity;
    }
}
