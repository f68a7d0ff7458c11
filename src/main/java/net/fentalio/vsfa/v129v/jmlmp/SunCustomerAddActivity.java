/*
 * A screen that lets the user mark customers from a nearby-customer list for the project that
 * SunProjectManager handles, and tracks the TIDs of customers marked while it is open. The list
 * starts from an intent extra and survives recreation through the saved-instance bundle under the
 * same key. When the list fragment attaches, the activity installs an adapter that colours the
 * marker for selected customers and greys the others. It also installs a click handler that
 * removes a selected customer or, after confirmation, adds an unselected one through
 * SunProjectManager, changing the local list only in their callbacks.
 */
package net.fentalio.vsfa.v129v.jmlmp;

import android.content.DialogInterface;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v031v.worktemplate.type04.WorkType04OffLineFragment;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListNearbyAdapter;

public class SunCustomerAddActivity extends VSfaBaseActivity {
    /**
     * One key serves both the incoming intent extra and the saved instance state.
     */
    public static final String INTENT_KEY_STR_LIST_SELECTED_LIST = "mNewSelectedCustomerTidList";
    private final ArrayList<String> mNewSelectedCustomerTidList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sun_customer_list);
        getView(R.id.btnLeft).setOnClickListener(view -> SunCustomerAddActivity.this.onBackPressed());
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2068));
        getView(R.id.btnRight).setVisibility(View.GONE);
        // Restored state comes before the intent extra, so changes made before recreation are not
        // replaced by the starting list.
        if (savedInstanceState != null) {
            final ArrayList<String> list = savedInstanceState.getStringArrayList(INTENT_KEY_STR_LIST_SELECTED_LIST);
            if (list != null) mNewSelectedCustomerTidList.addAll(list);
        } else {
            final ArrayList<String> stringArrayListExtra = getIntent().getStringArrayListExtra(INTENT_KEY_STR_LIST_SELECTED_LIST);
            if (stringArrayListExtra != null) mNewSelectedCustomerTidList.addAll(stringArrayListExtra);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(INTENT_KEY_STR_LIST_SELECTED_LIST, mNewSelectedCustomerTidList);
    }

    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        super.onAttachFragment(fragment);
        // Only a WorkType04OffLineFragment gets the custom adapter and click handler.
        if(fragment instanceof WorkType04OffLineFragment) {
            final ColorMatrix cm = new ColorMatrix();
            // A saturation of 0 makes a greyscale filter, and one filter object is shared by every
            // row.
            cm.setSaturation(0);
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
            final WorkType04OffLineFragment workFragment = (WorkType04OffLineFragment) fragment;
            workFragment.setWorkByAdapter(new CustomerListNearbyAdapter(SunCustomerAddActivity.this, null) {
                @Override
                public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull CustomerEntity entity) {
                    super.convertView(holder, entity);
                    // Both branches set the filter because row views are reused. Selected rows get
                    // a visible, uncoloured marker, while other rows keep the base adapter's
                    // visibility and only turn grey.
                    if(mNewSelectedCustomerTidList.contains(entity.getTID())) {
                        holder.getImageView(R.id.imgMarker).setVisibility(View.VISIBLE);
                        holder.getImageView(R.id.imgMarker).setColorFilter(null);
                    } else {
                        holder.getImageView(R.id.imgMarker).setColorFilter(filter);
                    }
                }
            });

            workFragment.setOnCustomerClickListener((BaseAdapterEx<?> adapter, CustomerEntity entity) -> {
                // Ignores clicks that arrive without an adapter or an entity.
                if(adapter == null || entity == null) return;
                if(mNewSelectedCustomerTidList.contains(entity.getTID())) {
                    // The TID leaves the local list only inside the callback given to
                    // onDeleteClick; refilter then redraws the rows and a toast names the
                    // customer.
                    SunProjectManager.onDeleteClick(SunCustomerAddActivity.this.mContext, entity, () -> {
                        mNewSelectedCustomerTidList.remove(entity.getTID());
                        adapter.refilter();
                        ToastEx.makeTextAndShowShort(String.format(TextUtils.getString(R.string.p1207), entity.getCustomerName()));
                    });
                } else {
                    onAddClick(adapter, entity);
                }
            });
        }
    }

    private void onAddClick(BaseAdapterEx<?> adapter, CustomerEntity entity) {
        // The add runs only after the user picks the confirm button, and the TID joins the local
        // list only in the callback given to addOnline.
        MessageUtils.showQuestionMessageBox(mContext, entity.getCustomerName(), "确认将其列入小太阳工程?", "取消", null, "确认", new OnNoRepeatDialogClickListener() {
            @Override
            protected void onClickEx(DialogInterface dialog, int which) {
                SunProjectManager.addOnline(mContext, entity.getTID(), ()-> {
                    mNewSelectedCustomerTidList.add(entity.getTID());
                    adapter.refilter();
                });
            }
        });
    }
}
