/*
 * Sends each of the six overridden RecyclerView adapter-change callbacks into one abstract
 * onAnythingChanged. A subclass only has to react to "something changed".
 */
package net.fentalio.vsfa.v003v.component;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerViewAdapterDataOnAnythingChangedObserver extends RecyclerView.AdapterDataObserver {
    public RecyclerViewAdapterDataOnAnythingChangedObserver() {
    }

    @Override
    public void onChanged() {
        onAnythingChanged();
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount) {
        onAnythingChanged();
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
        onAnythingChanged();
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        onAnythingChanged();
    }

    @Override
    public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        onAnythingChanged();
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
        onAnythingChanged();
    }

    /**
     * Positions, counts and payloads are dropped, so the implementation has to read whatever state
     * it needs from the adapter itself.
     */
    public abstract void onAnythingChanged();
}
