/*
 * Tree popup for ITreeNode2 items. The listener handed to BasePopupWindow4Tree reads each item's
 * children, display name and level straight from the item, with no instanceof checks or casts.
 */
package net.fentalio.vsfa.v003v.component;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

public class TreePopupWindow2<T extends ITreeNode2> extends BasePopupWindow4Tree<T> {
    @SafeVarargs
    public TreePopupWindow2(@NonNull Context context,T... values) {
        this(context,Arrays.asList(values));
    }

    public TreePopupWindow2(@NonNull Context context, @NonNull List<T> values) {
        super(context,values,new OnGetNodeInfoListener<T>() {
            @Nullable
            @Override
            public List<T> getNodeChilds(@NonNull T itemData) {
                // Returns whatever list the item holds, so a null child list passes through
                // unchanged.
                return itemData.getChilds();
            }

            @Override
            public CharSequence getNodeDisplayName(@NonNull T itemData) {
                return itemData.getNodeName();
            }

            @Override
            public int getNodeLevel(@NonNull T itemData) {
                return itemData.getNodeLevel();
            }
        });
    }
}
