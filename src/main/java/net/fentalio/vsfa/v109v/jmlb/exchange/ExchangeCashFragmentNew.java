/*
 * Runs the cash exchange request screen: the user enters an amount, picks an ID card and one of
 * its bank cards, enters a phone number, optionally attaches photos, and submits. Typing in the
 * amount field drives afterTextChanged, which recomputes the fee and remaining-balance summary and
 * discards any personal tax already fetched. onCommitDate validates the form, fetches the personal
 * tax first when it is required and not yet known, and then calls onSave. onSave packs the request
 * and its photo rows as JSON for the confirm-payment screen. The photo grid is rebuilt from the
 * photo panel's result in onActivityResult.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.CheckUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.EditTextEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.TextViewEx;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v109v.jmlb.adapter.ApplyforExchangeAdapter;
import net.fentalio.vsfa.v109v.jmlb.entity.JMLCoinBalanceModel;
import net.fentalio.vsfa.v109v.jmlb.entity.JMLCoinExchangeBalanceModel;
import net.fentalio.vsfa.v109v.jmlb.entity.JMLCoinIdCardBalanceModel;
import net.fentalio.vsfa.v109v.jmlb.setting.BankCardManagerActivity;
import net.fentalio.vsfa.v109v.jmlb.setting.OpenCameraTakeIDCardPhotoPanelActivity;
import net.fentalio.vsfa.v109v.jmlb.setting.TS116_IdentityBankCardEntity;
import net.fentalio.vsfa.v109v.jmlb.table.MS277_CoinApplyEntity;
import net.fentalio.vsfa.v109v.jmlb.table.TS81_CoinApplyPicsEntity;
import net.fentalio.vsfa.v109v.jmlb.v2.JMLCoinV2HomeActivity;

/**
 * Serves as the click listener for the photo grid and as the text watcher for the amount field, so
 * every edit of the amount passes through afterTextChanged.
 */
public class ExchangeCashFragmentNew extends VSfaBaseFragment implements AdapterView.OnItemClickListener, TextWatcher {
    /**
     * Request code for the confirm-payment screen. Any result from it restores the grid's placeholder.
     */
    private static final int CRASHCONFIRM = 4000;
    private static final String TAG = ExchangeCashFragmentNew.class.getSimpleName();
    /**
     * Request code for the photo panel; an OK result from it replaces the grid contents with the
     * returned photos.
     */
    private static final int TAKEPIC = 1001;
    /**
     * Holds the bank card number. It is filled only from the bank card dialog, and it is cleared
     * whenever the ID card selection changes.
     */
    private TextView edtBCnumber;
    private EditTextEx edtExchangeAmount;
    private EditTextEx edtExchangeDeclare;
    private EditTextEx edtTelephone;
    /**
     * Backing list shared with mAdapter: photo rows first, then at most one row with an empty
     * picture URL that acts as the take-photo cell.
     */
    private List<TS81_CoinApplyPicsEntity> gridViewlistPic;
    private ApplyforExchangeAdapter mAdapter;
    /**
     * Photos from the last panel result, passed back to the panel so that it reopens with them
     * already in place.
     */
    private List<PhotoPanelEntity> mLastTakePhotoList;
    private TextViewEx tvExchangeAmount;
    private TextViewEx tvFactorage;
    private TextViewEx tvSurplus;
    private TextView txvPersonalTax;
    /**
     * Personal tax as price text for the current amount and ID card; null means it still has to be
     * fetched before saving.
     */
    private String mPersonalTax;
    /**
     * ID card chosen in the dialog. It is needed for the bank card list, the tax query and
     * submission.
     */
    private JMLCoinIdCardBalanceModel.IdCardAndCrashedInfo mSelectedIdCardInfo;

    /**
     * Coin type from the host activity's argument bundle; null when that key is absent. It is used
     * both for the balance lookup and for the saved request.
     */
    @Nullable
    private String getCoinType() {
        return BundleHelper.getArgs(getActivity()).getString("CoinType");
    }

    /**
     * Finds all views and wires their listeners before the auto-fill block at the end runs. That
     * block sets the amount text, which fires afterTextChanged, and afterTextChanged uses
     * tvExchangeAmount, tvFactorage, tvSurplus and txvPersonalTax.
     */
    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_exchange_cash_new, container, false);

        ((TextViewEx) view.findViewById(R.id.jmlcoin_apply_exchangeProduct_account_balance)).setText(getAvailableBalanceDisplayText());
        tvSurplus = (TextViewEx) view.findViewById(R.id.jmlcoin_apply_exchangeCash_surplus);
        tvSurplus.setText(getAvailableBalanceDisplayText());

        edtExchangeAmount = (EditTextEx) view.findViewById(R.id.jmlcoin_apply_exchangeCash_detail_exchangeAmount);
        // Registered before any text is set, so the auto-filled amount below also updates the
        // summary.
        edtExchangeAmount.addTextChangedListener(this);
        edtExchangeDeclare = (EditTextEx) view.findViewById(R.id.jmlcoin_apply_exchangeCash_detail_exchangeDeclare);
        tvExchangeAmount = (TextViewEx) view.findViewById(R.id.jmlcoin_apply_exchangeCash_exchangeAmount);
        tvFactorage = (TextViewEx) view.findViewById(R.id.jmlcoin_apply_exchangeCash_factorage);
        TextView idCardNo = (TextView) view.findViewById(R.id.jmlcoin_apply_exchangeCash_detail_IdCardNo);
        idCardNo.setOnClickListener(new View.OnClickListener() {
            // Cache for the ID card list inside this listener: the first click loads the list
            // online, and later clicks reopen the dialog without a new request.
            List<JMLCoinIdCardBalanceModel.IdCardAndCrashedInfo> mIdCardList;

            @Override
            public void onClick(View v) {
                if (mIdCardList != null) {
                    showSelectDialog();
                    return;
                }
                // The dialog opens only from the callback, once the list has arrived and has been
                // stored.
                JMLCoinIdCardBalanceModel.requestOnline(getContext(), new Runnable1<List<JMLCoinIdCardBalanceModel.IdCardAndCrashedInfo>>() {
                    @Override
                    public void run(List<JMLCoinIdCardBalanceModel.IdCardAndCrashedInfo> idCardList) {
                        mIdCardList = idCardList;
                        showSelectDialog();
                    }
                });
            }

            private void showSelectDialog() {
                // Opens a single-choice dialog with the current selection preselected, found
                // through the equality listener below.
                MessageUtils.showSingleChoiceListDialog(getContext(), TextUtils.getString(R.string.h1148), mIdCardList, mSelectedIdCardInfo, new MessageUtils.OnItemDisplayListener<JMLCoinIdCardBalanceModel.IdCardAndCrashedInfo>() {
                    @Override
                    public CharSequence onItemDisplay(@NonNull JMLCoinIdCardBalanceModel.IdCardAndCrashedInfo idCardAndCrashedInfo) {
                        // Each row shows the card holder name padded to 20 characters, the card
                        // number and the formatted Crashed amount.
                        return String.format(TextUtils.getString(R.string.z1003),
                                TextUtils.padRight(idCardAndCrashedInfo.IdCardName, 20, ' '),
                                idCardAndCrashedInfo.IdCardNo,
                                NumberUtils.getPrice(idCardAndCrashedInfo.Crashed));
                    }
                }, new MessageUtils.OnItemEqualsListener<JMLCoinIdCardBalanceModel.IdCardAndCrashedInfo>() {
                    @Override
                    public boolean equals(@NonNull JMLCoinIdCardBalanceModel.IdCardAndCrashedInfo idCardAndCrashedInfo, @NonNull JMLCoinIdCardBalanceModel.IdCardAndCrashedInfo idCardAndCrashedInfo2) {
                        // Rows are matched by IdCardTid; a null Tid on the first row is compared
                        // as an empty string.
                        return TextUtils.valueOfNoNull(idCardAndCrashedInfo.IdCardTid).equals(idCardAndCrashedInfo2.IdCardTid);
                    }
                }, new MessageUtils.OnSingleItemsSelectedListener<JMLCoinIdCardBalanceModel.IdCardAndCrashedInfo>() {
                    @Override
                    public void OnSingleItemsSelected(@Nullable JMLCoinIdCardBalanceModel.IdCardAndCrashedInfo idCardAndCrashedInfo) {
                        // A null selection clears the label. The bank card is always cleared
                        // because bank cards are listed per ID card, and when tax applies, the old
                        // tax is dropped and fetched again for the new card.
                        mSelectedIdCardInfo = idCardAndCrashedInfo;
                        if (mSelectedIdCardInfo == null) {
                            idCardNo.setText(null);
                        } else {
                            idCardNo.setText(String.format("%s(%s)", idCardAndCrashedInfo.IdCardName, NumberUtils.getPrice(idCardAndCrashedInfo.Crashed)));
                        }
                        edtBCnumber.setText(null);
                        if (CM01_LesseeCM.isExchangeCashNeedPayTax()) {
                            mPersonalTax = null;
                            if (mSelectedIdCardInfo != null) {
                                refreshPersonalTaxOnline(null);
                            }
                        }
                    }
                });
            }
        });

        edtBCnumber = (TextView) view.findViewById(R.id.jmlcoin_apply_exchangeCash_detail_BCnumber);
        edtBCnumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bank card list depends on the ID card, so the user must choose an ID card
                // first.
                if (mSelectedIdCardInfo == null) {
                    ToastEx.show(TextUtils.getString(R.string.p1507));
                } else {
                    // Loads the bank cards stored for the chosen ID card; the callback receives
                    // key-value pairs whose value is the card number shown.
                    TS116_IdentityBankCardEntity.DAO.getListByIdCardTid(getContext(), mSelectedIdCardInfo.IdCardTid, new Runnable1<List<KeyValueEntity>>() {
                        @Override
                        public void run(@Nullable List<KeyValueEntity> list) {
                            // A detached fragment, a null list or an empty list all give the same
                            // toast, and no dialog opens.
                            if (getContext() == null || list == null || list.isEmpty()) {
                                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1372));
                                return;
                            }
                            // The current field text is wrapped as an entry with a null key so
                            // that it can be preselected; equality compares values only.
                            MessageUtils.showSingleChoiceListDialog(getContext(),
                                    getString(R.string.info_choose_backcard),
                                    list,
                                    new KeyValueEntity(edtBCnumber.getText().toString(), null),
                                    new MessageUtils.OnItemDisplayListener<KeyValueEntity>() {
                                        @Override
                                        public CharSequence onItemDisplay(@NonNull KeyValueEntity item) {
                                            return item.getValue();
                                        }
                                    },
                                    new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                                        @Override
                                        public boolean equals(@NonNull KeyValueEntity item1, @NonNull KeyValueEntity item2) {
                                            return item1.getValue().equals(item2.getValue());
                                        }
                                    },
                                    new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                                        @Override
                                        public void OnSingleItemsSelected(@Nullable KeyValueEntity keyValueEntity) {
                                            // Clearing the selection clears the field, and an
                                            // empty field later fails the bank card check in
                                            // onCommitDate.
                                            if (keyValueEntity == null) {
                                                edtBCnumber.setText(null);
                                            } else {
                                                edtBCnumber.setText(keyValueEntity.getValue());
                                            }
                                        }
                                    });
                        }
                    });

                }

            }
        });
        view.findViewById(R.id.btnSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens bank card management; cards added there appear the next time this field is
                // clicked.
                startActivity(new Intent(getContext(), BankCardManagerActivity.class));
            }
        });
        edtTelephone = (EditTextEx) view.findViewById(R.id.jmlcoin_apply_exchangeCash_detail_telephone);
        // Prefills the phone number from the last login; the user can still edit it.
        edtTelephone.setText(VSfaConfig.getLastLoginEntity().getPersonPhone());

        txvPersonalTax = (TextView) view.findViewById(R.id.txvPersonalTax);
        txvPersonalTax.setText(TextUtils.getString(R.string.z2163));
        txvPersonalTax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first click fetches the tax. After a tax is known, a click opens the web tax
                // page, but only when that page is enabled.
                if (mPersonalTax == null) {
                    refreshPersonalTaxOnline(null);
                } else {
                    if (CM01_LesseeCM.EnableShowPayTaxH5()) {
                        if (mSelectedIdCardInfo == null) {
                            ToastEx.show(TextUtils.getString(R.string.p1506));
                            return;
                        }
                        // A blank or unparsable amount is sent to the page as 0.0.
                        BigDecimal cash = Utils.obj2BigDecimal(edtExchangeAmount.getText(), 0.0);
                        // Appends the current amount and ID card number as query parameters to the
                        // web service URL of the tax page.
                        String url = String.format("%s&current_amount=%s&IDCardNumber=%s", ServerConfig.getWebServiceUrl("/H5/Module/Pay/PersonalTax.html", ""), cash, mSelectedIdCardInfo.IdCardNo);
                        Intent intent = new Intent(getContext(), WebActivity.class);
                        intent.putExtra("url", url);
                        startActivity(intent);
                    }
                }
            }
        });
        ((View)(txvPersonalTax.getParent())).setVisibility(CM01_LesseeCM.isExchangeCashNeedPayTax() ? View.VISIBLE : View.GONE);
        // When the web tax page is disabled, the label's compound drawables are removed, because
        // clicking it then does nothing once the tax is known.
        if (!CM01_LesseeCM.EnableShowPayTaxH5()) {
            txvPersonalTax.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        }

        GridView gridView = (GridView) view.findViewById(R.id.gridView1);
        // The list is created and given its first empty take-photo row before the adapter wraps
        // it.
        gridViewlistPic = new ArrayList<>();
        changeAdapterData();
        mAdapter = new ApplyforExchangeAdapter(getActivity(), R.layout.item_view_only_image, gridViewlistPic);
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(this);
        gridView.setLongClickable(false);
        gridView.setOnLongClickListener(null);
        // The grid is registered for a context menu after long clicks are turned off on it; the
        // menu callbacks are not part of this class.
        registerForContextMenu(gridView);


        // When the whole balance must be exchanged, the amount is locked and prefilled. With fee
        // mode "01" and charge mode "01", a balance of 100 and a fixed charge of 5 give 95; if the
        // balance does not exceed the charge, nothing is filled.
        if (CM01_LesseeCM.isMustExchangeAllValidCash()) {
            edtExchangeAmount.setEnabled(false);
            BigDecimal availableBalance = Utils.obj2BigDecimal(getAvailableBalanceDisplayText());
            if("01".equals(CM01_LesseeCM.getPoundagePayMode())) {
                BigDecimal exchangeCashCost;
                switch (CM01_LesseeCM.getExchangeChargeMode()) {
                    case "01": {//固定数，不支持100%
                        if (availableBalance.compareTo(getFinalCharge()) > 0) {
                            //最大额度数值 =  总额度 - 手续费
                            exchangeCashCost = availableBalance.subtract(getFinalCharge());
                            edtExchangeAmount.setText(NumberUtils.getPrice(exchangeCashCost));
                        }
                    }
                    break;
                    case "02": {//按比例扣率百分比的直接使用
                        // The amount x satisfies x + x*p = balance, so x = balance / (1 + p). For
                        // a balance of 290 and p = 0.45, x = 290 / 1.45 = 200, and the fee is 90.
                        BigDecimal available_money = availableBalance.divide(BigDecimal.ONE.add(getFinalCharge4Percentage()), 10, RoundingMode.HALF_EVEN);
                        edtExchangeAmount.setText(NumberUtils.getPrice(available_money));
                    }
                    break;
                    default:
                        // Any charge mode other than "01" or "02" makes view creation fail.
                        throw new RuntimeException();
                }
            }else {
                // In the other fee modes, the fee is not taken from the balance, so a positive
                // balance is prefilled in full.
                if (Utils.obj2BigDecimal(availableBalance, 0.0).compareTo(BigDecimal.ZERO) > 0) {
                    edtExchangeAmount.setText(NumberUtils.getPrice(Utils.obj2BigDecimal(availableBalance, 0.0)));
                }
            }
        }

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every cell opens the photo panel, whatever its position; the panel receives all current
        // photos and handles adding and removing them itself.
        PhotoPanelArgs photoArgs = new PhotoPanelArgs();
        photoArgs.Name = "兑换申请拍照";
        photoArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
        photoArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
        photoArgs.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount();
        // The panel saves its photos in the parent folder of the configured user photo file.
        photoArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
        photoArgs.PhotoList = mLastTakePhotoList;

        Intent intent = new Intent();
        intent.setClass(requireContext(), OpenCameraTakeIDCardPhotoPanelActivity.class);
        intent.putExtra("通过Intent传送参数的KEY", photoArgs);
        startActivityForResult(intent, TAKEPIC);
    }


    /**
     * 列表为空，或最后一项已有照片且未达上限时，追加一个用于拍照的空项
     */
    private void changeAdapterData() {
        // A take-photo row is appended to an empty list, or after a filled last row while fewer
        // than the maximum rows exist. With a maximum of 3, the list [photo, photo] becomes
        // [photo, photo, empty].
        if (gridViewlistPic.size() == 0 || (!TextUtils.isEmpty(gridViewlistPic.get(gridViewlistPic.size() - 1).getApplyPicURL()) &&
                gridViewlistPic.size() < VSfaConfig.getImageMaxTakeCount())) {
            gridViewlistPic.add(gridViewlistPic.size(), new TS81_CoinApplyPicsEntity());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results from the photo panel leave the grid untouched.
        if (resultCode != Activity.RESULT_OK && requestCode != CRASHCONFIRM) {
            return;
        }
        switch (requestCode) {
            case TAKEPIC:
                // The panel's result arguments are read from the returned intent, and the photo
                // list is kept for the next time the panel opens.
                PhotoPanelArgs args = PhotoPanelActivity.getPhotoPanelArgs(data);
                mLastTakePhotoList = args.PhotoList;
                // An empty result leaves the grid with only the empty entry.
                if (mLastTakePhotoList == null || mLastTakePhotoList.isEmpty()) {
                    gridViewlistPic.clear();
                    changeAdapterData();
                    mAdapter.refresh();
                    return;
                }
                String saveFolderPath = VSfaConfig.getImageSDFolderPath();

                // Rebuilds the grid with the empty row first, then inserts each photo just before
                // it, so the empty row always stays last. Two photos give [p1, p2, empty].
                gridViewlistPic.clear();
                gridViewlistPic.add(new TS81_CoinApplyPicsEntity());
                for (PhotoPanelEntity entity : args.PhotoList) {
                    TS81_CoinApplyPicsEntity picEntity = new TS81_CoinApplyPicsEntity();
                    picEntity.setApplyPicURL(entity.getOriginalPath4save());
                    gridViewlistPic.add(gridViewlistPic.size() - 1, picEntity);
                }
                // When the photos reach the maximum, the empty row is dropped. With a maximum of
                // 3, [p1, p2, p3, empty] has size 4, 4 - 1 equals 3, and the grid becomes [p1, p2,
                // p3].
                if (gridViewlistPic.size() - 1 == VSfaConfig.getImageMaxTakeCount()) {
                    gridViewlistPic.remove(gridViewlistPic.size() - 1);
                }
                mAdapter.refresh();
                break;
            case CRASHCONFIRM:
                // onSave removed the empty row before opening the confirm screen, so it is added
                // back here, whatever the result code.
                changeAdapterData();
                mAdapter.refresh();
                break;
        }
    }

    /**
     * 点击确定 ， 保存数据
     */
    public void onCommitDate() {

        // Checks run in this order, and each failure shows a toast and stops: amount, ID card,
        // total limit, balance, bank card, phone, photos. Only after all of them pass is the tax
        // fetched, if needed, and the request saved.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(edtExchangeAmount.getText().toString())) {
            ToastEx.show(TextUtils.getString(R.string.p1089));
            return;
        }
        // An amount that parses to zero is rejected with the same message as an empty one.
        if (Utils.obj2BigDecimal(edtExchangeAmount.getText()).compareTo(BigDecimal.ZERO) == 0) {
            ToastEx.show(TextUtils.getString(R.string.p1089));
            return;
        }
        if(mSelectedIdCardInfo == null){
            ToastEx.show(TextUtils.getString(R.string.p1506));
            return;
        }
        if(CM01_LesseeCM.isNeedLimitExchangeAmount()) {
            BigDecimal limitAmount = new BigDecimal(5000);
            // Adds the amount already exchanged on this ID card to the new amount. For example,
            // 4800 plus 300 equals 5100, which is above 5000, so the request is rejected.
            BigDecimal totalExchangedCash = Utils.obj2BigDecimal(mSelectedIdCardInfo.Crashed, 0.0).add(Utils.obj2BigDecimal(edtExchangeAmount.getText(), 0.0));
            if (totalExchangedCash.compareTo(limitAmount) > 0) {
                ToastEx.show(TextUtils.getString(R.string.p1492));
                return;
            }
        }

        // In fee mode "01", the fee is paid from the balance, so the amount plus its fee must fit
        // within the balance.
        if("01".equals(CM01_LesseeCM.getPoundagePayMode())) {
            if(getFinalCostPrice(Utils.obj2BigDecimal(edtExchangeAmount.getText().toString().trim(), 0.0)).compareTo(Utils.obj2BigDecimal(getAvailableBalanceDisplayText(), 0.0)) > 0) {
                ToastEx.show(TextUtils.getString(R.string.p1093));
                return;
            }
        }else{
            // In the other fee modes, only the amount itself is compared with the balance.
            if (Utils.obj2BigDecimal(edtExchangeAmount.getText().toString().trim(), 0.0).compareTo(Utils.obj2BigDecimal(getAvailableBalanceDisplayText(), 0.0)) > 0) {
                ToastEx.show(TextUtils.getString(R.string.p1095));
                return;
            }
        }

        if (TextUtils.isEmptyOrOnlyWhiteSpace(edtBCnumber.getText().toString())) {
            ToastEx.show(TextUtils.getString(R.string.p1627));
            return;
        }
        // Format check on the trimmed card number; its rules are defined by CM01_LesseeCM.
        if(CM01_LesseeCM.isNotExpectedBankCardNumber(getActivity(), edtBCnumber.getText().toString().trim())){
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
        // Photos are required unless the main server setting turns this off (the default is true).
        // A list holding only the blank take-photo row counts as having no photos.
        if (CM01_LesseeCM.getBoolOnlyFromMainServer("ExchangeCashMustTakePhoto", true) &&
                (gridViewlistPic.isEmpty() || (gridViewlistPic.size() == 1 && TextUtils.isEmptyOrOnlyWhiteSpace(gridViewlistPic.get(0).getApplyPicURL())))) {
            ToastEx.show(TextUtils.getString(R.string.p1054));
            return;
        }

        // When tax applies and has not been fetched, saving is deferred to the fetch's success
        // callback; if the fetch fails, onSave is never called.
        if(CM01_LesseeCM.isExchangeCashNeedPayTax()){
            if(mPersonalTax == null){//判断个税金额是否算出
                refreshPersonalTaxOnline(new Runnable() {
                    @Override
                    public void run() {
                        onSave();
                    }
                });
                return;
            }
        }
        onSave();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Fee for a given amount: charge mode "01" gives the fixed charge, and "02" gives the amount
     * times the rate. For example, 200 at a rate of 0.45 gives 90.
     */
    private BigDecimal getFinalPoundage(BigDecimal exchangeCash){
        switch (CM01_LesseeCM.getExchangeChargeMode()) {
            case "01"://固定数
                return getFinalCharge();
            case "02"://按比例扣率百分比的直接使用
                return Utils.obj2BigDecimal(exchangeCash).multiply(getFinalCharge4Percentage());
        }
        // Reached for any charge mode other than "01" or "02".
        throw new RuntimeException();
    }
    /**
     * Total deducted from the balance in fee mode "01". For example, 200 plus a fee of 90 gives
     * 290.
     */
    private BigDecimal getFinalCostPrice(BigDecimal exchangeCash){
        return exchangeCash.add(getFinalPoundage(exchangeCash));
    }

    /**
     * The charge is read from configuration once, then cached for the life of this fragment; a
     * missing value becomes 0.0.
     */
    public BigDecimal getFinalCharge() {
        if(mCharge == null){
            mCharge = Utils.obj2BigDecimal(CM01_LesseeCM.getExchangeCashCharge(), 0.0);//现金兑换手续费
        }
        return mCharge;
    }
    /**
     * The configured percentage is divided by 100 to 10 decimal places, so 45 becomes 0.45; it is
     * cached like the fixed charge.
     */
    public BigDecimal getFinalCharge4Percentage() {
        if(mCharge4Percentage == null){
            mCharge4Percentage = Utils.obj2BigDecimal(CM01_LesseeCM.getExchangeCashCharge4Percentage(), 0.0)//现金兑换按比例扣率百分比 45=45%
                    .divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_EVEN);
        }
        return mCharge4Percentage;
    }
    private BigDecimal mCharge;
    private BigDecimal mCharge4Percentage;

    /**
     * Builds the request header from the form and the login. The header's TID is also set as
     * ApplyID on every photo row. Both are sent as JSON to the confirm screen, whose result is
     * handled under CRASHCONFIRM.
     */
    private void onSave() {
        BigDecimal exchangeCash = Utils.obj2BigDecimal(edtExchangeAmount.getText());
        MS277_CoinApplyEntity entity = new MS277_CoinApplyEntity();
        entity.setCoinType(getCoinType());
        entity.setApplyDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        entity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        entity.setApplyDate(VSfaInnerClock.getCurrentDateTime4DB());
        entity.setApplyRemark(edtExchangeDeclare.getText().toString().trim());
        entity.setApplyType("01");
        entity.setBankCardNO(edtBCnumber.getText().toString().trim());
        entity.setCash(NumberUtils.getPrice(exchangeCash));
        // The fee is always recorded. CostCoin includes the fee only in mode "01"; in other modes
        // it equals the cash amount.
        entity.setPoundage(NumberUtils.getPrice(getFinalPoundage(exchangeCash)));
        entity.setPoundagePayMode(CM01_LesseeCM.getPoundagePayMode());
        if("01".equals(CM01_LesseeCM.getPoundagePayMode())) {
            entity.setCostCoin(NumberUtils.getPrice(getFinalCostPrice(exchangeCash)));
        }else{
            entity.setCostCoin(NumberUtils.getPrice(exchangeCash));
        }
        entity.setIsDelete("0");
        entity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        entity.setStatusKey("01");
        entity.setPhoneNumber(edtTelephone.getText().toString().trim());
        // mPersonalTax is whatever was last fetched and is null when tax does not apply. After-tax
        // cash is the cash minus the tax, so 200 minus 10 gives 190.
        entity.setTax(mPersonalTax);
        entity.setAfterTaxCash(NumberUtils.getPrice(Utils.obj2BigDecimal(entity.getCash()).subtract(Utils.obj2BigDecimal(entity.getTax()))));
        // One generated id serves as the request's TID and as the ApplyID of each photo row, which
        // links them on the server.
        String adrandomUUID = RandomUtils.getRrandomUUID();//申请附表的申请单号全部用同一个，APP生成
        entity.setTID(adrandomUUID);


        if (!gridViewlistPic.isEmpty()) {
            // An empty trailing entry is removed so that photos alone are sent.
            if (TextUtils.isEmpty(gridViewlistPic.get(gridViewlistPic.size() - 1).getApplyPicURL())) {//移除集合中的最后一个添加按钮对象
                gridViewlistPic.remove(gridViewlistPic.size() - 1);
            }

            // Photo rows are numbered 0, 1, 2 in grid order, and each row gets its own TID.
            for (int i = 0; i < gridViewlistPic.size(); i++) {
                gridViewlistPic.get(i).setApplyID(adrandomUUID);
                gridViewlistPic.get(i).setIsDelete("0");
                gridViewlistPic.get(i).setTID(RandomUtils.getRrandomUUID());
                gridViewlistPic.get(i).setSequence(String.valueOf(i));//设置序号
            }
        }
        // Only the amount travels as a double; the header and the photo rows are serialized as
        // JSON strings.
        Intent intent = new Intent(getActivity(), ConfirmPayActivityNew.class);
        intent.putExtra("TAG", 1);
        intent.putExtra("ExchangeCoin", exchangeCash.doubleValue());
        intent.putExtra("ms203_coinApplyEntity", JsonUtils.toJson(entity));//传申请主表对象
        intent.putExtra("ts81list", JsonUtils.toJson(gridViewlistPic));//申请附表
        startActivityForResult(intent, CRASHCONFIRM);
    }

    /**
     * Response shape of the tax query; the tax is read from result.Data.Tax.
     */
    private static class ApiResponse4PersonalTax extends AsyncBaseEntity<ApiResponse4PersonalTax>{
        public double Tax;
    }
    /**
     * Does nothing when tax does not apply, and shows a toast when no ID card is chosen or the
     * amount is zero or blank. Otherwise it shows a pending label, queries the tax for the card
     * number and the trimmed amount, and runs onSuccess only after the tax has been stored.
     */
    private void refreshPersonalTaxOnline(@Nullable final Runnable onSuccess){
        if(!CM01_LesseeCM.isExchangeCashNeedPayTax()){
            return;
        }
        if(mSelectedIdCardInfo == null){
            ToastEx.show(TextUtils.getString(R.string.p1506));
            return;
        }
        // A blank or unparsable amount parses to 0.0 and is treated like a zero amount.
        if (Utils.obj2double(edtExchangeAmount.getText().toString().trim(), 0.0) == 0) {
            ToastEx.show(TextUtils.getString(R.string.p1089));
            return;
        }

        if(txvPersonalTax != null) {
            txvPersonalTax.setText(TextUtils.getString(R.string.z2201));
        }
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse4PersonalTax>()
                .setActionName("JML.CoinV2.QueryTax")
                .addRequestParams("IDCardNumber", mSelectedIdCardInfo.IdCardNo)
                .addRequestParams("Cash", edtExchangeAmount.getText().toString().trim())
                .setOnError(new AsyncGetInterface4.OnRequestErrorListener() {
                    @Override
                    public void onRequestError(@NonNull Exception error) {
                        // On failure, the tax is kept null so that the next save attempt fetches
                        // it again; the error message is shown in a dialog.
                        mPersonalTax = null;
                        if(txvPersonalTax != null) {
                            txvPersonalTax.setText(TextUtils.getString(R.string.z2164));
                        }
                        MessageUtils.showOkMessageBox(getContext(), "", error.getMessage());
                    }
                })
                .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<ApiResponse4PersonalTax>() {
                    @Override
                    public void onRequestSuccess(@NonNull ApiResponse4PersonalTax result) {
                        if(txvPersonalTax != null) {
                            // The tax text is stored in mPersonalTax inside this null check, and
                            // the same text is shown on the label.
                            txvPersonalTax.setText(mPersonalTax = NumberUtils.getPrice(result.Data.Tax));
                        }
                        if (onSuccess != null) {
                            onSuccess.run();
                        }
                    }
                })
                .requestAsyncWithDialog(getContext(), ApiResponse4PersonalTax.class);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Tax depends on the amount, so any earlier figure is discarded.
        if (CM01_LesseeCM.isExchangeCashNeedPayTax()) {
            mPersonalTax = null;
            if (txvPersonalTax != null) {
                txvPersonalTax.setText(TextUtils.getString(R.string.z2163));
            }
        }
        // Empty text resets the summary to zeros and the full balance. The clears below also lead
        // back here, because setting empty text fires this method again.
        if(s.toString().equals("")){
            tvExchangeAmount.setText("0.00");
            tvFactorage.setText("0.00");
            tvSurplus.setText(getAvailableBalanceDisplayText());
            return;
        }
        // Unparsable text becomes 0.0, so it shows as a zero exchange.
        BigDecimal exchangeCash = Utils.obj2BigDecimal(s.toString().trim(), 0.0);
        if(exchangeCash.doubleValue() < 0){
            ToastEx.show(TextUtils.getString(R.string.p1091));
            // Clearing the field re-enters this method with empty text, which resets the summary.
            edtExchangeAmount.setText("");
            return;
        }
        // Amounts above 30000 are refused outright and the field is cleared.
        if(exchangeCash.doubleValue() > 30000){
            ToastEx.show(TextUtils.getString(R.string.p1092));
            edtExchangeAmount.setText("");
            return;
        }
        tvExchangeAmount.setText("-" + NumberUtils.getPrice(exchangeCash));
        BigDecimal availableBalance = Utils.obj2BigDecimal(getAvailableBalanceDisplayText(), 0.0);
        if("01".equals(CM01_LesseeCM.getPoundagePayMode())) {
            // An amount that does not fit still updates the summary; the toast only warns, and
            // onCommitDate blocks the save.
            if(getFinalCostPrice(exchangeCash).compareTo(availableBalance) > 0){
                ToastEx.show(TextUtils.getString(R.string.p1094));
            }
            ((View)tvFactorage.getParent()).setVisibility(View.VISIBLE);
            switch (CM01_LesseeCM.getExchangeChargeMode()) {
                case "01": {//固定数，不支持100%
                    // A zero fixed charge shows 0.00; otherwise the charge is shown as a
                    // deduction, and the surplus subtracts the amount plus the charge.
                    tvFactorage.setText(getFinalCharge().compareTo(BigDecimal.ZERO) != 0 ? "-" + NumberUtils.getPrice(getFinalCharge()) : "0.00");
                    tvSurplus.setText(NumberUtils.getPrice(availableBalance.subtract(getFinalCostPrice(exchangeCash))));
                }
                break;
                case "02": {//按比例扣率百分比的直接使用
                    // Shows the configured percentage together with the computed fee. At 45% with
                    // an amount of 200, the fee is 90, and the surplus for a balance of 290 is 0.
                    tvFactorage.setText(getFinalCharge4Percentage().compareTo(BigDecimal.ZERO) != 0 ? NumberUtils.getInt(CM01_LesseeCM.getExchangeCashCharge4Percentage()) + "%=" + NumberUtils.getPrice(exchangeCash.multiply(getFinalCharge4Percentage())) : "0.00");
                    tvSurplus.setText(NumberUtils.getPrice(availableBalance.subtract(getFinalCostPrice(exchangeCash))));
                }
                break;
                default:
                    throw new RuntimeException();
            }
        }else{
            // In the other fee modes, the fee is not deducted here: the surplus is the balance
            // minus the amount, and the fee row is hidden when the server setting, which defaults
            // to true, asks for it.
            if(exchangeCash.compareTo(availableBalance) > 0) {
                ToastEx.show(TextUtils.getString(R.string.p1096));
            }
            if(CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("ExchangeCashPoundagePayMode2HideAppView", true)) {
                ((View) tvFactorage.getParent()).setVisibility(View.GONE);
            }
            tvSurplus.setText(NumberUtils.getPrice(availableBalance.subtract(exchangeCash)));
        }

    }

    /**
     * With several coin types enabled, the balance is looked up for this fragment's coin type;
     * otherwise the single balance model supplies its own display text.
     */
    private CharSequence getAvailableBalanceDisplayText() {
        if(JMLCoinV2HomeActivity.isEnableJMLMPMutiCoinType()){
            return NumberUtils.getPrice(JMLCoinExchangeBalanceModel.getInstance().getAvailableBalanceDisplayTextByType(getCoinType()));
        }else {
            return JMLCoinBalanceModel.getInstance().getCoinInfo().getAvailableBalanceNewDisplayText();
        }
    }

}
