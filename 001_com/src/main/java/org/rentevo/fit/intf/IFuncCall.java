package org.rentevo.fit.intf;

/**
 * A function that test steps call by name.
 */
public interface IFuncCall<A, R> {

    FuncResponse<R> run(TContext ctx, ParameterTable table, A args) throws ParamIncertitudeException, DataInvalidException;
}
