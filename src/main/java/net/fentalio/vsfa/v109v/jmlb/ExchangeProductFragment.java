/*
 * Lets the logged-in person choose gifts to buy with their coin balance, attach photos, and pass
 * the application to a confirmation screen. Each quantity edit in the gift list calls
 * calculateUpdateUI, which recomputes the chosen count, the total price and the remaining balance,
 * and stores them in fields that onCommitDate later checks. Photos live in gridViewlistPic, whose
 * last entry is an empty placeholder that opens the camera panel. changeAdapterData, the camera
 * result and deletions keep that placeholder last until the photo count reaches the configured
 * maximum. onCommitDate validates the form and builds one header, one row per photo and one detail
 * row per chosen gift, all linked by a shared generated TID, then starts ConfirmPayActivity with
 * them as JSON extras.
 */
package net.fentalio.vsfa.v109v.jmlb;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.CheckUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.EditTextEx;
import net.fentalio.framework.widget.NoScrollListView;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.TextViewEx;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v030v.main.MS02_Person_Entity;
import net.fentalio.vsfa.v109v.jmlb.adapter.ApplyforExchangeAdapter;
import net.fentalio.vsfa.v109v.jmlb.adapter.ExchangeProductAdapter;
import net.fentalio.vsfa.v109v.jmlb.entity.JMLCoinBalanceModel;
import net.fentalio.vsfa.v109v.jmlb.table.ApplyGiftEntity;
import net.fentalio.vsfa.v109v.jmlb.table.MS203_CoinApplyEntity;
import net.fentalio.vsfa.v109v.jmlb.table.TS81_CoinApplyPicsEntity;
import net.fentalio.vsfa.v109v.jmlb.table.TS82_CoinApplyDetailEntity;

/**
 * 物品兑换Fragment
 */
public class ExchangeProductFragment extends VSfaBaseFragment implements AdapterView.OnItemClickListener {

    private ExchangeProductAdapter listViewAdapter;
    /**
     * Request code for the confirmation screen; onActivityResult handles it even when the result
     * is not OK.
     */
    private static final int GIFTCONFIRM = 5000;
    /**
     * Request code for the photo panel; its results are ignored unless they are OK.
     */
    private static final int TAKEPIC = 1002;
    private EditTextEx edtTelephone;
    private EditTextEx edtExchangeDeclare;
    private TextViewEx tvExchangeAmount;//兑换金额
    private TextViewEx tvFactorage;//手续费
    private EditTextEx edtAddress;
    private TextViewEx tvSurplus;
    /**
     * Sum of the positive quantities, rebuilt by calculateUpdateUI; onCommitDate refuses to submit
     * while it is zero.
     */
    private int applyGiftCount = 0;
    /**
     * Formatted once in onCreateView and charged once per application, however many gifts are
     * chosen.
     */
    private String Poundage;//兑换手续费
    /**
     * Sum of price times quantity over all gift rows, rebuilt by calculateUpdateUI and reused
     * unchanged by onCommitDate, so it reflects the last list change.
     */
    private double priceCount;
    private List<ApplyGiftEntity> mGiftEntityList;
    private ApplyforExchangeAdapter mAdapter;
    /**
     * Taken photos in display order, followed by at most one placeholder with an empty URL; the
     * placeholder is dropped once the photo count equals the configured maximum.
     */
    private List<TS81_CoinApplyPicsEntity> gridViewlistPic;

    /**
     * Saved by onCreateContextMenu and used when a selected menu item carries no info of its own.
     */
    private AdapterView.AdapterContextMenuInfo selectedMenuInfo = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_exchange_product, container, false);
        edtTelephone = (EditTextEx) rootView.findViewById(R.id.jmlcoin_apply_exchangeProduct_telephone);
        edtAddress = (EditTextEx) rootView.findViewById(R.id.jmlcoin_apply_exchangeProduct_address);
        edtExchangeDeclare = (EditTextEx) rootView.findViewById(R.id.jmlcoin_apply_exchangeCash_exchangeDeclare);
        tvExchangeAmount = (TextViewEx) rootView.findViewById(R.id.jmlcoin_apply_exchangeProduct_exchangeAmount);
        tvFactorage = (TextViewEx) rootView.findViewById(R.id.jmlcoin_apply_exchangeProduct_factorage);
        tvSurplus = (TextViewEx) rootView.findViewById(R.id.jmlcoin_apply_exchangeProduct_surplus);
        TextViewEx tvAccountBalance = (TextViewEx) rootView.findViewById(R.id.jmlcoin_apply_exchangeProduct_account_balance);

        // The remaining balance starts equal to the available balance because no gifts are chosen
        // yet.
        tvAccountBalance.setText(JMLCoinBalanceModel.getInstance().getCoinInfo().getAvailableBalance());
        tvSurplus.setText(JMLCoinBalanceModel.getInstance().getCoinInfo().getAvailableBalance());

        MS02_Person_Entity personEntity = new MS02_Person_Entity.Dao(getActivity()).getPersonEntity(VSfaApplication.getInstance().getLoginEntity().getPersonID());
        if (personEntity != null) {
            // Prefills the telephone from the stored person record; with no record the field keeps
            // its layout default.
            edtTelephone.setText(personEntity.getPhone() == null ? "" : personEntity.getPhone());
        }

        // Reads tenant setting C421 as a number, defaulting to 0; it is counted alongside the gift
        // total in both the balance preview and the submit check.
        Poundage = NumberUtils.getPrice(Utils.obj2double(CM01_LesseeCM.getValue("C421"), 0));

        //初始化照片GridView数据
        GridView gridView = (GridView) rootView.findViewById(R.id.gridView1);
        gridViewlistPic = new ArrayList<>();
        // The list is empty here, so this always adds the single placeholder that the grid shows
        // as its add-photo cell.
        changeAdapterData();
        mAdapter = new ApplyforExchangeAdapter(getActivity(), R.layout.item_view_only_image, gridViewlistPic);
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(this);
        // Long clicks are turned off on the grid; onItemClick opens the context menu for tiles
        // that already hold a photo.
        gridView.setLongClickable(false);
        gridView.setOnLongClickListener(null);
        registerForContextMenu(gridView);

        NoScrollListView listView = (NoScrollListView) rootView.findViewById(R.id.jmlcoin_apply_exchangeProduct_listview);
        mGiftEntityList = new ArrayList<>();
        listViewAdapter = new ExchangeProductAdapter(getActivity(), mGiftEntityList);
        // Every quantity change reruns the totals, so the amount, fee and remaining-balance labels
        // follow the edits.
        listViewAdapter.setOnDataChangeListener(new ExchangeProductAdapter.OnDataChangeListener() {
            @Override
            public void onDataChange() {
                calculateUpdateUI();
            }
        });
        listView.setAdapter(listViewAdapter);
        // Loads gifts with the same code "02" that onCommitDate writes as the application type; a
        // null result leaves the list empty.
        List<ApplyGiftEntity> giftEntityList = new ApplyGiftEntity.DAO(getActivity()).getList(R.string.sql_get_apply_gifts, "02");
        if (giftEntityList != null) {
            mGiftEntityList.addAll(giftEntityList);
            listViewAdapter.notifyDataSetChanged();
        }
        // Created here so that it exists before onResume registers it.
        mSyncDownBroadCast = new SyncDownImageCast();
        return rootView;
    }

    /**
     * Appends a placeholder when the list is empty, or when the last row holds a photo and the
     * list is still below the maximum. With a maximum of 5, three photos give size 3, so a
     * placeholder is added; five photos give size 5, so none is added. If the last row is already
     * a placeholder, nothing is added, which keeps duplicates out.
     */
    private void changeAdapterData() {
        if (gridViewlistPic.size() == 0 || (!TextUtils.isEmpty(gridViewlistPic.get(gridViewlistPic.size() - 1).getApplyPicURL()) && gridViewlistPic.size() < VSfaConfig.getImageMaxTakeCount())) {
            gridViewlistPic.add(gridViewlistPic.size(), new TS81_CoinApplyPicsEntity());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TS81_CoinApplyPicsEntity picsEntity = (TS81_CoinApplyPicsEntity) parent.getAdapter().getItem(position);
        // An empty or literal "null" URL marks the placeholder, which opens the photo panel; a
        // tile with a photo opens the delete/view context menu instead.
        if (TextUtils.isEmpty(picsEntity.getApplyPicURL()) || "null".equals(picsEntity.getApplyPicURL())) {
            PhotoPanelArgs args = new PhotoPanelArgs();
            args.MaxPhotoSize = VSfaConfig.getImageMaxSize();
            args.PhotoQuantity = VSfaConfig.getImageQuantity();
            // With a maximum of 5 and two photos plus the placeholder, 5 - 3 + 1 = 3 more photos
            // may be taken.
            args.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount() - gridViewlistPic.size() + 1;//列表末尾有一个空的占位项
            args.StartMode = 1;
            File photoSaveFolder = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath());
            args.PhotoSdCardDir = photoSaveFolder.getParentFile().getAbsolutePath();
            OpenCameraTakeIDCardPhotoPanelActivity.openPhotoPanel(this, TAKEPIC, args);
        } else {
            getActivity().openContextMenu(view);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only GIFTCONFIRM gets past this check without RESULT_OK; a cancelled photo panel changes
        // nothing.
        if (resultCode != Activity.RESULT_OK && requestCode != GIFTCONFIRM) {
            return;
        }
        switch (requestCode) {
            case TAKEPIC:
                PhotoPanelArgs panelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
                if (panelArgs.PhotoList != null && !panelArgs.PhotoList.isEmpty()) {
                    String imageDir = VSfaConfig.getImageSDFolderPath();
                    for (PhotoPanelEntity photo : panelArgs.PhotoList) {
                        TS81_CoinApplyPicsEntity picsEntity = new TS81_CoinApplyPicsEntity();
                        // Stores the path relative to the image folder by stripping that folder
                        // prefix.
                        picsEntity.setApplyPicURL(photo.getOriginalPath().replace(imageDir, ""));
                        // Inserting at size - 1 places each new photo before the placeholder, so
                        // the placeholder stays last.
                        gridViewlistPic.add(gridViewlistPic.size() - 1, picsEntity);
                    }
                    // Drops the placeholder once the photos reach the maximum. With a maximum of
                    // 5, two photos plus three new ones give size 6, and 6 - 1 = 5 removes it.
                    if (gridViewlistPic.size() - 1 == VSfaConfig.getImageMaxTakeCount()) {
                        gridViewlistPic.remove(gridViewlistPic.size() - 1);
                    }
                    mAdapter.refresh();
                }
                break;
            case GIFTCONFIRM:
                // onCommitDate removed the placeholder before leaving, so it is restored here.
                // This runs for any result, so backing out of the confirm screen also restores it.
                changeAdapterData();
                mAdapter.refresh();
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu selections are offered to each fragment; a fragment the user cannot see
        // returns false, leaving the item for the visible one.
        if (getUserVisibleHint() != true) {
            return false;
        }
        @SuppressWarnings("deprecation")
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Falls back to the info saved in onCreateContextMenu when the item carries none.
        if (menuInfo == null) menuInfo = selectedMenuInfo;
        final int index = menuInfo.position;
        if (index == -1) return false;

        switch (item.getItemId()) {
            case R.string.label_Delete: {
                // The placeholder cannot be deleted; returning false leaves the selection
                // unhandled.
                if (TextUtils.isEmpty(gridViewlistPic.get(index).getApplyPicURL())) {
                    return false;
                } else {
                    gridViewlistPic.remove(index);
                    // Restores the placeholder if it had been dropped at the maximum. With a
                    // maximum of 5 and five photos, deleting one gives size 4, which is below 5,
                    // so the placeholder returns.
                    changeAdapterData();
                    mAdapter.refresh();
                }
                break;
            }
            case R.string.label_ViewBigPic: {
                // Passes the whole list, starting at the pressed index; the listener returns each
                // row's stored relative path.
                ShowBigPicActivity.showImage(getActivity(), gridViewlistPic, index, new ShowBigPicActivity.OnImagePathGetListener<TS81_CoinApplyPicsEntity>() {
                    @Override
                    public String getImagePath(TS81_CoinApplyPicsEntity data) {
                        return data.getApplyPicURL();
                    }
                });
                break;
            }
        }
        // Handled items still go to the superclass, and its return value is passed back.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Menu ids reuse the string resource ids that onContextItemSelected switches on; the order
        // values put View before Delete.
        menu.add(0, R.string.label_Delete, 1, R.string.label_Delete);
        menu.add(0, R.string.label_ViewBigPic, 0, R.string.label_ViewBigPic);

        // Only non-null info is stored, so the last real info stays available to
        // onContextItemSelected.
        if (menuInfo != null)
            selectedMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
    }

    /**
     * Rebuilds both totals from zero on each call. The count adds only quantities above zero and
     * skips blank ones, while the price adds price times quantity for every row, with obj2double
     * given a default of 0. Example: rows of 10 x 3 and 5 x 0 give a count of 3 and a total of 30;
     * with a balance of 100 and a fee of 2, the remaining label shows 100 - 30 - 2 = 68.
     */
    private void calculateUpdateUI() {
        applyGiftCount = 0;
        priceCount = 0;
        for (int i = 0; i < mGiftEntityList.size(); i++) {

            if (!TextUtils.isEmptyOrOnlyWhiteSpace(mGiftEntityList.get(i).getGiftCount())) {
                if (Integer.parseInt(mGiftEntityList.get(i).getGiftCount()) > 0) {
                    applyGiftCount += Integer.parseInt(mGiftEntityList.get(i).getGiftCount());
                }
            }
            priceCount += Utils.obj2double(mGiftEntityList.get(i).getPrice(), 0) * (Utils.obj2double(mGiftEntityList.get(i).getGiftCount(), 0));
        }

        // Amounts are shown as deductions: zero is shown plain, and a positive total gets a
        // leading minus.
        if (priceCount == 0) {
            tvExchangeAmount.setText(NumberUtils.getPrice(priceCount));
        } else if (priceCount > 0) {
            String PriceCount = "-" + NumberUtils.getPrice(priceCount);
            tvExchangeAmount.setText(String.valueOf(PriceCount));
        }
        // With nothing chosen no fee applies, so the fee label reads zero and the remaining
        // balance equals the available balance.
        if (applyGiftCount == 0) {
            tvFactorage.setText("0.00");
            tvSurplus.setText(JMLCoinBalanceModel.getInstance().getCoinInfo().getAvailableBalance());
        } else {
            // A negative fee setting is only logged, and the fee label keeps its previous text.
            if (Utils.obj2double(Poundage, 0) < 0) {
                LogEx.e("后台兑物品手续费设置错误，为负值！");
            } else if (Utils.obj2double(Poundage, 0) == 0) {
                tvFactorage.setText("0.00");
            } else {
                String poundage = "-" + Poundage;
                tvFactorage.setText(String.valueOf(poundage));
            }
            // Uses BigDecimal so that subtracting the total and the fee from the balance is exact
            // before formatting.
            BigDecimal b = Utils.obj2BigDecimal(JMLCoinBalanceModel.getInstance().getCoinInfo().getAvailableBalance(), 0).subtract(Utils.obj2BigDecimal(priceCount, 0)).subtract(Utils.obj2BigDecimal(Poundage, 0));
            tvSurplus.setText(NumberUtils.getPrice(b));
        }
    }

    /**
     * 校验输入后组装兑换申请数据，跳到支付确认界面
     */
    public void onCommitDate() {
        // Checks run in this order and stop at the first failure with a toast: phone present,
        // phone format, address present, at least one gift, then balance.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(edtTelephone.getText())) {
            ToastEx.show("手机号码不能为空");
            return;
        }
        if (!CheckUtils.isMobilePhoneNumber(edtTelephone.getText().toString())) {//符合数字格式要求的
            ToastEx.show("输入的手机号码不符合格式要求，请重新输入");
            return;
        }
        if (TextUtils.isEmptyOrOnlyWhiteSpace(edtAddress.getText())) {
            ToastEx.show("邮寄地址不能为空");
            return;
        }
        // Uses applyGiftCount from the last calculateUpdateUI, which runs only after a quantity
        // change, so the count stays 0 until the user edits a quantity.
        if (applyGiftCount <= 0) {
            ToastEx.show("请先选择要兑换的物品在提交");
            return;
        }
        // Rejects only when total plus fee is strictly greater than the balance; with a balance of
        // 32, a total of 30 and a fee of 2, the sum equals the balance and is accepted.
        if (Utils.obj2BigDecimal(priceCount, 0).add(Utils.obj2BigDecimal(Poundage, 0)).compareTo(Utils.obj2BigDecimal(JMLCoinBalanceModel.getInstance().getCoinInfo().getAvailableBalance(), 0)) > 0) {
            ToastEx.show("兑换物品的总价值和手续费之和超出可用账户余额，请重新选择");
            return;
        }
        MS203_CoinApplyEntity ms203_coinApplyEntity = new MS203_CoinApplyEntity();
        ms203_coinApplyEntity.setAccountID(VSfaApplication.getInstance().getLoginEntity().getAccountID());
        ms203_coinApplyEntity.setApplyDate(VSfaInnerClock.getCurrentDateTime4DB());
        ms203_coinApplyEntity.setApplyRemark(edtExchangeDeclare.getText().toString().trim());//用户填写的兑换声明
        ms203_coinApplyEntity.setApplyType("02");
        ms203_coinApplyEntity.setCostCoin(NumberUtils.getPrice(priceCount + Utils.obj2double(Poundage, 0)));//总价加手续费
        ms203_coinApplyEntity.setIsDelete("0");
        ms203_coinApplyEntity.setPersonID(VSfaApplication.getInstance().getLoginEntity().getPersonID());
        ms203_coinApplyEntity.setStatusKey("01");
        ms203_coinApplyEntity.setPoundage(Poundage);//手续费
        ms203_coinApplyEntity.setAddress(edtAddress.getText().toString().trim());
        ms203_coinApplyEntity.setPhoneNumber(edtTelephone.getText().toString().trim());
        // This TID identifies the application; every photo and detail row below points to it
        // through ApplyID.
        String tid = RandomUtils.getRrandomUUID();
        ms203_coinApplyEntity.setTID(tid);
        // The placeholder is removed so it is not sent as a picture row. It stays out of the grid
        // until the confirm screen returns as GIFTCONFIRM, which adds it back.
        if ((TextUtils.isEmpty(gridViewlistPic.get(gridViewlistPic.size() - 1).getApplyPicURL()) && gridViewlistPic.size() <= VSfaConfig.getImageMaxTakeCount())) {
            gridViewlistPic.remove(gridViewlistPic.size() - 1);//删除多余的默认添加的
        }
        // Each commit gives every photo a fresh TID and a sequence equal to its grid position, so
        // committing again after backing out produces new row ids.
        for (int j = 0; j < gridViewlistPic.size(); j++) {
            gridViewlistPic.get(j).setApplyID(tid);
            gridViewlistPic.get(j).setIsDelete("0");
            gridViewlistPic.get(j).setTID(RandomUtils.getRrandomUUID());
            gridViewlistPic.get(j).setSequence(String.valueOf(j));
        }

        List<TS82_CoinApplyDetailEntity> ts82list = new ArrayList<>();
        // Only gifts with a positive quantity become detail rows, matching the count used by
        // calculateUpdateUI.
        for (int i = 0; i < mGiftEntityList.size(); i++) {
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(mGiftEntityList.get(i).getGiftCount())) {
                if (Integer.parseInt(mGiftEntityList.get(i).getGiftCount()) > 0) {
                    TS82_CoinApplyDetailEntity ts82_coinApplyDetailEntity = new TS82_CoinApplyDetailEntity();
                    ts82_coinApplyDetailEntity.setApplyID(tid);
                    ts82_coinApplyDetailEntity.setGiftID(mGiftEntityList.get(i).getTID());
                    ts82_coinApplyDetailEntity.setGiftCount(mGiftEntityList.get(i).getGiftCount());//兑换的商品数量
                    ts82_coinApplyDetailEntity.setIsDelete("0");
                    ts82_coinApplyDetailEntity.setTID(RandomUtils.getRrandomUUID());
                    ts82list.add(ts82_coinApplyDetailEntity);
                }
            }
        }
        // The confirm screen receives the header, photos and details as JSON, plus the gift total
        // without the fee; its result comes back as GIFTCONFIRM.
        Intent intent = new Intent(getActivity(), ConfirmPayActivity.class);
        intent.putExtra("TAG", 2);
        intent.putExtra("ExchangeCoin", priceCount);
        intent.putExtra("ms203_coinApplyEntity", JsonUtils.toJson(ms203_coinApplyEntity));
        intent.putExtra("ts81list", JsonUtils.toJson(gridViewlistPic));
        intent.putExtra("ts82list", JsonUtils.toJson(ts82list));
        startActivityForResult(intent, GIFTCONFIRM);
    }

    private static final String FILTERDOWNIMAGECAST = "down_image_cast";
    private SyncDownImageCast mSyncDownBroadCast;

    @Override
    public void onResume() {
        // Registered on resume and removed on pause, so broadcasts are handled only while the
        // fragment is in the foreground.
        LocalBroadcastUtils.registerReceiver(mSyncDownBroadCast, new IntentFilter(FILTERDOWNIMAGECAST));
        super.onResume();
    }

    @Override
    public void onPause() {
        LocalBroadcastUtils.unregisterReceiver(mSyncDownBroadCast);
        super.onPause();
    }

    /**
     * Redraws the gift list each time the local broadcast arrives, rebuilding the rows from the
     * adapter's current data.
     */
    public class SyncDownImageCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            listViewAdapter.notifyDataSetChanged();
        }
    }
}
