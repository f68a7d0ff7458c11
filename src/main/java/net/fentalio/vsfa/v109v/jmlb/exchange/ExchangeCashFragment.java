/*
 * Lets the user request a cash exchange from their coin balance. It shows the available balance
 * and recomputes the fee and remaining balance as the amount is typed. It gathers photos through a
 * camera panel and, on commit, checks the form and passes an apply record and its photo records as
 * JSON to a confirm screen. The list behind the photo grid keeps an empty entry at its end as an
 * add slot while there is room. Fees follow the tenant charge mode, either a fixed amount or a
 * percentage, and any other mode throws.
 */
package net.fentalio.vsfa.v109v.jmlb.exchange;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import net.fentalio.vsfa.v030v.main.MS02_PersonEntity;
import net.fentalio.vsfa.v109v.jmlb.adapter.ApplyforExchangeAdapter;
import net.fentalio.vsfa.v109v.jmlb.entity.JMLCoinBalanceModel;
import net.fentalio.vsfa.v109v.jmlb.entity.JMLCoinExchangeBalanceModel;
import net.fentalio.vsfa.v109v.jmlb.setting.OpenCameraTakeIDCardPhotoPanelActivity;
import net.fentalio.vsfa.v109v.jmlb.table.MS203_CoinApplyEntity;
import net.fentalio.vsfa.v109v.jmlb.table.TS81_CoinApplyPicsEntity;
import net.fentalio.vsfa.v109v.jmlb.v2.JMLCoinV2HomeActivity;

/**
 * The fragment is its own grid click listener and amount-field text watcher, so taps on the photo
 * grid and edits to the amount arrive in onItemClick and afterTextChanged.
 */
public class ExchangeCashFragment extends VSfaBaseFragment implements
        AdapterView.OnItemClickListener, TextWatcher {

    private ApplyforExchangeAdapter mAdapter;
    /**
     * Shared with mAdapter as the grid's data. An entry with an empty URL is the add slot, and
     * onCommitDate drops it before sending.
     */
    private List<TS81_CoinApplyPicsEntity> gridViewlistPic;
    private TextViewEx tvSurplus;
    private TextViewEx tvExchangeAmount;
    private TextViewEx tvFactorage;
    private EditTextEx edtExchangeAmount;
    private EditTextEx edtExchangeDeclare;
    private EditTextEx edtBCnumber;
    private EditTextEx edtTelephone;
    /**
     * Photos last returned by the camera panel. They are handed back when the panel reopens so it
     * starts with them; the value is null until the first result.
     */
    private List<PhotoPanelEntity> mLastTakePhotoList;

    private static final String TAG = ExchangeCashFragment.class.getSimpleName();


    /**
     * Request code for the confirm screen. Its result is handled whatever the result code is.
     */
    private static final int CRASHCONFIRM = 4000;

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_exchange_cash, container, false);
        tvSurplus = (TextViewEx) root.findViewById(R.id.jmlcoin_apply_exchangeProduct_account_balance);
        tvSurplus.setText(getAvailableBalanceDisplayText());
        // The balance is written to two labels, and tvSurplus then stays bound to the second one,
        // which afterTextChanged keeps updating with the remaining balance.
        tvSurplus = (TextViewEx) root.findViewById(R.id.jmlcoin_apply_exchangeCash_surplus);
        tvSurplus.setText(getAvailableBalanceDisplayText());
        edtExchangeAmount = (EditTextEx) root.findViewById(R.id.jmlcoin_apply_exchangeCash_detail_exchangeAmount);
        edtExchangeAmount.addTextChangedListener(this);
        edtExchangeDeclare = (EditTextEx) root.findViewById(R.id.jmlcoin_apply_exchangeCash_detail_exchangeDeclare);
        tvExchangeAmount = (TextViewEx) root.findViewById(R.id.jmlcoin_apply_exchangeCash_exchangeAmount);
        tvFactorage = (TextViewEx) root.findViewById(R.id.jmlcoin_apply_exchangeCash_factorage);
        edtBCnumber = (EditTextEx) root.findViewById(R.id.jmlcoin_apply_exchangeCash_detail_BCnumber);
        edtTelephone = (EditTextEx) root.findViewById(R.id.jmlcoin_apply_exchangeCash_detail_telephone);
        // Phone and bank card are prefilled from the stored person record of the last login; the
        // fields stay blank if there is no record or the value is null.
        MS02_PersonEntity personEntity = new MS02_PersonEntity.Dao(getActivity()).getPersonEntity(VSfaConfig.getLastLoginEntity().getPersonID());
        if(personEntity!=null) {
            edtTelephone.setText(personEntity.getPhone() != null ? personEntity.getPhone() : "");
            edtBCnumber.setText(personEntity.getF11() != null ? personEntity.getF11() : "");
        }
        GridView gridView = (GridView)root.findViewById(R.id.gridView1);
        gridViewlistPic = new ArrayList<>();
        // On the empty list this adds the add slot, so the grid starts with one tappable entry.
        changeAdapterData();
        mAdapter = new ApplyforExchangeAdapter(getActivity(), R.layout.item_view_only_image, gridViewlistPic);
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(this);
        gridView.setLongClickable(false);
        gridView.setOnLongClickListener(null);
        registerForContextMenu(gridView);
        // When the whole balance must be exchanged, the amount field is locked and prefilled with
        // the largest amount whose cost fits the balance; setText runs afterTextChanged, so the
        // labels update too.
        if(CM01_LesseeCM.isMustExchangeAllValidCash()){
            edtExchangeAmount.setEnabled(false);
            BigDecimal amountBeforeDoubleExchange = Utils.obj2BigDecimal(getAvailableBalanceDisplayText());
            switch (CM01_LesseeCM.getExchangeChargeMode()){
                case CM01_LesseeCM.ExchangeChargeMode_fixed_charge:
                    // Example: balance 100.00 and fixed charge 2 gives 98.00. If the balance is
                    // not above the charge, the field stays empty.
                    if(amountBeforeDoubleExchange.compareTo(getFinalCharge())>0){
                        edtExchangeAmount.setText(NumberUtils.getPrice(amountBeforeDoubleExchange.subtract(getFinalCharge())));
                    }
                    break;
                case CM01_LesseeCM.ExchangeChargeMode_charge_in_percentage:
                    // 余额 = 兑换金额 * (1 + 手续费比例)，反推可兑换金额
                    BigDecimal amountAfterDoubleExchange = amountBeforeDoubleExchange.divide(BigDecimal.ONE.add(getFinalCharge4Percentage()), 2, RoundingMode.DOWN);
                    // Example: balance 100 at 5% gives 100 / 1.05 = 95.23 after rounding down, so
                    // the cost 95.23 + 4.7615 = 99.9915 stays within the balance.
                    edtExchangeAmount.setText(NumberUtils.getPrice(amountAfterDoubleExchange));
                    break;
                default:
                    throw new RuntimeException();
            }
        }
        return root;
    }

    /**
     * Appends an add slot when the list is empty, or when the last entry has a photo and the list
     * is below the maximum. So there is never a second slot, and a full list gets none: with a
     * maximum of 3, two photos become three entries and three photos stay three.
     */
    private void changeAdapterData(){
        if (gridViewlistPic.size() == 0
                || ( !TextUtils.isEmpty(gridViewlistPic.get(gridViewlistPic.size()-1).getApplyPicURL())
                && gridViewlistPic.size()<VSfaConfig.getImageMaxTakeCount())) {
            TS81_CoinApplyPicsEntity addBtn = new TS81_CoinApplyPicsEntity();
            gridViewlistPic.add(gridViewlistPic.size(), addBtn);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
        photoPanelArgs.Name = "兑换申请拍照";
        photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
        photoPanelArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
        photoPanelArgs.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount();
        photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();

        photoPanelArgs.PhotoList = mLastTakePhotoList;

        Intent intent = new Intent();

        intent.setClass(requireContext(),OpenCameraTakeIDCardPhotoPanelActivity.class);

        intent.putExtra("通过Intent传送参数的KEY", photoPanelArgs);
        startActivityForResult(intent, TAKEPIC);
    }

    private static final int TAKEPIC = 1001;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other requests need RESULT_OK, but the confirm screen's result is processed even when
        // cancelled, so the add slot removed by onCommitDate comes back.
        if (resultCode == Activity.RESULT_OK || requestCode == CRASHCONFIRM) {
            switch (requestCode) {
                case TAKEPIC:
                    // 获取返回设置参数
                    PhotoPanelArgs photoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
                    // A null or empty result replaces the remembered list and leaves the grid
                    // with only the add slot.
                    mLastTakePhotoList = photoPanelArgs.PhotoList;
                    if (mLastTakePhotoList == null || mLastTakePhotoList.isEmpty()) {
                        gridViewlistPic.clear();
                        changeAdapterData();
                        mAdapter.refresh();
                        break;
                    } else {
                        VSfaConfig.getImageSDFolderPath();
                        gridViewlistPic.clear();
                        // The list is rebuilt around a single add slot, and each photo is inserted
                        // just before it, so photos keep their order and the slot stays last.
                        gridViewlistPic.add(new TS81_CoinApplyPicsEntity());
                        for (PhotoPanelEntity entity : photoPanelArgs.PhotoList) {
                            TS81_CoinApplyPicsEntity ts81 = new TS81_CoinApplyPicsEntity();
                            ts81.setApplyPicURL(entity.getOriginalPath4save());
                            gridViewlistPic.add(gridViewlistPic.size() - 1, ts81);
                        }
                        // A full set loses the add slot: with a maximum of 3, three photos give
                        // four entries and the last one is removed.
                        if(gridViewlistPic.size()-1 == VSfaConfig.getImageMaxTakeCount()){
                            gridViewlistPic.remove(gridViewlistPic.size()-1);
                        }
                        mAdapter.refresh();
                    }
                    break;
                // The add slot is restored whenever the confirm screen returns, because
                // onCommitDate may have removed it before sending.
                case CRASHCONFIRM:
                    changeAdapterData();
                    mAdapter.refresh();
                    break;
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Fixed coin type used to look up the balance when multiple coin types are enabled.
     */
    private String getCoinType() {
        return "01";
    }

    /**
     * Takes the balance text from the multi-coin model when that mode is enabled, otherwise from
     * the older balance model. Callers parse this text back into a number for limits and
     * remainders.
     */
    private CharSequence getAvailableBalanceDisplayText() {
        if (JMLCoinV2HomeActivity.isEnableJMLMPMutiCoinType()) {
            return NumberUtils.getPrice(JMLCoinExchangeBalanceModel.getInstance().getAvailableBalanceDisplayTextByType(getCoinType()));
        } else {
            return JMLCoinBalanceModel.getInstance().getCoinInfo().getAvailableBalanceOldDisplayText();
        }
    }

    /**
     * Loaded on first use and kept for the fragment's lifetime, so later configuration changes are
     * not picked up here.
     */
    private BigDecimal mCharge;

    /**
     * 最终的固定手续费
     */
    public BigDecimal getFinalCharge() {
        if (mCharge == null) {
            mCharge = Utils.obj2BigDecimal(CM01_LesseeCM.getExchangeCashCharge(), 0.0);
        }
        return mCharge;
    }

    private BigDecimal mCharge4Percentage;

    /**
     * 最终的按照百分比收取的手续费比例
     */
    public BigDecimal getFinalCharge4Percentage() {
        // The configured value is a whole percentage turned into a ratio with 10 decimal places,
        // e.g. 5 becomes 0.05.
        if (mCharge4Percentage == null) {
            mCharge4Percentage = Utils.obj2BigDecimal(CM01_LesseeCM.getExchangeCashCharge4Percentage(), 0.0).divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_EVEN);
        }
        return mCharge4Percentage;
    }

    /**
     * Checks the form in a fixed order and stops at the first failure with a toast: amount present
     * and non-zero, cost within balance, bank card present and of the expected form, phone present
     * and valid, and photos when they are required.
     */
    public void onCommitDate() {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(edtExchangeAmount.getText().toString())) {
            ToastEx.show(TextUtils.getString(R.string.p1089));
            return;
        }
        BigDecimal coin = Utils.obj2BigDecimal(edtExchangeAmount.getText());
        if (coin.compareTo(BigDecimal.ZERO) == 0) {
            ToastEx.show(TextUtils.getString(R.string.p1089));
            return;
        }
        // Compares the amount plus fee, not the amount alone, against the balance.
        if (getFinalCostPrice(coin).compareTo(Utils.obj2BigDecimal(getAvailableBalanceDisplayText(), 0.0)) > 0) {
            ToastEx.show(TextUtils.getString(R.string.p1093));
            return;
        }
        if (TextUtils.isEmptyOrOnlyWhiteSpace(edtBCnumber.getText().toString())) {
            ToastEx.show(TextUtils.getString(R.string.p1627));
            return;
        }
        if (CM01_LesseeCM.isNotExpectedBankCardNumber(getActivity(), edtBCnumber.getText().toString().trim())) {
            ToastEx.showLong(TextUtils.getString(R.string.p1626));
            return;
        }
        if (TextUtils.isEmptyOrOnlyWhiteSpace(edtTelephone.getText().toString())) {
            ToastEx.show(TextUtils.getString(R.string.p1264));
            return;
        }
        if (!CheckUtils.isMobilePhoneNumber(edtTelephone.getText().toString().trim())) {
            ToastEx.show(TextUtils.getString(R.string.p1267));
            return;
        }

        if(CM01_LesseeCM.getBoolOnlyFromMainServer("ExchangeCashMustTakePhoto", true)) {
            // Photos count as missing when the list is empty or holds only one entry with a blank
            // URL, i.e. just the add slot.
            if (gridViewlistPic.isEmpty() || (gridViewlistPic.size() == 1 && TextUtils.isEmptyOrOnlyWhiteSpace(gridViewlistPic.get(0).getApplyPicURL()))) {
                ToastEx.show(TextUtils.getString(R.string.p1054));
                return;
            }
        }
        // Cash is the typed amount, cost is the amount plus fee, and poundage is the fee alone,
        // all formatted by NumberUtils.getPrice.
        MS203_CoinApplyEntity ms203_coinApplyEntity = new MS203_CoinApplyEntity();
        ms203_coinApplyEntity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        ms203_coinApplyEntity.setApplyDate(VSfaInnerClock.getCurrentDateTime4DB());
        ms203_coinApplyEntity.setApplyRemark(edtExchangeDeclare.getText().toString().trim());
        ms203_coinApplyEntity.setApplyType("01");
        ms203_coinApplyEntity.setBankCardNO(edtBCnumber.getText().toString().trim());
        ms203_coinApplyEntity.setCash(NumberUtils.getPrice(coin));
        ms203_coinApplyEntity.setCostCoin(NumberUtils.getPrice(getFinalCostPrice(coin)));
        ms203_coinApplyEntity.setIsDelete("0");
        ms203_coinApplyEntity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        ms203_coinApplyEntity.setStatusKey("01");
        ms203_coinApplyEntity.setPhoneNumber(edtTelephone.getText().toString().trim());
        ms203_coinApplyEntity.setPoundage(NumberUtils.getPrice(getFinalPoundage(coin)));
        // This TID also becomes the ApplyID of every photo record, which links the photos to the
        // application.
        String tid = RandomUtils.getRrandomUUID();
        ms203_coinApplyEntity.setTID(tid);

        // A trailing add slot is dropped before sending.
        // Each remaining entry gets this apply TID, its own TID and a sequence from "0".
        if(!gridViewlistPic.isEmpty()) {
            if (!TextUtils.isEmpty(gridViewlistPic.get(gridViewlistPic.size() - 1).getApplyPicURL())) {

            } else {
                gridViewlistPic.remove(gridViewlistPic.size() - 1);
            }

            for (int i = 0; i < gridViewlistPic.size(); i++) {
                gridViewlistPic.get(i).setApplyID(tid);
                gridViewlistPic.get(i).setIsDelete("0");
                gridViewlistPic.get(i).setTID(RandomUtils.getRrandomUUID());
                gridViewlistPic.get(i).setSequence(String.valueOf(i));
            }
        }
        // The confirm screen gets the record and photo list as JSON; its return is handled under
        // CRASHCONFIRM in onActivityResult.
        Intent intent = new Intent(getActivity(), ConfirmPayActivity.class);
        intent.putExtra("TAG", 1);
        intent.putExtra("ExchangeCoin", coin.doubleValue());
        intent.putExtra("ms203_coinApplyEntity", JsonUtils.toJson(ms203_coinApplyEntity));
        intent.putExtra("ts81list", JsonUtils.toJson(gridViewlistPic));
        startActivityForResult(intent, CRASHCONFIRM);
    }

    /**
     * Total the balance must cover, e.g. 200 at 5% costs 210, or 202 with a fixed charge of 2.
     */
    private BigDecimal getFinalCostPrice(BigDecimal coin) {
        return coin.add(getFinalPoundage(coin));
    }


    /**
     * A fixed charge ignores the amount; a percentage multiplies the amount by the ratio. Any
     * other mode throws.
     */
    private BigDecimal getFinalPoundage(BigDecimal coin) {
        switch (CM01_LesseeCM.getExchangeChargeMode()){
            case CM01_LesseeCM.ExchangeChargeMode_fixed_charge:
                return getFinalCharge();
            case CM01_LesseeCM.ExchangeChargeMode_charge_in_percentage:
                return Utils.obj2BigDecimal(coin).multiply(getFinalCharge4Percentage());
        }
        throw new RuntimeException();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Cleared text resets both labels to zero and shows the untouched balance.
        if (s.toString().equals("")) {
            tvExchangeAmount.setText("0.00");
            tvFactorage.setText("0.00");
            tvSurplus.setText(getAvailableBalanceDisplayText());
        } else {
            BigDecimal coin = Utils.obj2BigDecimal(s.toString().trim(), 0.0);
            // A negative amount or one above 30000 shows a toast and clears the field; that
            // setText re-enters this method with empty text, which resets the labels.
            if (coin.doubleValue() < 0) {
                ToastEx.show(TextUtils.getString(R.string.p1091));
                edtExchangeAmount.setText("");
                return;
            } else if (coin.doubleValue() > 30000)
            {
                ToastEx.show(TextUtils.getString(R.string.p1092));
                edtExchangeAmount.setText("");
                return;
            }
            tvExchangeAmount.setText("-" + NumberUtils.getPrice(coin));
            BigDecimal balance = Utils.obj2BigDecimal(getAvailableBalanceDisplayText(), 0.0);
            // Going over the balance only warns here, and the labels then show a negative
            // remainder; onCommitDate rejects such an amount.
            if(getFinalCostPrice(coin).compareTo(balance)>0){
                ToastEx.show(TextUtils.getString(R.string.p1094));
            }
            switch (CM01_LesseeCM.getExchangeChargeMode()){
                case CM01_LesseeCM.ExchangeChargeMode_fixed_charge:
                    tvFactorage.setText(getFinalCharge().compareTo(BigDecimal.ZERO) != 0 ? "-" + NumberUtils.getPrice(getFinalCharge()) : "0.00");
                    tvSurplus.setText(NumberUtils.getPrice(balance.subtract(getFinalCostPrice(coin))));
                    break;
                case CM01_LesseeCM.ExchangeChargeMode_charge_in_percentage:
                    // In percentage mode the fee label shows the configured percentage followed by
                    // the fee it gives for this amount, or 0.00 when the rate is zero.
                    tvFactorage.setText(getFinalCharge4Percentage().compareTo(BigDecimal.ZERO) != 0 ? NumberUtils.getInt(CM01_LesseeCM.getExchangeCashCharge4Percentage()) + "%=" + NumberUtils.getPrice(coin.multiply(getFinalCharge4Percentage())) : "0.00");
                    tvSurplus.setText(NumberUtils.getPrice(balance.subtract(getFinalCostPrice(coin))));
                    break;
                default:
                    throw new RuntimeException();
            }

        }
    }
}
