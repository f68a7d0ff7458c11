/*
 * Factory methods that build RecyclerListView.ListViewDivider decorations from app resources. Each
 * one uses the no-argument constructor and then sets a drawable and a pixel height. Without both
 * setters the divider would draw nothing.
 */
package net.fentalio.vsfa.v003v.component;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.vsfa.R;

public class RecyclerViewItemDecorationHelper {
    /**
     * RecyclerListView already adds its own default divider. If this one is added with
     * addItemDecoration, the offsets of both decorations add together.
     */
    public static RecyclerView.ItemDecoration getGroupsSeparatorLine(Context context) {
        RecyclerListView.ListViewDivider divider = new RecyclerListView.ListViewDivider();
        divider.setDivider(ResourceUtils.getDrawable(R.drawable.groups_separator_line));
        divider.setDividerHeight(context.getResources().getDimensionPixelSize(R.dimen.groups_separator_line_height));
        return divider;
    }

    public static RecyclerView.ItemDecoration getItemsSeparatorLine(Context context) {
        RecyclerListView.ListViewDivider divider = new RecyclerListView.ListViewDivider();
        // The drawable is loaded from a color resource id rather than a drawable resource.
        divider.setDivider(ResourceUtils.getDrawable(R.color.items_separator_line_color));
        divider.setDividerHeight(context.getResources().getDimensionPixelSize(R.dimen.items_separator_line_height));
        return divider;
    }
}
