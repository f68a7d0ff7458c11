/*
 * A filter dialog with four grids: days without a visit, customer marketing type, tags and
 * channels. Taps are recorded in mChoicedMap, keyed by SearchType, and the confirm button turns
 * that map into a CustomerListSearchOption passed to the caller's callback. Each InnerAdapter
 * reads the same map to decide which cells show as checked, so any change to the map needs a
 * refresh of the affected adapter. onCreate sets the layout, finds the grids, loads the option
 * lists and builds the adapters, then attaches them, in that order. Days and type allow one
 * choice, and tags and channels allow several, with an "all" tag that selects every tag.
 */
package net.fentalio.vsfa.v102v.customer;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.GridView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseDialog;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v002v.entity.ProductPinLeiOrFenLeiEntity;
import net.fentalio.vsfa.v003v.component.TreeNode;

/**
 * 客户列表筛选
 */
public class CustomerListSearchOptionDialog extends BaseDialog implements AdapterView.OnItemClickListener, View.OnClickListener
{

    /**
     * One grid per SearchType, each given this dialog as its item click listener in initView.
     */
    private GridView GridView_visit;
    private GridView gridview_type;
    private GridView GridView_mark;
    private GridView GridView_chanel;

    /*要查询的数据*/
    private List<KeyValueEntity> mVisitList;//多少天未拜访
    private List<KeyValueEntity> mTypeList;//客户营销类型
    private List<KeyValueEntity> mChannelList;//渠道
    private InnerAdapter mInnerAdapter_visit;
    private InnerAdapter mInnerAdapter_type;
    private InnerAdapter mInnerAdapter_mark;
    private InnerAdapter mInnerAdapter_channel;
    //保存已选中的Item
    private Map<SearchType, List<KeyValueEntity>> mChoicedMap;

    private Context mContext;
    private InterfaceForDialog mInterfaceForDialog;

    /**
     * The option lists are created empty here and filled only in initData, which runs from
     * onCreate.
     */
    public CustomerListSearchOptionDialog(Context context, InterfaceForDialog interfaceForDialog)
    {
        super(context);
        mChoicedMap = new HashMap<>();
        mVisitList = new ArrayList<>();
        mTypeList = new ArrayList<>();
        mChannelList = new ArrayList<>();
        mContext = context;
        mInterfaceForDialog = interfaceForDialog;
    }

    /**
     * Loads the four option sources and wraps each list in an adapter tagged with its SearchType.
     */
    private void initData()
    {
        //多少天未拜访
        mVisitList.add(new KeyValueEntity("7", "7天未拜访"));
        mVisitList.add(new KeyValueEntity("10", "10天未拜访"));
        mVisitList.add(new KeyValueEntity("30", "30天未拜访"));
        //客户营销类型
        CustomerEntity.CustomerDao CustomerDao = new CustomerEntity.CustomerDao(
                VSfaApplication.getInstance());
        // Each customer type map entry becomes one key/value item, in the map's own iteration
        // order.
        for (Map.Entry<String, String> entry : CustomerDao
                .getCustomerType().entrySet())
        {
            mTypeList.add(new KeyValueEntity(entry.getKey(), entry.getValue()));
        }
        //标签
        List<KeyValueEntity> arrayList = DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs(R.string.sql_get_key_values_by_args, new String[]{"01", "F12"}));
        // The "all" item goes first and "non" goes last. onItemClick and onClick treat these two
        // keys as special.
        arrayList.add(0, new KeyValueEntity("all", "全部"));
        arrayList.add(arrayList.size(), new KeyValueEntity("non", "无标签"));
        //渠道
        ProductPinLeiOrFenLeiEntity.Dao mProductFirstCategoryEntityDao = new ProductPinLeiOrFenLeiEntity.Dao(VSfaApplication.getInstance());
        List<TreeNode> root = mProductFirstCategoryEntityDao.getChannelList(null);
        for (int i = 0; i < root.size(); i++)
        {
            TreeNode treeNode = root.get(i);
            // Each channel node's ID and name become the key and value of one channel item.
            mChannelList.add(new KeyValueEntity(treeNode.getID(), treeNode.getName()));
        }
        mInnerAdapter_visit = new InnerAdapter(mContext, mVisitList);
        // The type tag tells onItemClick and convertView which entry of mChoicedMap belongs to
        // this grid.
        mInnerAdapter_visit.setType(SearchType.VISIT);

        mInnerAdapter_type = new InnerAdapter(mContext, mTypeList);
        mInnerAdapter_type.setType(SearchType.TYPE);

        mInnerAdapter_mark = new InnerAdapter(mContext, arrayList);
        mInnerAdapter_mark.setType(SearchType.MARK);

        mInnerAdapter_channel = new InnerAdapter(mContext, mChannelList);
        mInnerAdapter_channel.setType(SearchType.CHANNEL);
    }

    /**
     * Cancel closes the dialog without calling the callback. Reset and Sure both go to onClick.
     */
    private void initView()
    {
        GridView_visit = (GridView) findViewById(R.id.gridview_visit);
        GridView_visit.setOnItemClickListener(this);

        gridview_type = (GridView) findViewById(R.id.gridview_type);
        gridview_type.setOnItemClickListener(this);

        GridView_mark = (GridView) findViewById(R.id.gridview_mark);
        GridView_mark.setOnItemClickListener(this);

        GridView_chanel = (GridView) findViewById(R.id.gridview_channel);
        GridView_chanel.setOnItemClickListener(this);

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
        findViewById(R.id.btnReset).setOnClickListener(this);
        findViewById(R.id.btnSure).setOnClickListener(this);
    }

    /**
     * The adapters exist only after initData, so this must run after it.
     */
    private void initViewData()
    {
        GridView_visit.setAdapter(mInnerAdapter_visit);
        gridview_type.setAdapter(mInnerAdapter_type);
        GridView_mark.setAdapter(mInnerAdapter_mark);
        GridView_chanel.setAdapter(mInnerAdapter_channel);
    }

    /**
     * 重置
     */
    public void resetData()
    {
        mChoicedMap.clear();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The cast holds because all four grids are given InnerAdapter instances.
        InnerAdapter innerAdapter = (InnerAdapter) parent.getAdapter();
        List<KeyValueEntity> items = innerAdapter.getItems();
        if(items == null || items.isEmpty()){
            return;
        }

        SearchType type = innerAdapter.getType();

        KeyValueEntity keyValueEntity = items.get(position);
        // The list is created on first tap, so the branches below can always change it in place.
        List<KeyValueEntity> entities = mChoicedMap.get(type);

        if(entities == null){
            entities = new ArrayList<>();
            mChoicedMap.put(type, entities);
        }

        switch (type)
        {
            // Tapping the chosen day clears it, and tapping another day replaces it. For example,
            // "7" followed by "30" leaves only "30", and tapping "30" again leaves nothing.
            case VISIT://天数，单选
                if(entities.contains(keyValueEntity))
                {
                    entities.clear();
                }else
                {
                    entities.clear();
                    entities.add(keyValueEntity);
                }
                break;

            case TYPE://类型，单选
                if(entities.contains(keyValueEntity))
                {
                    entities.clear();
                }else
                {
                    entities.clear();
                    entities.add(keyValueEntity);
                }
                break;

            case MARK://标签，多选，含全部

                // Choosing "all" adds every tag item, including "all" and "non". Tapping "all"
                // again clears every tag.
                if(keyValueEntity.getKey().equals("all")){
                    //点击的是全部选项，又已选中，则取消全部的选中状态
                    if(entities.contains(keyValueEntity)){
                        entities.clear();
                    }else{
                        //如果是选中，则选中itemList中所有的
                        entities.clear();
                        entities.addAll(items);
                    }
                }else{
                    if(entities.contains(keyValueEntity)){
                        // Removing any single tag also drops "all", since the set is no longer
                        // complete. The break stops the loop right after the removal, before it
                        // can go on iterating a list it has just changed.
                        entities.remove(keyValueEntity);
                        //取消全部的选中状态
                        for (KeyValueEntity entity: entities)
                        {
                            if(entity.getKey().equals("all")){
                                entities.remove(entity);
                                break;
                            }
                        }
                    }else{
                        // Adding tags one by one never brings "all" back, even after every other
                        // tag has been chosen.
                        entities.add(keyValueEntity);
                    }
                }
                break;

            case CHANNEL://渠道，多选
                if(entities.contains(keyValueEntity))
                {
                    entities.remove(keyValueEntity);
                }else
                {
                    entities.add(keyValueEntity);
                }
                break;
        }
        // Only the tapped grid is redrawn, because each tap changes only its own type's entry.
        innerAdapter.refresh();
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.btnReset)
        {
            resetData();
            mInnerAdapter_visit.refresh();
            mInnerAdapter_type.refresh();
            mInnerAdapter_mark.refresh();
            mInnerAdapter_channel.refresh();

        } else if (v.getId() == R.id.btnSure)
        {
            // Empty strings mark "not chosen" for days and type in the result object.
            String visit = "";
            String type = "";
            List<String> mark = new ArrayList<>();
            List<String> channels = new ArrayList<>();
            //赋值
            Iterator<SearchType> iterator = mChoicedMap.keySet().iterator();
            while (iterator.hasNext()){
                SearchType next = iterator.next();
                List<KeyValueEntity> choiceItems = mChoicedMap.get(next);

                switch (next)
                {
                    case VISIT:
                        if(choiceItems != null && !choiceItems.isEmpty()){
                            visit = choiceItems.get(0).getKey();
                        }
                        break;
                    case TYPE:
                        if(choiceItems != null && !choiceItems.isEmpty()){
                            type = choiceItems.get(0).getKey();
                        }
                        break;
                    case MARK:
                        if(choiceItems != null && !choiceItems.isEmpty()){
                            for (KeyValueEntity choiceItem:choiceItems)
                            {
                                // "all" adds no key of its own, but the tags it selected are still
                                // listed. For example, choosing "all" with tags A and B gives
                                // ["A", "B", ""].
                                if(choiceItem.getKey().equals("all")){
                                    continue;
                                }else if(choiceItem.getKey().equals("non")){
                                    //将"非"转化为空，用于查询无标签
                                    mark.add("");
                                }else{
                                    mark.add(choiceItem.getKey());
                                }
                            }
                        }
                        break;
                    case CHANNEL:
                        if(choiceItems != null && !choiceItems.isEmpty()){
                            for (KeyValueEntity choiceItem:choiceItems)
                            {
                                channels.add(choiceItem.getKey());
                            }
                        }
                        break;
                }
            }

            // The search text is left null. Only the four filter fields are set.
            CustomerListSearchOption listSearchOption =new CustomerListSearchOption();
            listSearchOption.setNoVisitDay(visit);
            listSearchOption.setType(type);
            listSearchOption.setMarks(mark);
            listSearchOption.setChannels(channels);

            // The callback runs before the dialog closes, so it gets the option while the dialog
            // is still showing.
            mInterfaceForDialog.onSure(listSearchOption);
            dismiss();
        }
   }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_customer_dialog);
        initView();
        initData();
        initViewData();
    }

    /**
     * The keys of mChoicedMap, one for each grid.
     */
    public enum SearchType
    {

        VISIT, TYPE, MARK,CHANNEL

    }

    /**
     * Shows each option as a CheckedTextView built from the item layout. Its SearchType is set by
     * initData right after it is built.
     */
    private class InnerAdapter extends BaseAdapterEx3<KeyValueEntity>{

        private SearchType mType;

        public InnerAdapter(Context context, List<KeyValueEntity> entities)
        {
            super(context, R.layout.search_customer_dialog_item, entities);
        }

        private SearchType getType()
        {
            return mType;
        }

        private void setType(SearchType type)
        {
            mType = type;
        }

        /**
         * The checked state is worked out again from mChoicedMap each time a row is drawn. Without
         * a refresh, the cells would keep showing the old selections.
         */
        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull KeyValueEntity item)
        {
            List<KeyValueEntity> entities = mChoicedMap.get(mType);
            CheckedTextView textView = (CheckedTextView) holder.convertView;
            textView.setText(item.getValue());
            if(entities != null && entities.contains(item)){
                textView.setChecked(true);
            }else{
                textView.setChecked(false);
            }
        }
    }

    /**
     * Receives the built filter when the user confirms. It is not called on cancel or reset.
     */
    public static interface InterfaceForDialog{

        void onSure(CustomerListSearchOption searchOption);
    }

}
