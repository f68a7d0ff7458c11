/*
 * Contract for a step that reports whether a new order can be added and then adds it.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

public interface IAddNewOrderStep {
    boolean addNewOrder_isEnabled();

    void addNewOrder();
}
