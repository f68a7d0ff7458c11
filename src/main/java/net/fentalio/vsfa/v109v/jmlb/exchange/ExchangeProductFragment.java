/*
 * Lets the user exchange coin balance for gifts: a list of gifts takes counts, a grid collects
 * photos, and fields take phone, address and remark. Each count change in the gift list reruns
 * calculateUpdateUI, which stores the total price and item count in fields that onCommitDate later
 * validates and reads. The photo grid is backed by gridViewlistPic, whose last entry is an empty
 * add-button entry while fewer than the maximum photos are held. onItemClick and onCommitDate open
 * other screens whose results come back through onActivityResult. onCommitDate builds an apply
 * header, photo rows and detail rows that share one random ID, and passes them as JSON to the
 * confirm screen.
 */
package net.fentalio.vsfa.v109v.jmlb.exchange;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.annotation.NonNull;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.CheckUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.EditTextEx;
import net.fentalio.framework.widget.NoScrollListView;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.TextViewEx;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v109v.jmlb.adapter.ApplyforExchangeAdapter;
import net.fentalio.vsfa.v109v.jmlb.adapter.ExchangeProductAdapter;
import net.fentalio.vsfa.v109v.jmlb.entity.JMLCoinBalanceModel;
import net.fentalio.vsfa.v109v.jmlb.entity.JMLCoinExchangeBalanceModel;
import net.fentalio.vsfa.v109v.jmlb.setting.OpenCameraTakeIDCardPhotoPanelActivity;
import net.fentalio.vsfa.v109v.jmlb.table.ApplyGiftEntity;
import net.fentalio.vsfa.v109v.jmlb.table.MS203_CoinApplyEntity;
import net.fentalio.vsfa.v109v.jmlb.table.TS81_CoinApplyPicsEntity;
import net.fentalio.vsfa.v109v.jmlb.table.TS82_CoinApplyDetailEntity;
import net.fentalio.vsfa.v109v.jmlb.v2.JMLCoinV2HomeActivity;

public class ExchangeProductFragment extends VSfaBaseFragment implements AdapterView.OnItemClickListener {
    /**
     * Request codes that tell onActivityResult which screen returned: the photo panel or the
     * confirm screen.
     */
    private static final int TAKEPIC = 1002;//返回标记
    private static final int GIFTCONFIRM = 5000;
    private ApplyforExchangeAdapter mAdapter;
    /**
     * Photos last returned by the photo panel, handed back to it on the next open so the earlier
     * selection is kept.
     */
    private List<PhotoPanelEntity> mLastTakePhotoList;
    /**
     * Rows behind the photo grid; photo entries come first and an optional empty add-button entry
     * comes last.
     */
    private List<TS81_CoinApplyPicsEntity> gridViewlistPic;

    private ExchangeProductAdapter listViewAdapter;
    private List<ApplyGiftEntity> mGiftEntityList;
    /**
     * Both totals are written only by calculateUpdateUI and read by onCommitDate, so they reflect
     * the gift list as of the last data change.
     */
    private int applyGiftCount = 0;

    private TextViewEx tvExchangeAmount;
    private TextViewEx tvFactorage;
    private TextViewEx tvSurplus;
    private EditTextEx edtTelephone;
    private EditTextEx edtAddress;
    private EditTextEx edtExchangeDeclare;
    private double priceCount;
    /**
     * Charge values are cached on first use, so the configured charge is read once per fragment
     * instance.
     */
    private BigDecimal mCharge;
    private BigDecimal mCharge4Percentage;

    /**
     * 计算--换购总金额
     * 换购手续费
     * 账户当前代币余额（积米币）
     */
    @SuppressLint("SetTextI18n")
    private void calculateUpdateUI() {
        // Totals are reset and rebuilt from the whole list on every call rather than updated
        // incrementally.
        applyGiftCount = 0;
        priceCount = 0;
        for (int i = 0; i < mGiftEntityList.size(); i++) {
            // Only non-blank, positive counts add to the item tally, while the price sum
            // multiplies price by count with 0 for unparsable values. Example: gifts at 10×2 and
            // 5×0 give priceCount 20 and applyGiftCount 2.
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(mGiftEntityList.get(i).getGiftCount())
                    && Integer.parseInt(mGiftEntityList.get(i).getGiftCount()) > 0) {
                applyGiftCount = applyGiftCount + Integer.parseInt(mGiftEntityList.get(i).getGiftCount());
            }
            priceCount = priceCount + Utils.obj2double(mGiftEntityList.get(i).getPrice(), 0d) * Utils.obj2double(mGiftEntityList.get(i).getGiftCount(), 0d);
        }

        // A zero total is shown unsigned; a positive total is shown with a minus sign, since it is
        // deducted from the balance.
        if (priceCount == 0) {
            tvExchangeAmount.setText(NumberUtils.getPrice(priceCount));
        } else if (priceCount > 0) {
            tvExchangeAmount.setText(String.valueOf("-" + NumberUtils.getPrice(priceCount)));//换购总金额
        }

        // With no items chosen, the fee is shown as zero and the surplus equals the balance, and
        // the charge mode is not read at all.
        if (applyGiftCount == 0) {
            tvFactorage.setText("0.00");
            tvSurplus.setText(getAvailableBalanceDisplayText());//账户当前积米币余额
            return;
        }
        final String exchangeChargeMode = CM01_LesseeCM.getExchangeChargeMode();//兑换—积米币扣取的手续费计算方式：金额-固定(类型:01)，百分比(类型:02)
        switch (exchangeChargeMode) {
            case "01": //换购手续费—金额
                // Fixed mode: a charge of 3 on a total of 20 shows the fee as -3.00 and the
                // surplus as the balance minus 23.
                tvFactorage.setText(0 != getFinalCharge().compareTo(BigDecimal.ZERO) ? "-" + NumberUtils.getPrice(getFinalCharge()) : "0.00");
                tvSurplus.setText(NumberUtils.getPrice(Utils.obj2BigDecimal(getAvailableBalanceDisplayText()).subtract(getFinalCostPrice(priceCount))));//账户当前积米币余额
                break;
            case "02":  //换购手续费—百分比
                // Percentage mode: the fee text joins the configured percentage with the total
                // times the rate, e.g. 5 percent of 20 gives a fee of 1.00 and a surplus of
                // balance minus 21.
                tvFactorage.setText(0 != getFinalCharge4Percentage().compareTo(BigDecimal.ZERO) ? NumberUtils.getInt(CM01_LesseeCM.getExchangeProductCharge4Percentage()) + "%=" + NumberUtils.getPrice(Utils.obj2BigDecimal(priceCount, 0).multiply(getFinalCharge4Percentage())) : "0.00");
                tvSurplus.setText(NumberUtils.getPrice(Utils.obj2BigDecimal(getAvailableBalanceDisplayText(), 0).subtract(getFinalCostPrice(priceCount))));//账户当前积米币余额
                break;
            default:
                // Any charge mode other than 01 or 02 stops with an exception, here and in
                // getFinalPoundage.
                throw new RuntimeException();
        }
    }

    /**
     * 拍摄图片更新列表添加按钮
     */
    private void changeAdapterData() {
        // Adds an add-button entry only when the list is empty, or when the last entry holds a
        // photo and the count is below the limit. With a limit of 3: [a,b] becomes [a,b,+], while
        // [a,b,c] and [a,+] stay as they are, so no second add-button entry appears.
        if (gridViewlistPic.size() != 0) {
            if (TextUtils.isEmpty(gridViewlistPic.get((gridViewlistPic.size() - 1)).getApplyPicURL())
                    || gridViewlistPic.size() >= VSfaConfig.getImageMaxTakeCount()) {
                return;
            }
        }
        gridViewlistPic.add(gridViewlistPic.size(), new TS81_CoinApplyPicsEntity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        super.onActivityResult(requestCode, resultCode, dataIntent);
        // Results other than OK are dropped, except from the confirm screen, which is handled
        // whatever its result code.
        if (resultCode != Activity.RESULT_OK && requestCode != GIFTCONFIRM) {
            return;
        }
        switch (requestCode) {
            case TAKEPIC:
                PhotoPanelArgs photoArgs = PhotoPanelActivity.getPhotoPanelArgs(dataIntent);
                mLastTakePhotoList = photoArgs.PhotoList;
                // An empty or missing photo list leaves the grid with only the add-button entry.
                if (null == mLastTakePhotoList || mLastTakePhotoList.isEmpty()) {
                    gridViewlistPic.clear();
                    changeAdapterData();
                    mAdapter.refresh();
                    return;
                }
                VSfaConfig.getImageSDFolderPath();
                gridViewlistPic.clear();
                // The list is rebuilt from scratch: the add-button entry goes in first and each
                // photo is inserted just before it, so it stays last.
                gridViewlistPic.add(new TS81_CoinApplyPicsEntity());
                for (PhotoPanelEntity photoPanelEntity : photoArgs.PhotoList) {
                    TS81_CoinApplyPicsEntity pic = new TS81_CoinApplyPicsEntity();
                    pic.setApplyPicURL(photoPanelEntity.getOriginalPath4save());
                    gridViewlistPic.add(gridViewlistPic.size() - 1, pic);
                }
                // When the photo count reaches the limit the add-button entry is dropped. Example
                // with a limit of 3: three photos give [p1,p2,p3,+], size 4, and 4-1 equals 3, so
                // + is removed.
                if (gridViewlistPic.size() - 1 == VSfaConfig.getImageMaxTakeCount()) {
                    gridViewlistPic.remove(gridViewlistPic.size() - 1);
                }
                mAdapter.refresh();
                break;
            case GIFTCONFIRM:
                // onCommitDate removed the add-button entry before opening the confirm screen, so
                // it is put back here whenever the confirm screen returns.
                changeAdapterData();
                mAdapter.refresh();
                break;
        }
    }

    /**
     * 确定按钮
     */
    public void onCommitDate() {
        // Checks run in order and stop at the first failure: phone present, phone format, address
        // present, at least one item, then cost within balance.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(edtTelephone.getText())) {
            ToastEx.show(TextUtils.getString(R.string.p1264));//请填写联系电话
            return;
        }
        if (!CheckUtils.isMobilePhoneNumber(edtTelephone.getText().toString())) {
            ToastEx.show(TextUtils.getString(R.string.p1612));//联系电话格式不正确
            return;
        }
        if (TextUtils.isEmptyOrOnlyWhiteSpace(edtAddress.getText())) {
            ToastEx.show(TextUtils.getString(R.string.p1618));//请填写详细地址
            return;
        }
        if (applyGiftCount <= 0) {
            ToastEx.show(TextUtils.getString(R.string.p1519));//至少填写1件商品数量
            return;
        }
        // The cost compared with the balance includes the fee, so a total equal to the balance
        // still fails when the fee is above zero.
        if (getFinalCostPrice(priceCount).compareTo(Utils.obj2BigDecimal(getAvailableBalanceDisplayText(), 0)) > 0) {
            ToastEx.show(TextUtils.getString(R.string.p1088));//申请失败，可用货币不足
            return;
        }
        MS203_CoinApplyEntity ms203_coinApplyEntity = new MS203_CoinApplyEntity();//换购申请
        ms203_coinApplyEntity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        ms203_coinApplyEntity.setApplyDate(VSfaInnerClock.getCurrentDateTime4DB());
        ms203_coinApplyEntity.setApplyRemark(edtExchangeDeclare.getText().toString().trim());
        ms203_coinApplyEntity.setApplyType("02");
        // CostCoin stores total plus fee and Poundage stores the fee alone, both formatted by
        // NumberUtils.getPrice.
        ms203_coinApplyEntity.setCostCoin(NumberUtils.getPrice(getFinalCostPrice(priceCount)));
        ms203_coinApplyEntity.setIsDelete("0");
        ms203_coinApplyEntity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        ms203_coinApplyEntity.setStatusKey("01");
        ms203_coinApplyEntity.setPoundage(NumberUtils.getPrice(getFinalPoundage(priceCount)));
        ms203_coinApplyEntity.setAddress(edtAddress.getText().toString().trim());
        ms203_coinApplyEntity.setPhoneNumber(edtTelephone.getText().toString().trim());
        String rrandomUUID = RandomUtils.getRrandomUUID();
        ms203_coinApplyEntity.setTID(rrandomUUID);
        // Removes the trailing add-button entry so only photo rows are sent; a full grid holds no
        // add-button entry, so the check on the last URL leaves it untouched.
        if (TextUtils.isEmpty(gridViewlistPic.get((gridViewlistPic.size() - 1)).getApplyPicURL())
                && gridViewlistPic.size() <= VSfaConfig.getImageMaxTakeCount()) {
            gridViewlistPic.remove(gridViewlistPic.size() - 1);
        }
        // Every photo row points at the header ID and gets its grid position as its sequence,
        // starting at 0.
        for (int i = 0; i < gridViewlistPic.size(); i++) {
            gridViewlistPic.get(i).setApplyID(rrandomUUID);//申请id和换购id相同
            gridViewlistPic.get(i).setIsDelete("0");
            gridViewlistPic.get(i).setTID(RandomUtils.getRrandomUUID());
            gridViewlistPic.get(i).setSequence(String.valueOf(i));
        }
        List<TS82_CoinApplyDetailEntity> ts82_coinApplyDetailEntities = new ArrayList<>();
        // Detail rows are made only for gifts with a positive count, using the same count filter
        // as calculateUpdateUI.
        for (int i = 0; i < mGiftEntityList.size(); i++) {
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(mGiftEntityList.get(i).getGiftCount()) &&
                    Integer.parseInt(mGiftEntityList.get(i).getGiftCount()) > 0) {
                TS82_CoinApplyDetailEntity ts82_coinApplyDetailEntity = new TS82_CoinApplyDetailEntity();
                ts82_coinApplyDetailEntity.setApplyID(rrandomUUID);
                ts82_coinApplyDetailEntity.setGiftID(mGiftEntityList.get(i).getTID());
                ts82_coinApplyDetailEntity.setGiftCount(mGiftEntityList.get(i).getGiftCount());
                ts82_coinApplyDetailEntity.setIsDelete("0");
                ts82_coinApplyDetailEntity.setTID(RandomUtils.getRrandomUUID());
                ts82_coinApplyDetailEntities.add(ts82_coinApplyDetailEntity);
            }
        }
        Intent intent = new Intent(getActivity(), ConfirmPayActivity.class);
        intent.putExtra("TAG", 2);
        // ExchangeCoin carries the gift total without the fee; the fee-inclusive cost travels
        // inside the header JSON.
        intent.putExtra("ExchangeCoin", priceCount);
        intent.putExtra("ms203_coinApplyEntity", JsonUtils.toJson(ms203_coinApplyEntity));
        intent.putExtra("ts81list", JsonUtils.toJson(gridViewlistPic));
        intent.putExtra("ts82list", JsonUtils.toJson(ts82_coinApplyDetailEntities));
        // The result comes back to onActivityResult under GIFTCONFIRM, which restores the
        // add-button entry removed above.
        startActivityForResult(intent, GIFTCONFIRM);
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_exchange_product, container, false);
        edtTelephone = view.findViewById(R.id.jmlcoin_apply_exchangeProduct_telephone);
        edtAddress = view.findViewById(R.id.jmlcoin_apply_exchangeProduct_address);
        edtExchangeDeclare = view.findViewById(R.id.jmlcoin_apply_exchangeCash_exchangeDeclare);
        tvExchangeAmount = view.findViewById(R.id.jmlcoin_apply_exchangeProduct_exchangeAmount);
        tvFactorage = view.findViewById(R.id.jmlcoin_apply_exchangeProduct_factorage);
        tvSurplus = view.findViewById(R.id.jmlcoin_apply_exchangeProduct_surplus);
        TextViewEx tvAvailableBalance = view.findViewById(R.id.jmlcoin_apply_exchangeProduct_account_balance);
        // Both the balance and the surplus start at the current available balance until a gift
        // count changes.
        tvAvailableBalance.setText(getAvailableBalanceDisplayText());

        tvSurplus.setText(getAvailableBalanceDisplayText());

        edtTelephone.setText(VSfaConfig.getLastLoginEntity().getPersonPhone());
        //照片显示
        GridView gridView = view.findViewById(R.id.gridView1);
        // The list is created and given its add-button entry before the adapter is built over it,
        // so the grid shows the add button from the start.
        gridViewlistPic = new ArrayList<>();
        changeAdapterData();
        mAdapter = new ApplyforExchangeAdapter(getActivity()
                , R.layout.item_view_only_image
                , gridViewlistPic);
        gridView.setAdapter(mAdapter);
        // Any cell opens the photo panel, whatever its position.
        gridView.setOnItemClickListener(this);
        gridView.setLongClickable(false);
        gridView.setOnLongClickListener(null);
        this.registerForContextMenu(gridView);

        //兑换商品
        NoScrollListView listView = view.findViewById(R.id.jmlcoin_apply_exchangeProduct_listview);
        mGiftEntityList = new ArrayList<>();
        listViewAdapter = new ExchangeProductAdapter(getActivity(), mGiftEntityList);
        // Each data change reported by the gift adapter reruns the totals and the fee and surplus
        // texts.
        listViewAdapter.setOnDataChangeListener(new ExchangeProductAdapter.OnDataChangeListener() {
            @Override
            public void onDataChange() {
                calculateUpdateUI();
            }
        });
        listView.setAdapter(listViewAdapter);

        ApplyGiftEntity.DAO applyGiftEntityDao = new ApplyGiftEntity.DAO(getActivity());
        // Gifts are loaded once when the view is created, with "02" as the query parameter; a null
        // result leaves the list empty.
        List<ApplyGiftEntity> list = applyGiftEntityDao.getList(R.string.sql_get_apply_gifts, "02");
        if (list != null) {
            mGiftEntityList.addAll(list);
            listViewAdapter.notifyDataSetChanged();
        }
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();

        photoPanelArgs.Name = "兑换申请拍照";
        photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
        photoPanelArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
        photoPanelArgs.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount();
        // The photo folder is the parent folder of the file path built for the user's photo path.
        photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();

        // Passing the last result lets the panel open with the photos already taken.
        photoPanelArgs.PhotoList = mLastTakePhotoList;
        Intent intent = new Intent();
        intent.setClass(requireContext(), OpenCameraTakeIDCardPhotoPanelActivity.class);
        intent.putExtra("通过Intent传送参数的KEY", photoPanelArgs);
        startActivityForResult(intent, TAKEPIC);
    }

    @Override
    public void onPause() {
        // The receiver added in onResume is removed here, so it listens only while the fragment is
        // resumed.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Each broadcast from this sync service redraws the gift list, so gift rows can pick up
        // data that has arrived since they were drawn.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (listViewAdapter != null) {
                    listViewAdapter.notifyDataSetChanged();
                }
            }
        });
        super.onResume();
    }

    /**
     * Fixed coin type key used to look up the balance when several coin types are enabled.
     */
    private String getCoinType() {
        return "01";
    }

    /**
     * Chooses between the per-type balance and the single-balance text; the result is parsed back
     * into a number for the surplus and for the balance check.
     */
    private CharSequence getAvailableBalanceDisplayText() {
        if (JMLCoinV2HomeActivity.isEnableJMLMPMutiCoinType()) {
            return NumberUtils.getPrice(JMLCoinExchangeBalanceModel.getInstance().getAvailableBalanceDisplayTextByType(getCoinType()));
        } else {
            return JMLCoinBalanceModel.getInstance().getCoinInfo().getAvailableBalanceOldDisplayText();
        }

    }

    public BigDecimal getFinalCharge() {
        if (null == mCharge) {
            mCharge = Utils.obj2BigDecimal(CM01_LesseeCM.getExchangeProductCharge(), 0);
        }
        return mCharge;
    }

    /**
     * Turns the configured percentage into a rate with 10 decimals, e.g. "5" becomes 0.05; a
     * missing value gives 0.
     */
    public BigDecimal getFinalCharge4Percentage() {
        if (null == mCharge4Percentage) {
            mCharge4Percentage = Utils.obj2BigDecimal(CM01_LesseeCM.getExchangeProductCharge4Percentage(), 0).divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_EVEN);
        }
        return mCharge4Percentage;
    }

    /**
     * Fixed mode returns the configured charge whatever the total; percentage mode returns total
     * times rate, e.g. 200 at 0.05 gives 10.
     */
    private BigDecimal getFinalPoundage(double totalPrice) {
        final String exchangeChargeMode = CM01_LesseeCM.getExchangeChargeMode();//兑换—积米币扣取的手续费计算方式：金额-固定(类型:01)，百分比(类型:02)
        switch (exchangeChargeMode) {
            case "01": //换购手续费—金额
                return getFinalCharge();
            case "02":  //换购手续费—百分比
                return Utils.obj2BigDecimal(totalPrice).multiply(getFinalCharge4Percentage());
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Cost is the gift total plus the fee, e.g. 20 with a fixed charge of 3 gives 23.
     */
    private BigDecimal getFinalCostPrice(double totalPrice) {
        return BigDecimal.valueOf(totalPrice).add(getFinalPoundage(totalPrice));
    }
}
