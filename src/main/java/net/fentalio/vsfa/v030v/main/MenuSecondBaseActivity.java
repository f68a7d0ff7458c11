/*
 * Abstract activity that shows a titled grid of menu items and opens the activity a tapped item
 * names. During onCreate it takes the title from getTitleResId and the items from getMenuItems,
 * both supplied by subclasses, and binds the items through GridViewAdapter. A list of odd length
 * gets one blank MenuItem appended, so the count is even. onItemClick reads the item back from the
 * adapter and starts its ClassType with the item's Args plus its display name and push key.
 */
package net.fentalio.vsfa.v030v.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;

/**
 * 显示基于业务流程分组的菜单
 * Activity列表，显示GridView
 */
public abstract class MenuSecondBaseActivity extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Stays null when getMenuItems returns null or an empty list, because onCreate returns before
     * creating it.
     */
    protected GridViewAdapter mGridViewAdapter;
    @Override
    public void onClick(View v) {
        // Only the back button is handled; onCreate wraps this listener in
        // OnNoRepeatClickListener.
        int id = v.getId();
        if (id == R.id.btnLeft)
        {
            this.onBackPressed();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_second);
        ((TextView) findViewById(R.id.txvTitle)).setText(getTitleResId());
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));

        // When the list is null or empty, the grid is left with no adapter and no item click
        // listener.
        List<MenuItem> menuItemList = getMenuItems();
        if (menuItemList == null || menuItemList.size() == 0) {
            return;
        }
        // Pads the returned list itself, for example 5 items become 6, with a default MenuItem as
        // the extra cell.
        if (menuItemList.size() % 2 != 0) {
            menuItemList.add(new MenuItem());
        }
        GridView gridView = (GridView) (findViewById(R.id.gridView1));
        mGridViewAdapter = new GridViewAdapter(this, R.layout.grid_view_item, menuItemList);
        gridView.setAdapter(mGridViewAdapter);
        gridView.setOnItemClickListener(this);
    }
    protected abstract List<MenuItem> getMenuItems();
    protected abstract int getTitleResId();

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the item from the adapter, so the padding item can be returned here too.
        MenuItem menuItem = (MenuItem) (parent.getAdapter().getItem(position));
        // An item with a null ClassType, possibly the padding item, starts nothing.
        if (menuItem!=null && menuItem.ClassType !=null) {
            Intent intent = new Intent(getApplicationContext(), menuItem.ClassType);
            // Args are copied only when non-empty.
            if (menuItem.Args != null && menuItem.Args.size() > 0) {
                intent.putExtras(menuItem.Args);
            }
            // Added after Args, so these two keys replace any entries of the same name in Args.
            intent.putExtra(MenuItem.EXTRA_KEY_STR_MENU_NAME, menuItem.getDisplayName());
            intent.putExtra(MenuItem.EXTRA_KEY_STR_MENU_URL, menuItem.getMenuKey4Push());
            startActivity(intent);
        }
    }

    public static class GridViewAdapter extends BaseAdapterEx2<MenuItem> {

        public GridViewAdapter(Context context, int textViewResourceId, List<MenuItem> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent, MenuItem item) {
            ImageView imageView = ((ImageView)convertView.findViewById(R.id.imgModuleImage));
            TextView txvModuleName = ((TextView) convertView.findViewById(R.id.txvModuleName));
            TextView txvModuleInfo = ((TextView) convertView.findViewById(R.id.txvModuleInfo));
            // An item with no usable Name and NameResId -1 is drawn as a blank cell; the image and
            // both texts are cleared because a recycled convertView may still show a previous
            // item.
            if(!TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.Name) && item.NameResId == -1 ){
                imageView.setImageDrawable(null);
                txvModuleName.setText("");
                txvModuleInfo.setText("");
            } else {
                // ImageResId -1 falls back to the launcher icon, and the local image is set before
                // any URL is applied, so a recycled cell never keeps the old picture.
                imageView.setImageResource(item.ImageResId == -1 ? R.mipmap.ic_launcher : item.ImageResId);
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.ImageResUrl)){
                    SyncServiceDwonCustomerImage.setImage(mContext, imageView, item.ImageResUrl);
                }
                txvModuleName.setText(item.getDisplayName());
                txvModuleInfo.setText(item.Info);
            }
            return convertView;
        }
    }
}
