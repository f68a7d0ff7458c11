/*
 * Function interface taking one argument and returning a value, usable as a lambda target.
 */
package net.fentalio.framework;

@FunctionalInterface
public interface Callable1<ArgType, ReturnType> {
    ReturnType call(ArgType arg1);
}
