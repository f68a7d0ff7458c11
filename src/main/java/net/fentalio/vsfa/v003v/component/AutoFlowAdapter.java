/*
 * An abstract item source for a flow layout. It holds the given list, or a copy of an array,
 * reports its size (0 for a null list), and leaves creating each item's view to subclasses.
 */
package net.fentalio.vsfa.v003v.component;

import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AutoFlowAdapter<T> {
    private List<T> mList;

    public AutoFlowAdapter(List<T> list){
        mList = list;
    }

    public AutoFlowAdapter(T[] array){
        mList = new ArrayList<T>(Arrays.asList(array));
    }

    public int getCount(){
        return mList == null ? 0 : mList.size();
    }
    public T getItem(int i){
        return mList.get(i);
    }


    public abstract View getView(int index);

}
