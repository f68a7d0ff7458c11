/*
 * Function interface taking two arguments and returning a value, usable as a lambda.
 */
package net.fentalio.framework;

@FunctionalInterface
public interface Callable2<ArgType1, ArgType2, ReturnType> {
    ReturnType call(ArgType1 arg1, ArgType2 arg2);
}
