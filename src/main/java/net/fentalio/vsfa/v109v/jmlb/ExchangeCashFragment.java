/*
 * Runs a form for turning the available coin balance into a cash withdrawal request, with amount,
 * remark, bank card, phone number and optional photos. Typing in the amount field re-runs
 * afterTextChanged, which redraws the amount, fee and remaining-balance labels. onCommitDate
 * checks the fields in a fixed order, builds the request entity and its photo rows, and starts
 * ConfirmPayActivity with them as JSON. The photo grid and its adapter share gridViewlistPic,
 * which usually ends with one empty-URL entry that acts as the "add photo" cell. That entry is
 * removed once the list is full and re-added by changeAdapterData.
 */
package net.fentalio.vsfa.v109v.jmlb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.CheckUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.EditTextEx;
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
import net.fentalio.vsfa.v109v.jmlb.entity.JMLCoinBalanceModel;
import net.fentalio.vsfa.v109v.jmlb.table.MS203_CoinApplyEntity;
import net.fentalio.vsfa.v109v.jmlb.table.TS81_CoinApplyPicsEntity;

public class ExchangeCashFragment extends VSfaBaseFragment implements AdapterView.OnItemClickListener, TextWatcher {
    private static final String TAG = "ExchangeCashFragment";
    private EditTextEx edtExchangeAmount, edtExchangeDeclare, edtBCnumber, edtTelephone;
    private TextViewEx tvSurplus, tvExchangeAmount, tvFactorage;
    /**
     * Request code for the photo panel; onActivityResult uses it to add the returned photos to the
     * grid.
     */
    private final static int TAKEPIC=1001;
    private AdapterView.AdapterContextMenuInfo selectedMenuInfo = null;
    private ApplyforExchangeAdapter mAdapter;
    /**
     * Fee text formatted by NumberUtils.getPrice in onCreateView. It must be set before any amount
     * text is entered, because afterTextChanged and onCommitDate both add it to the amount.
     */
    private String Poundage; //手续费
    /**
     * Backing list of the photo grid adapter. All real photos have a URL; only the trailing
     * placeholder has an empty one.
     */
    private List<TS81_CoinApplyPicsEntity> gridViewlistPic;
    /**
     * Request code for ConfirmPayActivity. onActivityResult handles it whatever the result code
     * is.
     */
    private static final int CRASHCONFIRM = 4000;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * The fee comes from the Poundage field, not from this method's input. Example: balance 100,
     * fee 2.00, typed 50 gives amount -50, fee -2.00 and remaining 48 (100 - 50 - 2), each
     * formatted by NumberUtils.getPrice.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // An empty field resets both labels to zero and shows the whole available balance as
        // remaining.
        if (s.toString().equals("")) {
            tvExchangeAmount.setText("0.00");
            tvFactorage.setText("0.00");
            tvSurplus.setText(JMLCoinBalanceModel.getInstance().getCoinInfo().getAvailableBalance());

        } else {
            // Passes 0 as the fallback value for the conversion.
            BigDecimal EA = Utils.obj2BigDecimal(s.toString().trim(), 0d);
            if (EA.doubleValue() < 0) {
                ToastEx.show("兑换金额不能为负数");
                // Clearing the field calls this method again with empty text, so the labels reset
                // through the branch above.
                edtExchangeAmount.setText("");

            } else if (EA.doubleValue() > 30000) {
                ToastEx.show("兑换金额不能大于3万元!");
                edtExchangeAmount.setText("");

            } else {
                // 判断兑换金额和手续费是否大于余额
                BigDecimal AA = Utils.obj2BigDecimal(JMLCoinBalanceModel.getInstance().getCoinInfo().getAvailableBalance(), 0d);
                BigDecimal PG = Utils.obj2BigDecimal(Poundage, 0d);
                // Only a warning: the labels are still updated, and onCommitDate repeats the same
                // check to block submission.
                if (PG.add(EA).compareTo(AA) > 0) {
                    ToastEx.show("兑换金额和手续费之和超出可兑账户余额，请重新输入");
                }

                tvExchangeAmount.setText(String.valueOf("-" + NumberUtils.getPrice(EA)));
                // A negative configured fee is only logged, and the fee label keeps its previous
                // text. The remaining balance below still subtracts that fee.
                if (Utils.obj2double(Poundage, 0D) < 0) {
                    LogEx.e("后台兑现金手续费设置错误，为负值！");
                } else if (Utils.obj2double(Poundage, 0D) == 0) {
                    tvFactorage.setText("0.00");
                } else {

                    tvFactorage.setText(String.valueOf("-" + Poundage));
                }
                // Remaining balance is available balance minus amount minus fee, and may go
                // negative when the warning above fired.
                tvSurplus.setText(NumberUtils.getPrice(AA.subtract(EA).subtract(PG)));
            }

        }
    }
    /**
     * Adds the empty placeholder at the end when the list is empty, or when the last entry has a
     * URL and the list is below the configured maximum. Example with maximum 3: [a,b] becomes
     * [a,b,empty], while [a,b,c] stays as it is.
     */
    private void changeAdapterData(){
        if(gridViewlistPic.size()!=0){
            // The list already ends with a placeholder, or it is full, so nothing is added.
            if(TextUtils.isEmpty(gridViewlistPic.get(gridViewlistPic.size()-1).getApplyPicURL())||gridViewlistPic.size()>=VSfaConfig.getImageMaxTakeCount()){
                return;
            }
        }
        gridViewlistPic.add(gridViewlistPic.size(),new TS81_CoinApplyPicsEntity());
    }
    /**
     * The whole card number must match the regular expression stored under configuration key C358.
     * An empty rule shows an error box and returns false, so submission stops.
     */
    public boolean checkBankCard(String BankCardNO) {
        String regularExpression = CM01_LesseeCM.getValue("C358");

        if (TextUtils.isEmptyOrOnlyWhiteSpace(regularExpression)) {
            MessageUtils.showErrorMessageBox(getActivity(), "", "服务器配置的银行卡号验证规则为空!", false);

            return false;
        } else {
            Pattern pattern = Pattern.compile(regularExpression);
            Matcher matcher = pattern.matcher(BankCardNO);
            if (matcher.matches()) {
                return true;
            } else {
                return false;
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not OK are ignored for the photo panel. The confirm screen always falls
        // through, so the placeholder removed in onCommitDate is restored even when the user
        // cancels.
        if (resultCode != Activity.RESULT_OK && requestCode != CRASHCONFIRM) return;
        switch (requestCode) {
            case TAKEPIC:
                PhotoPanelArgs retArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
                if (retArgs.PhotoList != null && !retArgs.PhotoList.isEmpty()) {
                    String sdPath = VSfaConfig.getImageSDFolderPath();
                    for (PhotoPanelEntity picInfo : retArgs.PhotoList) {
                        TS81_CoinApplyPicsEntity temp = new TS81_CoinApplyPicsEntity();
                        // Stores the path with the image folder path text removed from it.
                        temp.setApplyPicURL(picInfo.getOriginalPath().replace(sdPath, ""));

                        // Each photo goes just before the last element, so the placeholder stays
                        // at the end. This relies on the camera being opened only from the
                        // placeholder cell.
                        gridViewlistPic.add(gridViewlistPic.size()-1,temp);
                    }
                    int maxSize = VSfaConfig.getImageMaxTakeCount();
                    // Example with maximum 3: [a,empty] plus two photos gives [a,b,c,empty]. Since
                    // 4 - 1 equals 3, the placeholder is dropped.
                    if(gridViewlistPic.size()-1==maxSize){
                        gridViewlistPic.remove(gridViewlistPic.size()-1);
                    }
                    mAdapter.refresh();
                }
                break;
            case CRASHCONFIRM:
                changeAdapterData();
                mAdapter.refresh();
            default:
                break;
        }
    }

    /**
     * Checks run in order and the first failure shows a toast and stops: amount present, amount
     * not zero, amount plus fee within the balance, card number present, card number matches the
     * rule, phone present, phone format valid.
     */
    public void onCommitDate() {

        if (TextUtils.isEmptyOrOnlyWhiteSpace(edtExchangeAmount.getText().toString())) {
            ToastEx.show("兑换的金额不能为空");
        } else if (Utils.obj2double(edtExchangeAmount.getText().toString().trim(), 0D) == 0) {
            ToastEx.show("兑换的金额不能为 0");
        } else if (Utils.obj2BigDecimal(edtExchangeAmount.getText().toString().trim(), 0d)
                    .add(Utils.obj2BigDecimal(Poundage, 0d))
                    .compareTo(Utils.obj2BigDecimal(JMLCoinBalanceModel.getInstance().getCoinInfo().getAvailableBalance(),0d))>0) {
            ToastEx.show("兑换金额和手续费之和超出可兑账户余额");
        } else if (TextUtils.isEmptyOrOnlyWhiteSpace(edtBCnumber.getText().toString())) {
            ToastEx.show("银行卡号不能为空");
        } else if (!checkBankCard(edtBCnumber.getText().toString().trim())) {
            ToastEx.showLong("银行卡号不符合要求");
        } else if (TextUtils.isEmptyOrOnlyWhiteSpace(edtTelephone.getText().toString())) {
            ToastEx.show("手机号码不能为空");
        } else if (!CheckUtils.isMobilePhoneNumber(edtTelephone.getText().toString().trim())) {
            ToastEx.show("手机号码格式有误");
        } else {
            MS203_CoinApplyEntity ms203_coinApplyEntity = new MS203_CoinApplyEntity();
            ms203_coinApplyEntity.setAccountID(VSfaApplication.getInstance().getLoginEntity().getAccountID());
            ms203_coinApplyEntity.setApplyDate(VSfaInnerClock.getCurrentDateTime4DB());
            ms203_coinApplyEntity.setApplyRemark(edtExchangeDeclare.getText().toString().trim());
            ms203_coinApplyEntity.setApplyType("01");
            ms203_coinApplyEntity.setBankCardNO(edtBCnumber.getText().toString().trim());
            ms203_coinApplyEntity.setCash(edtExchangeAmount.getText().toString().trim());
            // Total coins spent is the amount plus the fee, computed as doubles and then
            // formatted.
            ms203_coinApplyEntity.setCostCoin(NumberUtils.getPrice((Utils.obj2double(edtExchangeAmount.getText().toString().trim(), 0D)) + (Utils.obj2double(Poundage, 0D))));
            ms203_coinApplyEntity.setIsDelete("0");
            ms203_coinApplyEntity.setPersonID(VSfaApplication.getInstance().getLoginEntity().getPersonID());
            ms203_coinApplyEntity.setStatusKey("01");
            ms203_coinApplyEntity.setPhoneNumber(edtTelephone.getText().toString().trim());
            ms203_coinApplyEntity.setPoundage(Poundage);
            String tID=RandomUtils.getRrandomUUID();
            ms203_coinApplyEntity.setTID(tID);

            // 拼接申请图片
            if(!gridViewlistPic.isEmpty()){
                // Drops the trailing placeholder so only real photos are serialized. This changes
                // the shared list, and the CRASHCONFIRM result puts the placeholder back.
                if(TextUtils.isEmpty(gridViewlistPic.get(gridViewlistPic.size()-1).getApplyPicURL())&&gridViewlistPic.size()-1<VSfaConfig.getImageMaxTakeCount()){
                    gridViewlistPic.remove(gridViewlistPic.size()-1);
                }
                // Each photo gets its own new id, and the request's id as its parent. Its sequence
                // is its position in the grid, starting at 0.
                for(int i=0;i<gridViewlistPic.size();i++){
                    gridViewlistPic.get(i).setApplyID(tID);
                    gridViewlistPic.get(i).setIsDelete("0");
                    gridViewlistPic.get(i).setTID(RandomUtils.getRrandomUUID());
                    gridViewlistPic.get(i).setSequence(String.valueOf(i));
                }

            }




            Intent intent = new Intent(getActivity(), ConfirmPayActivity.class);
            intent.putExtra("TAG", 1);
            intent.putExtra("ExchangeCoin", Utils.obj2double(edtExchangeAmount.getText().toString().trim(), 0D));
            intent.putExtra("ms203_coinApplyEntity", JsonUtils.toJson(ms203_coinApplyEntity));
            intent.putExtra("ts81list", JsonUtils.toJson(gridViewlistPic));
            // The result of this screen comes back to onActivityResult under CRASHCONFIRM.
            startActivityForResult(intent, CRASHCONFIRM);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Context menu selections are passed to every fragment. Returning false while hidden lets
        // the visible one handle the item.
        if (!this.getUserVisibleHint()) return false;
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (menuInfo == null) {
            // Menus opened through openContextMenu from onItemClick may carry no menu info, so the
            // position saved in onCreateContextMenu is used instead.
            menuInfo = selectedMenuInfo;
        }
        {
            int position = menuInfo.position;

            if (position == -1) {
                return false;
            }

            switch (item.getItemId()) {
                case R.string.label_Delete:
                    // The placeholder cell cannot be deleted.
                    if(TextUtils.isEmpty(gridViewlistPic.get(position).getApplyPicURL()))return false;
                    gridViewlistPic.remove(position);
                    // Re-adds the placeholder if needed. Example with maximum 3: deleting b from
                    // the full list [a,b,c] leaves [a,c], which gains an empty cell.
                    changeAdapterData();
                    mAdapter.refresh();
                    break;

                // The viewer receives the whole list and reads each image path through the
                // listener below.
                case R.string.label_ViewBigPic:
                    ShowBigPicActivity.showImage(this.getActivity(), gridViewlistPic, position, new ShowBigPicActivity.OnImagePathGetListener<TS81_CoinApplyPicsEntity>() {
                        @Override
                        public String getImagePath(TS81_CoinApplyPicsEntity entity) {
                            return entity.getApplyPicURL();
                        }
                    });
                default:
                    break;

            }


        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        {
            // Order value 1 puts Delete after View large picture, which has order 0.
            menu.add(Menu.NONE, R.string.label_Delete, 1, R.string.label_Delete);//删除
            menu.add(Menu.NONE, R.string.label_ViewBigPic, 0, R.string.label_ViewBigPic);//查看大图
            if (menuInfo != null) {
                // Kept as the fallback for onContextItemSelected.
                selectedMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_exchange_cash, container, false);

        TextViewEx AccountBalance = (TextViewEx) root.findViewById(R.id.jmlcoin_apply_exchangeProduct_account_balance);
        AccountBalance.setText(JMLCoinBalanceModel.getInstance().getCoinInfo().getAvailableBalance());//金米粒可兑账户余额
        tvSurplus = (TextViewEx) root.findViewById(R.id.jmlcoin_apply_exchangeCash_surplus);//兑换后账户余额
        tvSurplus.setText(JMLCoinBalanceModel.getInstance().getCoinInfo().getAvailableBalance());

        edtExchangeAmount = (EditTextEx) root.findViewById(R.id.jmlcoin_apply_exchangeCash_detail_exchangeAmount);
        edtExchangeAmount.addTextChangedListener(this);
        edtExchangeDeclare = (EditTextEx) root.findViewById(R.id.jmlcoin_apply_exchangeCash_detail_exchangeDeclare);
        tvExchangeAmount = (TextViewEx) root.findViewById(R.id.jmlcoin_apply_exchangeCash_exchangeAmount);//兑换金额
        tvFactorage = (TextViewEx) root.findViewById(R.id.jmlcoin_apply_exchangeCash_factorage);//手续费

        edtBCnumber = (EditTextEx) root.findViewById(R.id.jmlcoin_apply_exchangeCash_detail_BCnumber);//银行卡号
        edtTelephone = (EditTextEx) root.findViewById(R.id.jmlcoin_apply_exchangeCash_detail_telephone);//手机号码

        // Prefills phone and card number from the logged-in person's record, using empty text for
        // null values.
        MS02_Person_Entity personEntity = new MS02_Person_Entity.Dao(getActivity()).getPersonEntity(VSfaApplication.getInstance().getLoginEntity().getPersonID());
        if (personEntity != null) {
            edtTelephone.setText(personEntity.getPhone() == null ? "" : personEntity.getPhone());
            edtBCnumber.setText(personEntity.getF11() == null ? "" : personEntity.getF11());
        }

        // The fee is read from configuration key C420, with 0 as the fallback. This happens before
        // the forced-amount code below, so afterTextChanged sees the fee.
        Poundage = NumberUtils.getPrice(Utils.obj2double(CM01_LesseeCM.getValue("C420"), 0D));


        GridView mGridView=(GridView) root.findViewById(R.id.gridView1);
        gridViewlistPic=new ArrayList<>();
        // Starts the grid with only the placeholder cell.
        changeAdapterData();
        mAdapter=new ApplyforExchangeAdapter(getActivity(),R.layout.item_view_only_image,gridViewlistPic);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
        mGridView.setLongClickable(false);
        mGridView.setOnLongClickListener(null);
        // Long press is turned off. The context menu only opens from onItemClick on a cell that
        // has a photo.
        registerForContextMenu(mGridView);

        // The amount cannot be edited and is filled with balance minus fee. Example: 100.00 minus
        // 2.00 gives 98.00. When the balance does not exceed the fee, the field stays empty.
        if (CM01_LesseeCM.isMustExchangeAllValidCash()) {//如果服务器指定必须兑换所有可用金额
            edtExchangeAmount.setEnabled(false);
            String AccountBalanceHandler = NumberUtils.getPrice(JMLCoinBalanceModel.getInstance().getCoinInfo().getAvailableBalance());
            if(Utils.obj2BigDecimal(AccountBalanceHandler,0d).compareTo(Utils.obj2BigDecimal(Poundage,0d))>0)
            edtExchangeAmount.setText(NumberUtils.getPrice(Utils.obj2BigDecimal(AccountBalanceHandler,0d).subtract(Utils.obj2BigDecimal(Poundage,0d))));
        }
        return root;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TS81_CoinApplyPicsEntity itemAtPosition = (TS81_CoinApplyPicsEntity)parent.getAdapter().getItem(position);
        // An empty URL, or the literal text "null", marks the placeholder and opens the camera
        // panel.
        if(TextUtils.isEmpty(itemAtPosition.getApplyPicURL())||"null".equals(itemAtPosition.getApplyPicURL())){
            PhotoPanelArgs ppa = new PhotoPanelArgs();
            ppa.MaxPhotoSize = VSfaConfig.getImageMaxSize();
            ppa.PhotoQuantity = VSfaConfig.getImageQuantity();
            // Remaining photo slots. Example with maximum 3 and list [a,empty]: 3 - 2 + 1 allows 2
            // more.
            ppa.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount()-gridViewlistPic.size()+1;
            ppa.StartMode = 1;
            ppa.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
            OpenCameraTakeIDCardPhotoPanelActivity.openPhotoPanel(this, TAKEPIC, ppa);
        }else {
            // A cell with a photo opens the Delete / View context menu instead.
            getActivity().openContextMenu(view);
        }

    }
}
