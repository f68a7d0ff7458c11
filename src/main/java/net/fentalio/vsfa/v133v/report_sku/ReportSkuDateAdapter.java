/*
 * Renders a three-level tree as an editor for per-product date reports: level 0 is a product
 * (SKU), level 1 is a stock status under it, and level 2 is a dated lot under that status.
 * Checkboxes on a product row add or remove status nodes, and adding one asks for a date that
 * becomes its first lot. Lot rows edit per-unit counts stored in each lot's TakeStockLotModel, and
 * status rows collect photos into a TakeStockStockStatusModel. Photos are taken through
 * PhotoPanelActivity started via mStarter, so the host must forward activity results to
 * convertView_1_PhotoList_onTakePhotoClick_onActivityResult. Every tree edit is followed by
 * refresh() so the list redraws from the changed nodes.
 */
package net.fentalio.vsfa.v133v.report_sku;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ProductImageHelper;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.CountPriceKeyboard;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelAdapter;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.stock.TakeStockLotModel;
import net.fentalio.vsfa.v110v.vehicle.stock.TakeStockStockStatusModel;

public class ReportSkuDateAdapter extends NLevelRecyclerTreeView.NLevelTreeNodeAdapter implements CompoundButton.OnCheckedChangeListener {
    /**
     * Launches the photo panel, so its result comes back to the host that owns this starter; it
     * also supplies the adapter's Context.
     */
    @NonNull
    private final AvoidOnActivityResultStarter mStarter;
    /**
     * Sent when opening the photo panel and checked again when a result arrives, so results from
     * other screens are ignored.
     */
    private static final int REQUEST_CODE = 240926;

    /**
     * Looks up product display info for SKU rows and the unit list for lot rows.
     */
    protected final ProductUnitEntity.Dao mUnitEntityDao = new ProductUnitEntity.Dao();
    /**
     * May be null; in that case confirming a product delete does nothing.
     */
    private final OnSkuDeleteListener mOnSkuDeleteListener;

    /**
     * The source list holds the level-0 product nodes; their children form the status and lot
     * levels.
     */
    public ReportSkuDateAdapter(AvoidOnActivityResultStarter starter, List<NLevelRecyclerTreeView.NLevelTreeNode> source, final OnSkuDeleteListener onSkuDeleteListener) {
        super(starter.getContext(), source);
        mStarter = starter;
        mOnSkuDeleteListener = onSkuDeleteListener;
    }

    /**
     * Shows a toast first, then a date-only picker. Despite its name, datePattern is the preset
     * value parsed with yyyy-MM-dd: callers pass "" for no preset, or a lot's current date when
     * editing it.
     */
    public static void showDatePicker(Context context, String datePattern, DateTimePicker2.OnDateTimePickedListener listener,@Nullable DialogInterface.OnCancelListener cancelListener){
        ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1580));
        new DateTimePicker2(context, listener)
            .setCalendarStringValue(datePattern)
            .setCalendarStringPattern("yyyy-MM-dd")
            .setPickerType(DateTimePicker2.DateTimePickerType.Date)
            .setCancelListener(cancelListener).show();
    }

    /**
     * Nothing is added until a date is picked; on cancel, cancelListener runs instead and the tree
     * is left as it was.
     */
    public void addNewStockStatus(NLevelRecyclerTreeView.NLevelTreeNode skuNode, String stockStatus, Runnable onSuccess,@Nullable DialogInterface.OnCancelListener cancelListener){
        showDatePicker(getContext(), "", (calendar, date)-> addNewStockStatus_DoItNow(skuNode, stockStatus, onSuccess, date), cancelListener);
    }

    /**
     * Builds the status node and one lot node named after the picked date, so a new status always
     * starts with exactly one lot.
     */
    private void addNewStockStatus_DoItNow(NLevelRecyclerTreeView.NLevelTreeNode skuNode, String stockStatus, Runnable onSuccess, String date){
        NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode = new NLevelRecyclerTreeView.NLevelTreeNode(stockStatus,  StockStatusEnum.getStockStatusDisplayName(stockStatus));
        stockStatusNode.setIsExpanded(true);
        stockStatusNode.setTag(new TakeStockStockStatusModel());
        // The status is attached before its lot, so the lot is created as a level-2 node under the
        // product.
        skuNode.addChild(stockStatusNode);

        //自动增加一个同名的批次
        NLevelRecyclerTreeView.NLevelTreeNode lotNode = new NLevelRecyclerTreeView.NLevelTreeNode(date, date);
        lotNode.setIsExpanded(true);
        lotNode.setTag(new TakeStockLotModel().setLot(date));
        stockStatusNode.addChild(lotNode);

        // Runs only after both nodes exist; callers pass refresh() here so the new rows appear.
        onSuccess.run();
    }

    /**
     * Dispatches on tree depth; any level other than 0, 1 or 2 throws, matching
     * getItemViewLayoutResourceId.
     */
    @Override
    public void convertView(final BaseAdapterEx3.ViewHolder holder, final NLevelRecyclerTreeView.NLevelTreeNode node, final int position) {
        switch (node.getLevel()) {
            case 0:
                convertView_0_SKU(holder, node);
                break;
            case 1:
                convertView_1_StockStatus(holder, node);
                break;
            case 2:
                convertView_2_Lot(holder, node);
                break;
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Binds a product row: its number, image, name, delete button and, in multi-status mode, one
     * checkbox per stock status.
     */
    private void convertView_0_SKU(final BaseAdapterEx3.ViewHolder holder,final NLevelRecyclerTreeView.NLevelTreeNode thisNode) {
        final String productID = TextUtils.valueOfNoNull(thisNode.getID());
        if (holder.getTextView(R.id.txvSN) != null) {
            // Numbers products from 1 by their position among siblings; for example, the third
            // product shows 3.
            holder.getTextView(R.id.txvSN).setText(TextUtils.valueOfNoNull(thisNode.getPositionOfCurrentLevel() + 1));
        }
        ProductImageHelper.showProductImage(productID, (ImageView) holder.getView(R.id.imageView));
        holder.getView(R.id.imageView).setOnClickListener(v -> ShowBigPicActivity.showImage(mContext, ProductImageHelper.getImageUrlByProductId(productID)));

        // getSKUInfo must return a non-null entity for this ID, since its name is read right away.
        final ProductUnitEntity mainUnitEntity = mUnitEntityDao.getSKUInfo(productID);
        holder.getTextView(R.id.txvProductName).setText(mainUnitEntity.getProductName());
        holder.getTextView(R.id.txvPriceInfo).setVisibility(View.GONE);
        // The delete click only confirms and reports the ID; the row is removed by whoever handles
        // OnSkuDeleteListener.
        holder.getView(R.id.ivDelete).setOnClickListener(v -> onDeleteClick(productID, mainUnitEntity.getProductName()));

        // Outside multi-status mode, the parent view holding cbNormal is hidden, so the whole
        // checkbox area disappears.
        if(CM01_LesseeCM.isEnableReportSkuDateMultiStockStatusMode()){
            // Each checkbox carries its product node so the shared onCheckedChanged can find which
            // product it belongs to. Listeners are removed before the boxes are set from the
            // children, because setChecked would otherwise fire onCheckedChanged and add or remove
            // status nodes while the row is only being redrawn.
            holder.getCheckBox(R.id.cbNormal).setTag(thisNode);
            holder.getCheckBox(R.id.cbBroken).setTag(thisNode);
            holder.getCheckBox(R.id.cbExpiring).setTag(thisNode);
            holder.getCheckBox(R.id.cbOverdue).setTag(thisNode);

            //先清空监听器
            holder.getCheckBox(R.id.cbNormal).setOnCheckedChangeListener(null);
            holder.getCheckBox(R.id.cbBroken).setOnCheckedChangeListener(null);
            holder.getCheckBox(R.id.cbExpiring).setOnCheckedChangeListener(null);
            holder.getCheckBox(R.id.cbOverdue).setOnCheckedChangeListener(null);

            //再初始化
            holder.getCheckBox(R.id.cbNormal).setChecked(false);
            holder.getCheckBox(R.id.cbBroken).setChecked(false);
            holder.getCheckBox(R.id.cbExpiring).setChecked(false);
            holder.getCheckBox(R.id.cbOverdue).setChecked(false);
            // A box is checked only when a child with its status code exists; codes outside 01 to
            // 04 leave every box unchecked.
            for (NLevelRecyclerTreeView.NLevelTreeNode child : thisNode.getChilds()) {
                switch (String.valueOf(child.getID())){
                    case "01":
                        holder.getCheckBox(R.id.cbNormal).setChecked(true);
                        break;
                    case "02":
                        holder.getCheckBox(R.id.cbBroken).setChecked(true);
                        break;
                    case "03":
                        holder.getCheckBox(R.id.cbExpiring).setChecked(true);
                        break;
                    case "04":
                        holder.getCheckBox(R.id.cbOverdue).setChecked(true);
                        break;
                }
            }

            //再初始化一次监听器
            holder.getCheckBox(R.id.cbNormal).setOnCheckedChangeListener(this);
            holder.getCheckBox(R.id.cbBroken).setOnCheckedChangeListener(this);
            holder.getCheckBox(R.id.cbExpiring).setOnCheckedChangeListener(this);
            holder.getCheckBox(R.id.cbOverdue).setOnCheckedChangeListener(this);
        }
        else{
            ((View)holder.getView(R.id.cbNormal).getParent()).setVisibility(View.GONE);
        }
    }

    /**
     * Binds the photo grid of a status row; the grid edits the status model's own photo list, so
     * additions and removals stay on the node.
     */
    private void convertView_1_PhotoList(BaseAdapterEx3.ViewHolder holder, NLevelRecyclerTreeView.NLevelTreeNode node){
        final String productID = TextUtils.valueOfNoNull(node.getParentNode().getID());
        final String stockStatus = String.valueOf(node.getID());
        // A status node without a model gets a new one, and it is stored back on the node so later
        // photo results find the same list.
        final TakeStockStockStatusModel stockStatusModel = ((TakeStockStockStatusModel)node.getTag()) == null ?
                new TakeStockStockStatusModel() : ((TakeStockStockStatusModel)node.getTag());
        node.setTag(stockStatusModel);//可能从null到非null要重新设置一下，反向则没有影响

        final List<PhotoPanelEntity> mTakedPhotoList = stockStatusModel.getPhotoList();

        // The trailing add button shows only while fewer photos exist than
        // VSfaConfig.getImageMaxTakeCount().
        final PhotoPanelAdapter adapter = new PhotoPanelAdapter(getContext(),
                mTakedPhotoList,
                mTakedPhotoList.size() < VSfaConfig.getImageMaxTakeCount());
        adapter.setImageSizeOfDp(60);
        GridView gridView = (GridView) holder.getView(R.id.gridView1);
        gridView.setNumColumns(5);
        gridView.setVisibility(View.VISIBLE);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new OnItemClickListenerEx<PhotoPanelEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id, final PhotoPanelEntity item) {
                // Clicks that arrive after the context is gone are ignored.
                if (getContext() == null) return;
                // An entry without an original path is the add button or an empty slot, and
                // tapping it starts the camera.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(item.getOriginalPath())) {
                    //当点中了最后的添加按钮，或者当点中了没有图片的空按钮时
                    convertView_1_PhotoList_onTakePhotoClick(productID + stockStatus, mTakedPhotoList);
                } else {
                    // A LinkedHashMap keeps insertion order, so the dialog's row index matches the
                    // order of these actions.
                    LinkedHashMap<String, Runnable1<PhotoPanelEntity>> finalMenuList = new LinkedHashMap<>();
                    finalMenuList.put("查看大图", o -> ShowBigPicActivity.showImage(getContext(), mTakedPhotoList, position, PhotoPanelEntity::getOriginalPath));
                    finalMenuList.put("删除", o -> {
                        // Removing the last photo below the limit shows the add button again
                        // before the grid redraws.
                        mTakedPhotoList.remove(item);
                        adapter.setIsNeedShowAddButton(mTakedPhotoList.size() < VSfaConfig.getImageMaxTakeCount());
                        adapter.refresh();
                    });
                    new AlertDialog.Builder(getContext())
                            .setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<>(finalMenuList.keySet())),
                                    new OnNoRepeatDialogClickListener() {
                                        @Override
                                        public void onClickEx(DialogInterface dialog, int which) {
                                            // Maps the tapped row index back to the action through
                                            // the key order; index 0 opens the full image and
                                            // index 1 deletes.
                                            finalMenuList.get(finalMenuList.keySet().toArray()[which]).run(item);
                                        }
                                    })
                            .show();
                }
            }
        });
    }
    /**
     * The ID is the product ID followed by the status code; the result handler splits it again by
     * prefix and suffix.
     */
    protected void convertView_1_PhotoList_onTakePhotoClick(String ID, List<PhotoPanelEntity> takedPhotoList) {
        PhotoPanelArgs args = new PhotoPanelArgs();
        args.ID = ID;
        args.MaxPhotoSize = VSfaConfig.getImageMaxSize();
        args.PhotoQuantity = VSfaConfig.getImageQuantity();
        // Allows only the remaining quota; for example, a limit of 9 with 3 photos taken lets the
        // panel take 6 more.
        args.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount() - takedPhotoList.size();
        args.StartMode = 1;
        args.PhotoList = null;
        // Photos are saved in the parent folder of the user's configured photo file path.
        args.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
        args.mIsNeedAddWaterMark = true;
        PhotoPanelActivity.openPhotoPanel(mStarter, REQUEST_CODE, args);
    }

    /**
     * 把拍照结果追加到ID（商品ID+库存状态）对应的库存状态节点
     */
    public void convertView_1_PhotoList_onTakePhotoClick_onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or empty results, other request codes and an empty tree are ignored before the
        // arguments are read.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode != REQUEST_CODE) return;
        if (getOriginaItems() == null) return;
        PhotoPanelArgs args = PhotoPanelActivity.getPhotoPanelArgs(data);
        List<PhotoPanelEntity> photoPanelEntityList = args.PhotoList;
        if (photoPanelEntityList == null || photoPanelEntityList.isEmpty()) return;

        String combineID = args.ID;

        // Finds the first product whose ID is a prefix of the combined ID, then its first status
        // whose ID is a suffix of it.
        loop: for (NLevelRecyclerTreeView.NLevelTreeNode skuNode : this.getOriginaItems()) {
            // Product IDs are compared as strings, so a null ID goes through
            // TextUtils.valueOfNoNull.
            if(!combineID.startsWith(TextUtils.valueOfNoNull(skuNode.getID()))) continue loop;

            for (NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode : skuNode.getChilds()) {
                // Status IDs go through String.valueOf, which is the same form used when the
                // combined ID was built.
                if(!combineID.endsWith(String.valueOf(stockStatusNode.getID()))) continue;

                TakeStockStockStatusModel model = (TakeStockStockStatusModel) stockStatusNode.getTag();
                if(model == null){
                    model = new TakeStockStockStatusModel();
                    stockStatusNode.setTag(model);//null=>普通节点的参数丢失，初始化
                }
                // Appends all returned photos to the photos already taken, then redraws once.
                model.getPhotoList().addAll(args.PhotoList);
                refresh();
                break loop;
            }
            // Only that first matching product is searched, whether or not one of its statuses
            // matched.
            break loop;
        }
    }

    /**
     * Binds a status row: an optional removable status label, a button that adds a lot, and the
     * photo grid.
     */
    private void convertView_1_StockStatus(final BaseAdapterEx3.ViewHolder holder, final NLevelRecyclerTreeView.NLevelTreeNode thisNode) {
        final String stockStatus = String.valueOf(thisNode.getID());

        // In multi-status mode, tapping the label confirms and then removes this status with all
        // its lots from the product.
        if(CM01_LesseeCM.isEnableReportSkuDateMultiStockStatusMode()) {
            StockStatusEnum.initTextView(holder.getTextView(R.id.tvType), stockStatus);
            holder.getTextView(R.id.tvType).setText(StockStatusEnum.getStockStatusDisplayName(stockStatus));
            holder.getView(R.id.tvType).setVisibility(View.VISIBLE);
            holder.getView(R.id.tvType).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                public void onClickEx(View v) {
                    MessageUtils.showDialogSafely(new AlertDialog.Builder(getContext())
                            .setCancelable(true)
                            .setTitle(TextUtils.getString(R.string.f1041))
                            .setMessage(StockStatusEnum.getStockStatusDisplayName(stockStatus))
                            .setNegativeButton(R.string.label_cancel, null)
                            .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    // Only the tree changes here; the product's checkbox picks up
                                    // the change when the row is redrawn after refresh().
                                    thisNode.getParentNode().removeChild(thisNode);
                                    refresh();
                                }
                            }).create());
                }
            });
        }
        else{
            holder.getView(R.id.tvType).setVisibility(View.GONE);
        }

        // 库存数量固定为空
        holder.getTextView(R.id.txvStockCount).setText(null);
        // Level-1 rows reuse the lot text view as an add-lot button.
        holder.getTextView(R.id.tvLot).setText(TextUtils.getString(R.string.z2154));
        holder.getTextView(R.id.tvLot).setVisibility(View.VISIBLE);
        holder.getTextView(R.id.tvLot).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                // Starts with no preset date; a date equal to an existing lot ID under this status
                // is rejected with a message and nothing is added.
                showDatePicker(getContext(), "", (calendar, date)->{
                    for (NLevelRecyclerTreeView.NLevelTreeNode node : thisNode.getChilds()) {
                        Object lotValueOfNode = node.getID();
                        if (date.equals(TextUtils.valueOfNoNull(lotValueOfNode))) {
                            MessageUtils.showOkMessageBox(mContext,
                                    TextUtils.getString(R.string.info_same_batch, date),
                                    TextUtils.getString(R.string.info_need_diff_batch));
                            return;
                        }
                    }

                    NLevelRecyclerTreeView.NLevelTreeNode lotNode = new NLevelRecyclerTreeView.NLevelTreeNode(date, date);
                    lotNode.setIsExpanded(true);
                    lotNode.setTag(new TakeStockLotModel().setLot(date));
                    // The new lot goes to index 0, so the latest added lot is listed first under
                    // the status.
                    thisNode.addChild(0, lotNode);
                    refresh();
                }, null);
            }
        });

        // Photo binding runs in both modes.
        convertView_1_PhotoList(holder, thisNode);
    }

    /**
     * Binds a lot row: its date, which can be edited, a delete button, and up to three unit count
     * editors.
     */
    private void convertView_2_Lot(final BaseAdapterEx3.ViewHolder holder, final NLevelRecyclerTreeView.NLevelTreeNode node) {
        // A lot sits two levels below its product, so the product ID comes from the grandparent.
        String productID = TextUtils.valueOfNoNull(node.getParentNode().getParentNode().getID());
        TakeStockLotModel model = ((TakeStockLotModel)node.getTag());
        final NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode = node.getParentNode();
        final String date = TextUtils.valueOfNoNull(node.getID());

        holder.getTextView(R.id.tvLot).setText(Html.fromHtml(String.format(TextUtils.getString(R.string.info_product_build_date),
                TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault(date, TextUtils.getString(R.string.info_click_add_or_edit_date)))));
        holder.getTextView(R.id.tvLot).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                // The picker opens on the date captured when the row was bound; the closures all
                // share the same model and node.
                showDatePicker(mContext, date, (calendar, newDate)-> {
                    //对和原始批次一样，则不弹窗，也不用任何操作，直接忽略
                    if(newDate.equals(model.getLot())) return;//注意要与model对比，而不是oldDate，因为批次可能被修改过
                    //提交操作前看一下，编辑后的新批次是否和现有的已有批次重复
                    for (NLevelRecyclerTreeView.NLevelTreeNode child : stockStatusNode.getChilds()) {
                        // A new date that matches any sibling lot, including one added since
                        // binding, is rejected.
                        if (newDate.equals(TextUtils.valueOfNoNull(child.getID()))) {
                            MessageUtils.showOkMessageBox(mContext,
                                    TextUtils.getString(R.string.info_same_batch, newDate),
                                    TextUtils.getString(R.string.info_need_diff_batch));
                            return;
                        }
                    }

                    // The node's ID is also its key in the parent's ID map, so the old key is
                    // removed and the new one added; otherwise lookups by ID would hit the old
                    // date.
                    stockStatusNode.getIdAndChildMap().remove(node.getID());
                    node.setID(newDate);
                    stockStatusNode.getIdAndChildMap().put(node.getID(), node);
                    model.setLot(newDate);

                    refresh();
                }, null);
            }
        });

        holder.getView(R.id.imgDelete).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                // A status must keep at least one lot, so deleting its only lot just shows a
                // toast.
                if(stockStatusNode.getChilds().size() == 1){
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1470));
                }
                else {
                    MessageUtils.showDialogSafely(new AlertDialog.Builder(getContext())
                            .setCancelable(true)
                            .setTitle(TextUtils.getString(R.string.f1041))
                            .setMessage(date)
                            .setNegativeButton(R.string.label_cancel, null)
                            .setPositiveButton(net.fentalio.printer.R.string.info_sure,
                                    new OnNoRepeatDialogClickListener() {
                                        @Override
                                        public void onClickEx(DialogInterface dialog, int which) {
                                            stockStatusNode.removeChild(node);
                                            refresh();
                                        }
                                    }).create());
                }
            }
        });

        // There are three fixed unit slots; units beyond the third get no editor.
        View[] subViews = new View[]{
            holder.getView(R.id.layoutProductUnit0),
            holder.getView(R.id.layoutProductUnit1),
            holder.getView(R.id.layoutProductUnit2),
        };
        List<ProductUnitEntity> unitEntityList = mUnitEntityDao.getUnitList(productID);
        int unitEntityListSize = unitEntityList.size();
        for(int i=0;i<subViews.length;i++){
            View subView = subViews[i];
            // Slot i is shown only when unit i exists and is an SKU unit; for example, with two
            // units where only the first is an SKU, slot 0 shows and slots 1 and 2 hide.
            if(unitEntityListSize>i && unitEntityList.get(i).isSku()){
                subView.setVisibility(View.VISIBLE);
                // Each slot's ViewHolder is created once and kept in the view's tag, so rebinding
                // reuses it.
                if(subView.getTag() == null) {
                    subView.setTag(new BaseAdapterEx3.ViewHolder(subView, null));
                }
                convertView_InitSubView(model, (BaseAdapterEx3.ViewHolder)subView.getTag(), unitEntityList.get(i));
            }
            else{
                subView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each unit's count is stored in the lot model under that unit's product ID.
     */
    private void convertView_InitSubView(TakeStockLotModel itemEntity, BaseAdapterEx3.ViewHolder holder, ProductUnitEntity subUnitEntity) {
        holder.getTextView(R.id.tvUnit).setText(subUnitEntity.getUnit());
        // Shows the stored count as an integer through NumberUtils.getInt.
        holder.getTextView(R.id.txvCount).setText(NumberUtils.getInt(itemEntity.getCount(subUnitEntity.getProductID())));
        holder.getTextView(R.id.txvCount).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
                // The keyboard opens on the displayed value and limits input to between 0 and
                // 1000000.
                new CountPriceKeyboard(mContext)
                        .setInputType(CountPriceKeyboard.INPUT_TYPE_0_COUNT)
                        .setInputNumber(((TextView) v).getText().toString())
                        .setMinNumber(0)
                        .setMaxNumber(1000000)
                        .setInputCompletedListener(inputString ->
                                convertView_InitSubView_onCountChanged(itemEntity, subUnitEntity, inputString, holder))
                        .showAsDropDown(v);
            }
        });

        // The minus and plus buttons start from the displayed count, not from the model.
        holder.getView(R.id.ivCounterMinus).setOnClickListener((v)->{
            int value = Utils.obj2int(holder.getTextView(R.id.txvCount));
            value--;
            // A count of 0 stays at 0, because the decremented value -1 is dropped before anything
            // is stored.
            if(value < 0) return;
            convertView_InitSubView_onCountChanged(itemEntity, subUnitEntity, String.valueOf(value), holder);
        });

        holder.getView(R.id.ivCounterPlus).setOnClickListener((v)->{
            // Plus has no upper check, unlike the keyboard's maximum.
            int value = Utils.obj2int(holder.getTextView(R.id.txvCount));
            value++;
            convertView_InitSubView_onCountChanged(itemEntity, subUnitEntity, String.valueOf(value), holder);
        });
    }

    /**
     * Stores the new count, then updates the text and redraws only if the store reports success.
     */
    private void convertView_InitSubView_onCountChanged(TakeStockLotModel itemEntity,
                                                        ProductUnitEntity unitEntity,
                                                        String newCount,
                                                        BaseAdapterEx3.ViewHolder holder){
        if(onCountChanged(itemEntity, unitEntity, newCount)){
            holder.getTextView(R.id.txvCount).setText(NumberUtils.getInt(newCount));
            refresh();
        }
    }

    /**
     * Selects the row layout by depth; any level other than 0, 1 or 2 throws, matching
     * convertView.
     */
    @Override
    protected int getItemViewLayoutResourceId(@NonNull NLevelRecyclerTreeView.NLevelTreeNode node) {
        switch (node.getLevel()) {
            case 0:
                return R.layout.take_stock_count_editor_dialog_list_item_0_sku;
            case 1:
                return R.layout.report_sku_date_count_editor_dialog_list_item_1_stock_status;
            case 2:
                return R.layout.take_stock_count_editor_dialog_list_item_2_lot;
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Shared by the four status checkboxes of every product row; the product comes from the tag
     * set when binding.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        final NLevelRecyclerTreeView.NLevelTreeNode thisNode = (NLevelRecyclerTreeView.NLevelTreeNode) buttonView.getTag();
        final String stockStatus;
        // Maps each checkbox to its status code: normal 01, broken 02, expiring 03, overdue 04.
        // Any other view throws.
        if (buttonView.getId() == R.id.cbNormal) {
            stockStatus = "01";
        } else if (buttonView.getId() == R.id.cbBroken) {
            stockStatus = "02";
        } else if (buttonView.getId() == R.id.cbExpiring) {
            stockStatus = "03";
        } else if (buttonView.getId() == R.id.cbOverdue) {
            stockStatus = "04";
        } else{
            throw new UnsupportedOperationException();
        }

        //检查库存状态是否已经存在
        NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode = null;
        // Looks for an existing child with this status code among the product's children.
        for (NLevelRecyclerTreeView.NLevelTreeNode node : thisNode.getChilds()) {
            if(stockStatus.equals(String.valueOf(node.getID()))) {
                stockStatusNode = node;
                break;
            }
        }
        if(isChecked){
            // Checking a status that already exists does nothing, so a product never gets
            // duplicate status nodes.
            if(stockStatusNode!=null) return;
            // Adding opens the date picker, and the node is created only when a date is picked.
            addNewStockStatus(thisNode, stockStatus, ()-> refresh(), new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    //如果点击确定，会执行具体的逻辑，但如果点击取消，则需要还原CheckBox的状态
                    buttonView.setOnCheckedChangeListener(null);
                    // The listener is removed while unchecking, because a call with isChecked
                    // false would run the removal branch.
                    buttonView.setChecked(false);
                    buttonView.setOnCheckedChangeListener(ReportSkuDateAdapter.this);
                }
            });
        }
        else{
            // Unchecking removes the status and all its lots right away, without asking for
            // confirmation.
            if(stockStatusNode==null) return;
            thisNode.removeChild(stockStatusNode);
            refresh();
        }
    }

    /**
     * Stores the count string under the unit's product ID and always returns true, so the caller
     * always updates the view.
     */
    private boolean onCountChanged(TakeStockLotModel itemEntity,
                                   ProductUnitEntity unitEntity,
                                   String newCount) {
        itemEntity.setCount(unitEntity.getProductID(), newCount);
        return true;
    }

    /**
     * Asks for confirmation with the product name, then only tells the listener; the adapter does
     * not change the tree itself.
     */
    private void onDeleteClick(final String skuId, String productName) {
        MessageUtils.showDialogSafely(new AlertDialog.Builder(getContext())
                                              .setCancelable(true)
                                              .setTitle(TextUtils.getString(R.string.f1041))
                                              .setMessage(productName)
                                              .setNegativeButton(R.string.label_cancel, null)
                                              .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                                                  @Override
                                                  public void onClickEx(DialogInterface dialog, int which) {
                                                      // Without a listener, confirming does nothing.
                                                      if (mOnSkuDeleteListener != null)
                                                          mOnSkuDeleteListener.onSkuDelete(skuId);
                                                  }
                                              }).create());
    }

    /**
     * Implemented by the host to remove the product with this ID from its data after the user
     * confirms.
     */
    public interface OnSkuDeleteListener {
        void onSkuDelete(String skuId);
    }
}
