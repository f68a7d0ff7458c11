/*
 * Empty class with no fields or methods.
 */
package belveto;

public class Dispatcher
{
}
