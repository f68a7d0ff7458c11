package net.fentalio.vsfa.v030v.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback;
import com.sylatia.datasync2.SyncTaskManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v003v.component.RecyclerViewItemDecorationHelper;
import net.fentalio.vsfa.v003v.component.TextViewEx;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v110v.vehicle.stock.StockProductEntity;

/**
 * Edits the order and membership of favorite products in memory; nothing is written to MS221 until
 * Save is pressed.
 */
public class ProductFavoriteActivity extends VSfaBaseActivity implements View.OnClickListener {
    private InnerAdapter innerAdapter;
    private List<StockProductEntity> allFavoriteProductList = new ArrayList<>();
    private TextViewEx txvAllData;

    /**
     * Confirming here finishes without saving, so drags and removals made on this screen are
     * discarded.
     */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.label_warning_infomation)
                .setMessage(R.string.info_route_exit_infomation)
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnRight) {
            // save() does all database writes and queues the upload before the screen closes.
            save();
            finish();
        } else if (id == R.id.btnAdd) {
            startActivity(new Intent(mContext, ProductFavoriteSettingsActivity.class));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_favorite_settings);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView)findViewById(R.id.txvTitle)).setText(R.string.title_product_favorite);
        LinearLayout llAllData = (LinearLayout) findViewById(R.id.llAllData);
        txvAllData = (TextViewEx)findViewById(R.id.txvAllData);
        TextViewEx txvTips = (TextViewEx)findViewById(R.id.txvTips);
        Button btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setText(R.string.label_save);
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));
        Button btnAdd = (Button) findViewById(R.id.btnAdd);
        btnAdd.setText(R.string.label_add);
        btnAdd.setOnClickListener(new OnNoRepeatClickListener(this));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.lvProductFavorite);
        recyclerView.addItemDecoration(RecyclerViewItemDecorationHelper.getGroupsSeparatorLine(mContext));
        // The adapter starts on the empty field list. Real data arrives in onResumeNow, so the
        // count below shows 0 until then.
        innerAdapter = new InnerAdapter(allFavoriteProductList);
        innerAdapter.setEmptyView(getLayoutInflater().inflate(R.layout.empty_view, (ViewGroup) recyclerView.getParent(), false));
        ItemDragAndSwipeCallback itemDragAndSwipeCallback = new ItemDragAndSwipeCallback(innerAdapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemDragAndSwipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        // 开启拖动
        innerAdapter.enableDragItem(itemTouchHelper);
        recyclerView.setAdapter(innerAdapter);

        int count = allFavoriteProductList.size();
        if(null != txvAllData) {
            txvAllData.setText(TextUtils.getString(R.string.z2116) + count);
        }
    }

    @Override
    protected void onResumeNow() {
        // This reload replaces the in-memory list on every resume, including the return from the
        // add screen, so removals and reorders not yet saved are not kept.
        allFavoriteProductList = new StockProductEntity.Dao(ProductFavoriteActivity.this).getAllFavoriteProductList();
        // save() and the delete handler both read allFavoriteProductList, so the adapter must work
        // on this same list object for drag order and removals to reach the database.
        innerAdapter.setNewData(allFavoriteProductList);
        innerAdapter.notifyDataSetChanged();

        int count = allFavoriteProductList.size();
        if(null != txvAllData) {
            txvAllData.setText(TextUtils.getString(R.string.z2116) + count);
        }
    }

    /**
     * Writes the on-screen list back to MS221 in three steps: delete favorites no longer shown,
     * renumber the rest by position, then upload every change under one group ID.
     */
    public void save(){
        ProductFavoriteEntity_MS221.Dao dao = new ProductFavoriteEntity_MS221.Dao(this);
        Map<String, ProductFavoriteEntity_MS221> allProductFavorites = dao.getAllProductFavoriteMap();
        //删除原有的
        Map<String, StockProductEntity> tmp = new HashMap<>();
        for (StockProductEntity item: allFavoriteProductList) {
            tmp.put(item.getSKU(), item);
        }

        Set<Map.Entry<String, ProductFavoriteEntity_MS221>> entries = allProductFavorites.entrySet();
        // This one group ID is shared by every delete and update below and is handed to the upload
        // service at the end.
        String createUploadGroupID= RandomUtils.getRrandomUUID();
        for (Map.Entry<String, ProductFavoriteEntity_MS221> item: entries) {
            String sku = item.getKey();
            StockProductEntity tmpItem = tmp.get(sku);
            if (null == tmpItem) {
                //从界面上取消了，直接删除
                // 并上传
                new ProductFavoriteEntity_MS221.Dao(mContext).deleteProduct(sku);
                SyncTaskManager.createUploadData(ProductFavoriteActivity.this, createUploadGroupID, "MS221_AccountOftenProduct", item.getValue().getTID());
            }
        }
        // Re-read after the deletions so the map only holds rows that still exist.
        allProductFavorites = dao.getAllProductFavoriteMap();
        for (int i = 0; i < allFavoriteProductList.size(); i++) {
            StockProductEntity item = allFavoriteProductList.get(i);
            ProductFavoriteEntity_MS221 productFavorite = allProductFavorites.get(item.getSKU());
            if(productFavorite==null){
                // A row shown on screen without a matching MS221 record is logged and left
                // unsaved.
                LogEx.w(getClass().getSimpleName(), "无法找到对应的MS221数据","allProductFavorites.size=",allProductFavorites.size(),"SKU=",item.getSKU());
            } else {
                // Order is the zero-based screen position as text, so the third row gets "2".
                // Every remaining row is rewritten and queued, even if its position did not
                // change.
                productFavorite.setOrder(String.valueOf(i));
                dao.save(productFavorite);
                SyncTaskManager.createUploadData(ProductFavoriteActivity.this, createUploadGroupID, "MS221_AccountOftenProduct", productFavorite.getTID());
            }
        }

        // Must run after all the writes and queue entries above so the group is complete.
        SyncService.startUploadDataService(this,"ProductFavorite",createUploadGroupID);
    }

    class InnerAdapter extends BaseItemDraggableAdapter<StockProductEntity, BaseViewHolder> {
        public InnerAdapter(List<StockProductEntity> data) {
            super(R.layout.favorite_product_item, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, final StockProductEntity item) {
            ((TextView) helper.getView(R.id.tv_product_name)).setText(item.getProductName());

            ((TextView) helper.getView(R.id.tv_small_unitprice)).setText(NumberUtils.getPrice(item.getStandardPrice()));
            ((TextView) helper.getView(R.id.tv_small_unit)).setText(mContext.getString(R.string.text_yuan_slash) + TextUtils.valueOfNoNull(item.getProductUnit()));

            TextView tvBigUnitPrice = helper.getView(R.id.tv_big_unitprice);
            TextView tvBigUnit = helper.getView(R.id.tv_big_unit);
            // Big-unit price and unit appear only when the product has a big unit ID. Otherwise
            // both are hidden, which also clears them on recycled rows.
            if (!TextUtils.isEmpty(item.getBigProductID())) {
                tvBigUnitPrice.setVisibility(View.VISIBLE);
                tvBigUnitPrice.setText(NumberUtils.getPrice(item.getBigStandardPrice()));
                tvBigUnit.setVisibility(View.VISIBLE);
                tvBigUnit.setText(mContext.getString(R.string.text_yuan_slash) + TextUtils.valueOfNoNull(item.getBigProductUnit()));
            } else {
                tvBigUnitPrice.setVisibility(View.GONE);
                tvBigUnit.setVisibility(View.GONE);
            }

            // The promotion needs both times non-blank, content present, and the current time
            // inside the range.
            boolean isShow = !TextUtils.isEmptyOrOnlyWhiteSpace(item.getPromotion_StartDateTime())
                    && !TextUtils.isEmptyOrOnlyWhiteSpace(item.getPromotion_EndDateTime())
                    && !TextUtils.isEmpty(item.getPromotion_Content())
                    && isContainTime(item);
            TextView tvItemPromotion = helper.getView(R.id.tv_item_promotion);
            // IsEnabled must be exactly the string "1".
            if (isShow && "1".equals(item.getPromotion_IsEnabled())) {
                tvItemPromotion.setVisibility(View.VISIBLE);
                tvItemPromotion.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MessageUtils.showOkMessageBox(mContext, TextUtils.isEmptyOrOnlyWhiteSpace(item.getProductName()) ? "" : item.getProductName(), !TextUtils.isEmptyOrOnlyWhiteSpace(item.getPromotion_Content()) ? item.getPromotion_Content() : "");
                    }
                });
            } else {
                tvItemPromotion.setVisibility(View.GONE);
            }
            // 删除按钮
            helper.getView(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageUtils.showQuestionMessageBox(ProductFavoriteActivity.this, R.string.Info_delele_product_favorite, net.fentalio.printer.R.string.info_cancle,null,net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                                                    @Override
                                                    public void onClickEx(DialogInterface dialog, int which) {
                                                        // Removes the product only from the in-memory list;
                                                        // the stored favorite is deleted when save() finds
                                                        // its SKU missing.
                                                        allFavoriteProductList.remove(item);
                                                        innerAdapter.notifyDataSetChanged();

                                                        int count = allFavoriteProductList.size();
                                                        if(null != txvAllData) {
                                                            txvAllData.setText(TextUtils.getString(R.string.z2116) + count);
                                                        }
                                                    }
                                                }
                    );
                }
            });
        }

        /**
         * True only if both times parse with this pattern and VSfaInnerClock places the current
         * time between them. A parse failure returns false, so the promotion stays hidden.
         */
        private boolean isContainTime(StockProductEntity item) {
            try {
                return VSfaInnerClock.isContainTime(
                        DateTimeUtils.parse("yyyy-MM-dd HH:mm:ss", item.getPromotion_StartDateTime()),
                        DateTimeUtils.parse("yyyy-MM-dd HH:mm:ss", item.getPromotion_EndDateTime()));
            } catch (ParseException e) {
            }
            return false;
        }
    }

}
