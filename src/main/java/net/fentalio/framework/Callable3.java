/*
 * Function interface taking three arguments and returning a value, usable as a lambda.
 */
package net.fentalio.framework;

@FunctionalInterface
public interface Callable3<ArgType1, ArgType2, ArgType3, ReturnType> {
    ReturnType call(ArgType1 arg1, ArgType2 arg2, ArgType3 arg3);
}
