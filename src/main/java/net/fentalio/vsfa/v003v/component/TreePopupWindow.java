package net.fentalio.vsfa.v003v.component;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

/**
 * Shows tree items in the base tree popup. The listener reads children, display name and level
 * through ITreeNode's getChilds, getName and getLevel, or for ITreeNode2 items (TreeNodeEntity)
 * through getChilds, getNodeName and getNodeLevel.
 */
public class TreePopupWindow<T> extends BasePopupWindow4Tree<T> {
    @SafeVarargs
    public TreePopupWindow(@NonNull Context context,T... values) {
        // Arrays.asList keeps the varargs array as a fixed-size list, so the list cannot be added
        // to or removed from.
        this(context,Arrays.asList(values));
    }

    public TreePopupWindow(@NonNull Context context, @NonNull List<T> values) {
        super(context,values,new OnGetNodeInfoListener<T>() {
            @Nullable
            @Override
            @SuppressWarnings("unchecked")
            public List<T> getNodeChilds(@NonNull T itemData) {
                // May be null for a leaf, as the @Nullable contract allows.
                if (itemData instanceof ITreeNode2) return (List<T>) (List<?>) ((ITreeNode2<?>) itemData).getChilds();
                return (List<T>) (List<?>) ((ITreeNode) itemData).getChilds();
            }

            @Override
            public CharSequence getNodeDisplayName(@NonNull T itemData) {
                if (itemData instanceof ITreeNode2) return ((ITreeNode2<?>) itemData).getNodeName();
                return ((ITreeNode) itemData).getName();
            }

            @Override
            public int getNodeLevel(@NonNull T itemData) {
                if (itemData instanceof ITreeNode2) return ((ITreeNode2<?>) itemData).getNodeLevel();
                return ((ITreeNode) itemData).getLevel();
            }
        });
    }
}
