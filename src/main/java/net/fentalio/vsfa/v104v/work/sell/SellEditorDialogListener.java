/*
 * Adds onOK, which receives the edited model on save, to the adapter callbacks.
 */
package net.fentalio.vsfa.v104v.work.sell;

public interface SellEditorDialogListener extends SellEditorAdapterListener {
    void onOK(SellEditorSkuStatusModel model);
}
