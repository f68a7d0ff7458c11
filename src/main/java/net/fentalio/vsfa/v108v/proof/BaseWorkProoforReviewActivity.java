/*
 * Base screen for entering a work proof. Its behaviour is driven by a clock-out rule entity parsed
 * from a JSON intent extra. onCreate binds the shared views, then lets the rule's flags decide
 * whether the work type picker, customer picker and title field are shown and wired. The remark
 * hint is set last. Choices are held in the protected fields mSelectedType and mSelectedCustomer,
 * and gridViewlistPic holds photo entities that GridViewAdapter draws as 90dp squares.
 */
package net.fentalio.vsfa.v108v.proof;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v101v.attendance.promotion.CustomerListNearbyFromSelectMode4PromotionOnlyActivity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListNearbyFromSelectModeActivity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListSelectModeActivity;
import net.fentalio.vsfa.v108v.proof.entity.CM14_ClockOutRuleEntity;
import net.fentalio.vsfa.v108v.proof.entity.TS51_ClockOutPicEntity;

public class BaseWorkProoforReviewActivity extends VSfaBaseActivity{


    public static final String INTENT_EXTRA_KEY_DETAIL_TITLE = "TITLE";

    protected KeyValueEntity mSelectedType;
    protected KeyValueEntity mSelectedCustomer;
    protected TextView txvShowLocation;
    protected TextView txvYearMonths;
    protected TextView txvHourMins;
    protected EditText edtMark;
    protected GridView gridView;
    protected Button btnRight;
    protected ArrayList<TS51_ClockOutPicEntity> gridViewlistPic = new ArrayList<>();

    /**
     * Parses the rule JSON from the intent extra on every call rather than caching it, so each
     * method below reads the rule again.
     */
    protected CM14_ClockOutRuleEntity getWorkProofMenuEntity(){
        return JsonUtils.fromJson(getIntent().getStringExtra("举证菜单模板Entity对应的JSON"), CM14_ClockOutRuleEntity.class);
    }

    protected TextView txvTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.proof_review_base_work);


        txvTitle = (TextView) findViewById(R.id.txvTitle);
        btnRight = (Button) findViewById(R.id.btnRight);
        txvShowLocation = (TextView) findViewById(R.id.txvShowLocation);
        // The location view is only a display here: its hint is cleared and taps do nothing.
        txvShowLocation.setHint(null);
        txvShowLocation.setClickable(false);
        txvYearMonths = (TextView) findViewById(R.id.txvYearMonths);
        txvHourMins = (TextView) findViewById(R.id.txvHourMins);
        gridView = (GridView) findViewById(R.id.gridView);

        // The three setup steps do not depend on one another. Each reads the rule itself and
        // leaves its section hidden or unwired when the rule's flag is off.
        onCreate_WorkType();
        onCreate_Customer();
        onCreate_Title();


        edtMark = (EditText) findViewById(R.id.edtMark);
        // Looks up the hint for a key that includes the rule name. The generic key's text is
        // passed as the default, and that lookup in turn gets the string resource as its default.
        edtMark.setHint(VSfaI18N.getResText("AppStr_WorkProofRemarkHint_" + getWorkProofMenuEntity().getClockOutRuleName(),VSfaI18N.getResText("AppStr_WorkProofRemarkHint", TextUtils.getString(R.string.info_input_work_remark))));
    }

    private void onCreate_Customer() {
        if(!getWorkProofMenuEntity().getIsShowCustomer() ) {
            return ;
        }

        getView(R.id.layoutCustomerName).setVisibility(View.VISIBLE);
        getView(R.id.layoutCustomerName).setOnClickListener(view -> {
            boolean isCanSelectNoCustomerMode;
            // No-customer mode is allowed only when the rule binds a work type and that type
            // appears in the server list "Cm14CanSelectNoCustomerWorkTypeList".
            if(  (getWorkProofMenuEntity().getBindingWorkType() != null) && (CM01_LesseeCM.getListOnlyFromMainServer("Cm14CanSelectNoCustomerWorkTypeList").contains(getWorkProofMenuEntity().getBindingWorkType())))
            {
                isCanSelectNoCustomerMode = true;
            }else{
                isCanSelectNoCustomerMode = false;
            }

            // Two picker paths. The nearby-only path uses a listener that receives a
            // CustomerEntity. The other path starts CustomerListSelectModeActivity and reads the
            // pick from the result intent's extras.
            if(CM01_LesseeCM.isCm14SelectNearbyCustomerOnly()){

                // On this path the no-customer flag is put on this activity's own intent, not on
                // an intent for the picker.
                getIntent().putExtra("isCanSelectNoCustomerMode",isCanSelectNoCustomerMode);
                CustomerListNearbyFromSelectModeActivity.OnActivityResultListener resultLister = new CustomerListNearbyFromSelectModeActivity.OnActivityResultListener() {


                    @Override
                    public void onCustomerSelected(@NonNull CustomerEntity entity) {
                        // A customer with a blank TID is ignored, so the earlier selection and its
                        // text remain.
                        if (TextUtils.isEmptyOrOnlyWhiteSpace(entity.getTID())) {
                            return;
                        }
                        mSelectedCustomer = new KeyValueEntity(entity.getTID(), entity.getCustomerName());
                        
                        getTextView(R.id.edtCustomerName).setText(mSelectedCustomer.getValue());

                    }

                };
                // The range "RS130" opens the promotion-only nearby picker. Any other range is
                // passed as is to the general nearby picker.
                switch (getWorkProofMenuEntity().getCustomerPopRange()){
                    case "RS130":
                        CustomerListNearbyFromSelectMode4PromotionOnlyActivity.startActivityForResult(mContext, resultLister);
                        break;
                    default:
                        CustomerListNearbyFromSelectModeActivity.startActivityForResult(mContext,
                                getWorkProofMenuEntity().getCustomerPopRange(),  false,resultLister);
                }

            }else {
                Intent intent = new Intent(mContext, CustomerListSelectModeActivity.class);
                intent.putExtra("调用此类要求显示列表的类型KEY",
                        getWorkProofMenuEntity().getCustomerPopRange());
                intent.putExtra("EnableSearchNearby",getWorkProofMenuEntity().getCustomerPopRangeEnableSearchNearby());
                intent.putExtra("isCanSelectNoCustomerMode", isCanSelectNoCustomerMode);
                mContext.startActivityForResult(intent, new AvoidOnActivityResultListener() {
                    @Override
                    public void onActivityResult(int requestCode, Intent intent) {
                        // Only a successful result updates the customer; a cancelled pick leaves
                        // the current one.
                        if (requestCode == Activity.RESULT_OK) {
                            onCreate_Customer_onCustomerSelected(intent);
                        }
                    }
                });

            }
        });
    }

    /**
     * Reads the CustomerId and CustomerName extras. A blank ID returns early, keeping the previous
     * customer.
     */
    private void onCreate_Customer_onCustomerSelected(Intent intent) {
        String tID = intent.getStringExtra("CustomerId");
        if (TextUtils.isEmptyOrOnlyWhiteSpace(tID)) {
            return;
        }
        mSelectedCustomer = new KeyValueEntity(tID, intent.getStringExtra("CustomerName"));
        getTextView(R.id.edtCustomerName).setText(mSelectedCustomer.getValue());
    }

    private void onCreate_Title() {
        if(!getWorkProofMenuEntity().getIsShowTitle()) {
            return ;
        }

        getView(R.id.layoutTitleBar).setVisibility(View.VISIBLE);
        // The label and the hint below use the same lookup as the remark hint: the rule-specific
        // key first, then the generic key, then the string resource.
        TextView txvLabel = (TextView)getView(R.id.layoutTitleBar).findViewById(R.id.txvLabel);
        txvLabel.setText(VSfaI18N.getResText("AppStr_WorkProofRemarkTitleLabelName_" + getWorkProofMenuEntity().getClockOutRuleName(),VSfaI18N.getResText("AppStr_WorkProofRemarkTitleLabelName", R.string.label_work_remark_title)));
        getTextView(R.id.edtTitle).setHint(VSfaI18N.getResText("AppStr_WorkProofRemarkTitleHint_" + getWorkProofMenuEntity().getClockOutRuleName(),VSfaI18N.getResText("AppStr_WorkProofRemarkTitleHint", R.string.info_work_remark_need_input)));
        // a hint naming a number asks for decimal numeric input
        if(getTextView(R.id.edtTitle).getHint().toString().contains(getString(R.string.label_math_name))){
            getTextView(R.id.edtTitle).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }

    }

    private void onCreate_WorkType() {
        String bindingWorkType = getWorkProofMenuEntity().getBindingWorkType();
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(bindingWorkType)){
            // The bound work type becomes the initial selection even when key C275 has no label
            // for it. In that case Map.get yields null and the placeholder text is shown instead.
            mSelectedType = new KeyValueEntity(bindingWorkType, SCM04_LesseeKey.getKeyValues("C275").get(bindingWorkType));
            getTextView(R.id.txvType).setText(TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault(mSelectedType.getValue(),
                    "[默认绑定的类型KEY错误!或是不可见类型!]"));
        }
        // The picker needs both the lessee setting and the rule flag. Otherwise the bound type set
        // above stays fixed and the row stays hidden.
        if(CM01_LesseeCM.isEnableSelectWorkTypeInProof() && getWorkProofMenuEntity().getIsShowWorkType()) {
            getView(R.id.layoutType).setVisibility(View.VISIBLE);
            getView(R.id.layoutType).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Map<String, String> workTypeKeyVaules = SCM04_LesseeKey.getKeyValues("C275");
                        // With no C275 types at all, a toast is shown and no dialog opens.
                        if (workTypeKeyVaules.isEmpty()) {
                            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1639));
                            return;
                        }
                        String[] canSelectWorkTypeList = getWorkProofMenuEntity().getCanSelectWorkTypeList();
                        // A non-empty allowed list narrows the choices to its keys, and blank keys
                        // are skipped. A key missing from C275 still appears, labelled with the
                        // placeholder. For example, allowed ["A", " ", "Z"] with C275 {A: x} gives
                        // {A: x, Z: placeholder}. The HashMap does not keep the allowed list's
                        // order.
                        if (canSelectWorkTypeList != null && canSelectWorkTypeList.length != 0) {
                            Map<String,String> tmpWorkTypeKeyVaules = new HashMap<>();
                            for (String c275Key : canSelectWorkTypeList) {
                                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(c275Key)) {
                                    tmpWorkTypeKeyVaules.put(c275Key, TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault(workTypeKeyVaules.get(c275Key),
                                            "[类型KEY错误!或是不可见类型!]"));
                                }
                            }
                            workTypeKeyVaules = tmpWorkTypeKeyVaules;
                        }
                        MessageUtils.showSingleChoiceListDialog(
                                getContext(), TextUtils.getString(R.string.info_choose),
                                new ArrayList<>(workTypeKeyVaules.entrySet()), mSelectedType == null ? null : mSelectedType.convert2MapEntry(), Map.Entry::getValue,
                                (sourceEntity, targetEntity) -> sourceEntity.getKey().equals(targetEntity.getKey()),
                                selectedItem -> {
                                    // A null selection clears both the type and its text.
                                    mSelectedType = selectedItem == null ? null : new KeyValueEntity(selectedItem);
                                    getTextView(R.id.txvType).setText(mSelectedType != null ? mSelectedType.getValue() : null);
                                });
                    } catch (Exception ex) {
                        LogEx.e("举证选择工作类型C275", "出现未知异常", ex);
                        ToastEx.makeTextAndShowLong("选择工作类型C275时出现未知异常");
                    }
                }
            });
        }
    }

    public static class GridViewAdapter extends BaseAdapterEx2<TS51_ClockOutPicEntity> {

        /**
         * Cell size in dp, converted to pixels by ScreenUtils.dip2px for each item drawn.
         */
        public final static int widgetWidth = 90;
        public final static int widgetHeight = 90;

        private final Context mContext;

        public GridViewAdapter(Context context, List<TS51_ClockOutPicEntity> listData) {
            super(context, R.layout.item_view_only_image2, listData);
            mContext = context;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent,
                            TS51_ClockOutPicEntity itemData) {
            // Each reused or new cell gets fixed square layout params, so every cell has the same
            // size whatever the image.
            convertView.setLayoutParams(new AbsListView.LayoutParams(ScreenUtils.dip2px(widgetWidth),
                    ScreenUtils.dip2px(widgetHeight)));
            // The item entity is stored as the cell view's tag.
            convertView.setTag(itemData);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);

            // An item with no photo URL draws the add-image icon. Otherwise the image is loaded
            // from the URL through SyncServiceDwonCustomerImage.
            if (TextUtils.isEmpty(itemData.getPhotoURL())) {
                imageView.setImageResource(R.drawable.ic_add_image);
            } else {
                SyncServiceDwonCustomerImage.setImage(mContext, imageView, itemData.getPhotoURL());
            }
            return convertView;
        }

    }
}
