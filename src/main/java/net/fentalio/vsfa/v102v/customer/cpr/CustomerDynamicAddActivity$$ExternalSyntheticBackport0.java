/*
 * An empty final class that declares no fields, methods or constructors.
 */
package net.fentalio.vsfa.v102v.customer.cpr;

public final class CustomerDynamicAddActivity$$ExternalSyntheticBackport0 {
}
