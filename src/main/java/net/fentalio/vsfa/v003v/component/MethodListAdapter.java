/*
 * List adapter that shows each Method item by putting only its name into the row's
 * android.R.id.text1 view; the row layout comes from the resource id passed to the constructor.
 */
package net.fentalio.vsfa.v003v.component;

import android.content.Context;

import androidx.annotation.NonNull;

import java.lang.reflect.Method;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;

class MethodListAdapter extends BaseAdapterEx3<Method> {
    final WebViewTester tester;
    MethodListAdapter(final WebViewTester tester, Context context, int resource, List<Method> objects) {
        super(context, resource, objects);
        this.tester = tester;
    }

    @Override
    public void convertView(@NonNull ViewHolder viewHolder, @NonNull Method item) {
        viewHolder.getTextView(android.R.id.text1).setText(item.getName());
    }
}
