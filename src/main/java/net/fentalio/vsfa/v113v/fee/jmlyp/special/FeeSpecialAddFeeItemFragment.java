/*
 * Edits one fee item of a special fee agreement. The item's tid comes from the fragment arguments,
 * and every value is read from and written to the per-tid view model that requireFeeAgreementModel
 * fetches from the shared data model. onModelReady fills the fee-item section, the DuiXian product
 * list and the monthly plan list, then calls computeDuiXianCount. That method builds one plan row
 * per month between the start and end dates, and refreshDuiXianPlan then fills each month's count
 * from the item count times the TS157 standard count, capped and scaled by the item's ratio in
 * special months. Text watchers write user edits back into the view model's maps, and changes to
 * the count or the dates rebuild the plan and its total. Asset codes are kept in a separate list
 * inside a lazily inflated stub that is shown only for asset items.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp.special;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.EditTextEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment3;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v113v.fee.MS175_FeeItemEntity;
import net.fentalio.vsfa.v113v.fee.MS177_FeeProductEntity;
import net.fentalio.vsfa.v113v.fee.jmlyp.FeeAddActivity;

/**
 * All agreement state lives in the model. The fragment itself holds only adapters, the inflated
 * asset layout and the cached fee item tid.
 */
public class FeeSpecialAddFeeItemFragment extends VSfaBaseFragment3<FeeSpecialAddModel> {
    private static final String TAG = "FeeSpecialAddFeeItemFragment";
    /**
     * Created only once an asset fee item passes the TS157 check in
     * onFeeItemSelected_initAssetView. It stays null for non-asset items.
     */
    protected BaseAdapterEx3<String> mAssetCodeListAdapter;
    /**
     * Stays null until getAssetLayout inflates the ViewStub. onFeeItemSelected_initAssetView tests
     * this field, so a non-asset item never inflates the stub just to hide it.
     */
    protected View mLayoutAsset;
    @Nullable
    protected BaseAdapterEx3<DuiXianEntity> mAdapterDuiXianPlan;
    @Nullable
    protected BaseAdapterEx3<NLevelRecyclerTreeView.NLevelTreeNode> mAdapterDuiXianProduct;
    /**
     * Filled lazily by getMS175FeeItemTid and reused for every later model lookup.
     */
    private String mMS175Id;

    @Override
    public int getLayoutResId() {
        return R.layout.work_fee_add_jml2_special_item;
    }

    @Override
    public void initDefaultView() {
        getRadioGroup(R.id.radioGroupIsCollect).setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.canCollect) {
                requireDataModel().setIsNeedAddFeeItem(getMS175FeeItemTid(), true);
                getView(R.id.layoutDetail).setVisibility(View.VISIBLE);
                onFeeItemSelected_checkIsHadTs157(requireDataModel().getSelectedFeeItem(getMS175FeeItemTid()));
            } else if (checkedId == R.id.unCanCollect) {
                requireDataModel().setIsNeedAddFeeItem(getMS175FeeItemTid(), false);
                getView(R.id.layoutDetail).setVisibility(View.GONE);
            }
        });
        // Both date fields share one handler. showDateTimePicker tells them apart by view id.
        getTextView(R.id.txvFeeStartDate).setOnClickListener(this::showDateTimePicker);
        getTextView(R.id.txvFeeEndDate).setOnClickListener(this::showDateTimePicker);
        // This watcher is attached before onModelReady calls setText on the remark, so that
        // initial setText writes the same value straight back into the view model.
        getEditText(R.id.edtRemark).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                requireFeeAgreementModel().setRemark(String.valueOf(s));
            }
        });

        // The plan list shows the shared empty view whenever computeDuiXianCount leaves no months,
        // for example when a date is missing.
        getListView(R.id.lsvDuiXianPlanList).setVisibility(View.VISIBLE);
        getListView(R.id.lsvDuiXianPlanList).setEmptyView(getView(R.id.empty));
    }

    @Override
    protected void initModelAsync(Bundle savedInstanceState) {
    }

    @Override
    public void onModelReady() {
        // Checking a radio button here runs the initDefaultView listener when the selection
        // changes, so a needed item gets its TS157 check on each model ready.
        getRadioGroup(R.id.radioGroupIsCollect).check(requireDataModel().isNeedAddFeeItem(getMS175FeeItemTid()) ? R.id.canCollect : R.id.unCanCollect);
        getTextView(R.id.edtFeeNumber).setText(requireFeeAgreementModel().getFeeNumber());
        getTextView(R.id.txvFeeStartDate).setText(requireFeeAgreementModel().getFeeStartDateAsDisplay());
        getTextView(R.id.txvFeeEndDate).setText(requireFeeAgreementModel().getFeeEndDateAsDisplay());
        getTextView(R.id.edtRemark).setText(requireFeeAgreementModel().getRemark());
        // Order matters here. The plan adapter must exist before computeDuiXianCount, so that its
        // final refreshDuiXianPlan can redraw the rows it has just filled.
        onModelReady_ListView_FeiYongXingShi();
        onModelReady_ListView_DuiXianProduct();
        onModelReady_ListView_DuiXianPlan();
        computeDuiXianCount("onModelReady");
    }

    /**
     * The adapter's data is the view model's mDuiXianPlanList itself. When computeDuiXianCount
     * clears and refills that list, a refresh is enough to redraw. Each row binds its count field
     * to mSelectedDuiXianMonthAndCountValueMap under the row's month string.
     */
    protected void onModelReady_ListView_DuiXianPlan() {
        getListView(R.id.lsvDuiXianPlanList).setAdapter(mAdapterDuiXianPlan = new BaseAdapterEx3<DuiXianEntity>(requireContext(), R.layout.work_fee_add_jml2_duixian_listitem, requireFeeAgreementModel().mDuiXianPlanList) {
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull DuiXianEntity entity) {
                holder.getTextView(R.id.txvIndex).setText(TextUtils.valueOfNoNull(entity.Index));
                holder.getTextView(R.id.txvDate).setText(TextUtils.valueOfNoNull(entity.Date));
                // Rows are recycled, so every bind retargets the field's single watcher and single
                // max filter to the current entity.
                initEditTextChangedListener(requireFeeAgreementModel().mSelectedDuiXianMonthAndCountValueMap, entity, holder.getEditTextEx(R.id.edtCount));
                holder.getEditText(R.id.edtCount).setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_DECIMAL);
                // A blank or unparsable field counts as 0, so 0 - 1 = -1 is refused. The field
                // never goes below zero; for example 0.5 stays 0.5 rather than becoming -0.5.
                holder.getView(R.id.btnMinus).setOnClickListener(v -> {
                    EditTextEx editText = (EditTextEx) holder.getView(R.id.edtCount);
                    BigDecimal differenceValue = BigDecimal.ONE;
                    BigDecimal quantity = Utils.obj2BigDecimal(editText, 0.0).subtract(differenceValue);
                    if (quantity.doubleValue() >= 0) {
                        editText.setText(FeeSpecialAddModel.NumberFormatUtils_getRoundPoint(quantity, 2));
                    }
                });
                holder.getView(R.id.btnPlus).setOnClickListener(v -> {
                    EditTextEx editText = (EditTextEx) holder.getView(R.id.edtCount);
                    BigDecimal differenceValue = BigDecimal.ONE;
                    // TextView.setText runs the field's input filters with an empty destination. A
                    // step past the row's maximum is therefore replaced by the maximum through
                    // MaxCountFilter, not stored as typed.
                    BigDecimal quantity = Utils.obj2BigDecimal(editText, 0.0).add(differenceValue);
                    editText.setText(FeeSpecialAddModel.NumberFormatUtils_getRoundPoint(quantity, 2));
                });
                holder.getTextView(R.id.txvMaxAmount).setText(FeeSpecialAddModel.NumberFormatUtils_getRoundPoint(entity.getMaxCount(), 2));
            }

            // The watcher is kept in the view tag so each field has exactly one. It is removed
            // before the new text is set, so rebinding neither writes into the previous entity's
            // month nor triggers a total refresh. The filter is installed before setText, so the
            // shown value also passes through the max check.
            private void initEditTextChangedListener(Map<String, String> idAndValueMap, DuiXianEntity duiXianEntity, EditTextEx editTextEx) {
                InnerTextWatcher innerTextWatcher = (InnerTextWatcher) editTextEx.getTag();
                if (innerTextWatcher == null) {
                    innerTextWatcher = new InnerTextWatcher();
                    editTextEx.setTag(innerTextWatcher);
                } else {
                    editTextEx.removeTextChangedListener(innerTextWatcher);
                }
                innerTextWatcher.setDuiXianEntity(duiXianEntity);
                innerTextWatcher.setIdAndValueMap(idAndValueMap);
                setOnlyOneMaxCountFilterToIt(editTextEx, duiXianEntity);
                editTextEx.setDecimalPlaces(2);
                editTextEx.setText(FeeSpecialAddModel.NumberFormatUtils_getRoundPoint(idAndValueMap.get(duiXianEntity.Date), 2));
                editTextEx.addTextChangedListener(innerTextWatcher);
            }

            // A MaxCountFilter that is already present is retargeted, and the return leaves the
            // filter array as it is. Otherwise the existing filters are copied and one new
            // MaxCountFilter is appended, so repeated binds never stack several max filters on one
            // field.
            private void setOnlyOneMaxCountFilterToIt(EditText editText, DuiXianEntity duiXianEntity) {
                InputFilter[] filterList = editText.getFilters();
                List<InputFilter> finalFilterList = new ArrayList<>();
                if (filterList == null || filterList.length <= 0) {
                    //什么也不用做
                } else {
                    for (InputFilter filter : filterList) {
                        if (filter instanceof MaxCountFilter) {
                            ((MaxCountFilter) filter).setDuiXianEntity(duiXianEntity);
                            return;
                        } else {
                            finalFilterList.add(filter);
                        }
                    }
                }
                finalFilterList.add(new MaxCountFilter(duiXianEntity));
                editText.setFilters(finalFilterList.toArray(new InputFilter[0]));
            }

            // The filter builds the text as it would look after the edit and parses it. The edit
            // is accepted when the result is 0 or unparsable, since the parse default is 0.0, or
            // when it is within the entity's maximum. Above the maximum it shows a toast and
            // either replaces an empty field with the maximum or drops the keystroke. For example,
            // with a maximum of 10, typing 5 after 9 gives 95, which is rejected, so the field
            // stays 9.
            class MaxCountFilter implements InputFilter {
                private DuiXianEntity mDuiXianEntity;

                public MaxCountFilter(DuiXianEntity duiXianEntity) {
                    mDuiXianEntity = duiXianEntity;
                }

                public void setDuiXianEntity(DuiXianEntity duiXianEntity) {
                    mDuiXianEntity = duiXianEntity;
                }

                @Override
                public CharSequence filter(CharSequence original, int start, int end, Spanned previousContent, int previousContentStart, int previousContentEnd) {
                    // A null or empty source is a deletion, and deletions are always let through.
                    if (original == null) return null;
                    if (original.length() == 0) return null;
                    SpannableStringBuilder builder = new SpannableStringBuilder(previousContent);
                    CharSequence previousContentCopy = builder.replace(previousContentStart, previousContentEnd, original, start, end).toString();
                    double resultValue = Utils.obj2double(previousContentCopy, 0.0);
                    if (resultValue == 0) return null;
                    // The maximum is read on each call, not cached, so a retargeted filter checks
                    // against the recycled row's current entity.
                    double currentMax = mDuiXianEntity.getMaxCount().doubleValue();
                    if (resultValue > currentMax) {
                        String maxText = FeeSpecialAddModel.NumberFormatUtils_getRoundPoint(currentMax, 2);
                        ToastEx.show(TextUtils.getString(R.string.p1212) + maxText);
                        return TextUtils.isEmptyOrOnlyWhiteSpace(previousContent) ? maxText : "";
                    }
                    return null;
                }
            }

            // This watcher stores the row text under the row's month and resums the total. It does
            // not rebuild the plan, so a hand-edited month keeps its value until the fee count or
            // the dates change.
            class InnerTextWatcher implements TextWatcher {
                private DuiXianEntity mDuiXianEntity;
                private Map<String, String> mIdAndValueMap;

                public void setDuiXianEntity(DuiXianEntity duiXianEntity) {
                    mDuiXianEntity = duiXianEntity;
                }

                public void setIdAndValueMap(Map<String, String> idAndValueMap) {
                    mIdAndValueMap = idAndValueMap;
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    mIdAndValueMap.put(mDuiXianEntity.Date, s.toString());
                    refreshDuiXianTotalCount();
                }
            }
        });
    }

    private void onModelReady_ListView_DuiXianProduct() {
        // The first available product is preselected only when nothing is chosen yet, so an
        // earlier selection in the view model survives a rebuild.
        if (requireDataModel().getDuiXianProductItemList().size() > 0 && requireFeeAgreementModel().mSelectedDuiXianProductList.isEmpty()) {
            requireFeeAgreementModel().mSelectedDuiXianProductList.add(requireDataModel().getDuiXianProductItemList().get(0));
        }
        getView(R.id.txvSelectDuiXianProduct).setOnClickListener(v -> {
            // The dialog matches the current choice by node ID and labels each node with getName.
            MessageUtils.showSingleChoiceListDialog(requireContext(), "添加兑现物品", requireDataModel().getDuiXianProductItemList(),
                    requireFeeAgreementModel().mSelectedDuiXianProductList.isEmpty() ? null : requireFeeAgreementModel().mSelectedDuiXianProductList.get(0),
                    NLevelRecyclerTreeView.NLevelTreeNode::getName,
                    (lx, ly) -> android.text.TextUtils.equals(lx.getID(), ly.getID()),
                    selectedItem -> {
                        // Clearing before adding keeps the picker's result as the only selected
                        // product.
                        requireFeeAgreementModel().mSelectedDuiXianProductList.clear();
                        requireFeeAgreementModel().mSelectedDuiXianProductList.add(selectedItem);
                        mAdapterDuiXianProduct.refresh();
                    });
        });
        RecyclerListView listView = (RecyclerListView)getView(R.id.lsvDuiXian);
        listView.setEmptyView(getView(R.id.ll_empty));
        listView.setAdapter(mAdapterDuiXianProduct = new BaseAdapterEx3<NLevelRecyclerTreeView.NLevelTreeNode>(requireContext(), R.layout.work_fee_add_jml2_duixian_product_listitem, requireFeeAgreementModel().mSelectedDuiXianProductList) {
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull NLevelRecyclerTreeView.NLevelTreeNode item) {
                // Nodes in this list are expected to carry an MS177_FeeProductEntity as their tag.
                // The cast fails for any other tag type.
                MS177_FeeProductEntity dataItem = (MS177_FeeProductEntity) item.getTag();
                holder.getTextView(R.id.txvName).setText(dataItem.getProductName());
                holder.getView(R.id.imgDelete).setOnClickListener(v -> {
                    AlertDialog dialog = new AlertDialog.Builder(requireContext())
                            .setTitle(dataItem.getProductName())
                            .setCancelable(true)
                            .setMessage(TextUtils.getString(R.string.f1041))
                            .setNegativeButton(R.string.label_cancel, null)
                            .setPositiveButton(net.fentalio.printer.R.string.info_sure, (dialogInterface, i) -> {
                                // refresh() here is the enclosing adapter's own method, which
                                // redraws after the node is removed from the backing list.
                                requireFeeAgreementModel().mSelectedDuiXianProductList.remove(item);
                                refresh();
                            })
                            .create();
                    dialog.show();
                });
                holder.getTextView(R.id.txvPrice).setText(NumberFormatUtils.getPrice(dataItem.getPrice()));
            }
        });
    }

    /**
     * This method binds the header for the selected fee item. It sets the name, number and remark,
     * the new-asset choice, the location description, the unit, the count field with the item's
     * decimal places and plus/minus step of 1, and the item remark. Both DuiXian cash and product
     * layouts are hidden at the end.
     */
    private void onModelReady_ListView_FeiYongXingShi() {
        MS175_FeeItemEntity dataItem = requireDataModel().getSelectedFeeItem(getMS175FeeItemTid());
        getTextView(R.id.txvName).setText(dataItem.getFeeItemName());
        getView(R.id.imgDelete).setVisibility(View.GONE);
        getTextView(R.id.txvRemark).setText(String.format("%s　　%s", dataItem.getFeeItemNumber(), dataItem.getRemark()));

        //region 是否新建立资产
        getRadioGroup(R.id.radioGroup).setVisibility((FeeAddActivity.is费用协议冰柜陈列(dataItem) && dataItem.isAsset()) ? View.VISIBLE : View.GONE);
        // The initial state is set before the listener is attached, so restoring the choice does
        // not write back into mIsTheNewAsset.
        getRadioGroup(R.id.radioGroup).check(requireFeeAgreementModel().mIsTheNewAsset ? R.id.btnYes : R.id.btnNo);
        getRadioGroup(R.id.radioGroup).setOnCheckedChangeListener((group, checkedId) -> requireFeeAgreementModel().mIsTheNewAsset = (group.getCheckedRadioButtonId() == R.id.btnYes));
        //endregion
        getTextView(R.id.txvFeeItemLocationDesc).setText(requireFeeAgreementModel().mFeeItemIdAndPositionInfoValueMap.get(dataItem.getTID()) == null ? null
                : requireFeeAgreementModel().mFeeItemIdAndPositionInfoValueMap.get(dataItem.getTID()).getValue());
        // Picking a location description is handled by
        // onModelReady_ListView_FeiYongXingShi_OnLocationDescClick, which writes into
        // mFeeItemIdAndPositionInfoValueMap.
        getView(R.id.layout_fee_item_location_desc).setOnClickListener(v -> onModelReady_ListView_FeiYongXingShi_OnLocationDescClick(dataItem));
        getTextView(R.id.txvUnit).setText(String.format("(%s)", dataItem.getUnit()));
        // The item's digit count drives the decimal places, the hint and the keyboard. With 0
        // digits the field accepts whole numbers only.
        int digitsAsNumber = dataItem.getDigitsAsNumber();
        ((EditTextEx) getView(R.id.edtCount)).setDecimalPlaces(digitsAsNumber);
        if (digitsAsNumber == 0) {
            ((EditTextEx) getView(R.id.edtCount)).setHint(R.string.info_kpi_input_type_hint_number);
            ((EditTextEx) getView(R.id.edtCount)).setInputType(EditorInfo.TYPE_CLASS_NUMBER);
        } else {
            ((EditTextEx) getView(R.id.edtCount)).setHint(R.string.info_kpi_input_type_hint_decimal);
            ((EditTextEx) getView(R.id.edtCount)).setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_DECIMAL);
        }
        // A stored count is reformatted to the item's digits before binding so the field shows a
        // consistent form. Blank values are left alone so the field stays empty.
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(requireFeeAgreementModel().mFeeItemIdAndCountValueMap.get(dataItem.getTID()))) {
            requireFeeAgreementModel().mFeeItemIdAndCountValueMap.put(dataItem.getTID(), FeeSpecialAddModel.NumberFormatUtils_getRoundPoint(requireFeeAgreementModel().mFeeItemIdAndCountValueMap.get(dataItem.getTID()), digitsAsNumber));
        }
        // initEditTextChangedListener_KeyWithMS175_FeeItemId sets the text before attaching the
        // watcher, so binding does not rebuild the plan. The first plan comes from
        // computeDuiXianCount in onModelReady.
        initEditTextChangedListener_KeyWithMS175_FeeItemId(dataItem, requireFeeAgreementModel().mFeeItemIdAndCountValueMap, (EditText) getView(R.id.edtCount));
        getView(R.id.btnMinus).setOnClickListener(v -> {
            EditTextEx editText = (EditTextEx) getView(R.id.edtCount);
            BigDecimal differenceValue = BigDecimal.ONE;
            // A blank field counts as 0, so minus stops at zero. Plus has no upper bound here and
            // rounds to the item's digits.
            BigDecimal quantity = Utils.obj2BigDecimal(editText, 0.0).subtract(differenceValue);
            if (quantity.doubleValue() >= 0) {
                editText.setText(FeeSpecialAddModel.NumberFormatUtils_getRoundPoint(quantity, digitsAsNumber));
            }
        });
        getView(R.id.btnPlus).setOnClickListener(v -> {
            EditTextEx editText = (EditTextEx) getView(R.id.edtCount);
            BigDecimal differenceValue = BigDecimal.ONE;
            BigDecimal quantity = Utils.obj2BigDecimal(editText, 0.0).add(differenceValue);
            editText.setText(FeeSpecialAddModel.NumberFormatUtils_getRoundPoint(quantity, digitsAsNumber));
        });
        // The gravity helper right-aligns the remark while it is empty or a single line and
        // left-aligns it when it wraps.
        initEditTextGravityRightOnEmptyOrLineCount1GravityLeft4Else(getEditText(R.id.edtFeeItemRemark));
        // The remark uses the same watcher type but is bound to the remark map. The watcher's map
        // identity check therefore stores the text without rebuilding the plan.
        initEditTextChangedListener_KeyWithMS175_FeeItemId(dataItem, requireFeeAgreementModel().mFeeItemIdAndRemarkValueMap, getEditText(R.id.edtFeeItemRemark));
        getView(R.id.layout_duixian_cash).setVisibility(View.GONE);
        getView(R.id.layout_duixian_product).setVisibility(View.GONE);
    }

    /**
     * The lessee key-values under C254 are intersected with the fee item's own place config keys,
     * keeping the item's key order, and offered in a single-choice dialog. Each of the three error
     * boxes ends the method without opening the dialog.
     */
    private void onModelReady_ListView_FeiYongXingShi_OnLocationDescClick(MS175_FeeItemEntity dataItem) {
        Map<String, String> locationDescList = SCM04_LesseeKey.getKeyValues("C254");
        if (locationDescList.size() == 0) {
            MessageUtils.showErrorMessageBox(requireContext(), "SCM04.C254配置为空", "没有获取到有效的“位置描述列表”", false);
            return;
        }
        //noinspection unchecked
        List<String> positionDescConfigKeyList = dataItem.getPlaceInfoConfig();
        if (positionDescConfigKeyList.isEmpty()) {
            MessageUtils.showErrorMessageBox(requireContext(), dataItem.getFeeItemName(), TextUtils.getString(R.string.h1116), false);
            return;
        }
        List<KeyValueEntity> filteredPositionDescList = new ArrayList<>();
        for (String line : positionDescConfigKeyList) {
            // Blank keys and keys missing from the C254 values are dropped silently. Only when all
            // of them are dropped does the user get an error.
            if(!TextUtils.isEmptyOrOnlyWhiteSpace(line) && locationDescList.containsKey(line)){
                filteredPositionDescList.add(new KeyValueEntity(line, locationDescList.get(line)));
            }
        }
        if (filteredPositionDescList.isEmpty()) {
            MessageUtils.showErrorMessageBox(requireContext(), dataItem.getFeeItemName(), TextUtils.getString(R.string.h1043), false);
            return;
        }
        KeyValueEntity selectedPositionDescItem = requireFeeAgreementModel().mFeeItemIdAndPositionInfoValueMap.get(dataItem.getTID());
        MessageUtils.showSingleChoiceListDialog(requireContext(), "选择位置描述", filteredPositionDescList, selectedPositionDescItem,
                (lx, ly) -> lx.getKey().equals(ly.getKey()),
                keyValue -> {
                    // A null choice clears both the stored entry and the shown text.
                    if (keyValue == null) {
                        requireFeeAgreementModel().mFeeItemIdAndPositionInfoValueMap.remove(dataItem.getTID());
                        getTextView(R.id.txvFeeItemLocationDesc).setText(null);
                    } else {
                        requireFeeAgreementModel().mFeeItemIdAndPositionInfoValueMap.put(dataItem.getTID(), keyValue);
                        getTextView(R.id.txvFeeItemLocationDesc).setText(keyValue.getValue());
                    }
                });
    }

    /**
     * This uses the same tag-held watcher pattern as the plan rows. The old watcher is detached,
     * retargeted to the item and map, and reattached only after the stored text is set.
     */
    private void initEditTextChangedListener_KeyWithMS175_FeeItemId(MS175_FeeItemEntity dataItem, Map<String, String> idAndValueMap, EditText editText) {
        InnerTextWatcher_KeyWithMS175_FeeItemId innerTextWatcher = (InnerTextWatcher_KeyWithMS175_FeeItemId) editText.getTag();
        if (innerTextWatcher == null) {
            innerTextWatcher = new InnerTextWatcher_KeyWithMS175_FeeItemId();
            editText.setTag(innerTextWatcher);
        } else {
            editText.removeTextChangedListener(innerTextWatcher);
        }
        innerTextWatcher.setMS175_FeeItemEntity(dataItem);
        innerTextWatcher.setIdAndValueMap(idAndValueMap);
        editText.setText(idAndValueMap.get(dataItem.getTID()));
        editText.addTextChangedListener(innerTextWatcher);
    }

    class InnerTextWatcher_KeyWithMS175_FeeItemId implements TextWatcher {
        private MS175_FeeItemEntity mMS175_FeeItemEntity;
        private Map<String, String> mIdAndValueMap;

        public void setMS175_FeeItemEntity(MS175_FeeItemEntity ms175FeeItemEntity) {
            mMS175_FeeItemEntity = ms175FeeItemEntity;
        }

        public void setIdAndValueMap(Map<String, String> idAndValueMap) {
            mIdAndValueMap = idAndValueMap;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Any change in the fee count field rebuilds the whole plan. The fee item remark field
         * uses this same watcher type but only stores its text. Per-month values typed in the
         * list are overwritten by the computed ones when the count changes.
         */
        @Override
        public void afterTextChanged(Editable s) {
            mIdAndValueMap.put(mMS175_FeeItemEntity.getTID(), s.toString());
            // The map is compared by identity. Only the binding made with the view model's count
            // map rebuilds the plan.
            if (mIdAndValueMap == requireFeeAgreementModel().mFeeItemIdAndCountValueMap) {
                refreshDuiXianPlan();
            }
        }
    }

    /**
     * The TS157 lookup for this item, customer and special type gives a map of standard count to
     * maximum count. Only the first entry is used. An empty or null map only shows a toast,
     * leaving the standard counts untouched and the asset view uninitialised. A non-empty map
     * always goes on to initialise the asset view.
     */
    protected void onFeeItemSelected_checkIsHadTs157(@NonNull MS175_FeeItemEntity dataItem) {
        Map<String, String> ts157FeeItemAmountMap = TS157_FeeItemAmountEntity.DAO.get4jmlypOnly(dataItem.getTID(), requireDataModel().getCustomerId(),requireDataModel().getFeeSpecialType());
        boolean feeItemUnSelectable = (ts157FeeItemAmountMap == null || ts157FeeItemAmountMap.isEmpty());
        if (feeItemUnSelectable) {
            ToastEx.showLong(TextUtils.getString(R.string.p1314));
        } else {
            //先写死，只取第一个值
            requireFeeAgreementModel().mSelectedFeeItemStandardCount = Utils.obj2double(ts157FeeItemAmountMap.keySet().iterator().next(), -1.0);
            if(requireFeeAgreementModel().mSelectedFeeItemStandardCount < 0){
                ToastEx.showLong(TextUtils.getString(R.string.p1321)+requireFeeAgreementModel().mSelectedFeeItemStandardCount);
            }else {
                // An unparsable maximum becomes -1. Since refreshDuiXianPlan caps only when the
                // maximum is above 0, that means no cap.
                requireFeeAgreementModel().mSelectedFeeItemStandardMaxCount = Utils.obj2double(ts157FeeItemAmountMap.values().iterator().next(),-1.0);
                // The default count of 1 is set only when none is stored yet, so a count the user
                // entered earlier is kept.
                if(!requireFeeAgreementModel().mFeeItemIdAndCountValueMap.containsKey(dataItem.getTID())){
                    requireFeeAgreementModel().mFeeItemIdAndCountValueMap.put(dataItem.getTID(),"1");
                }
            }
            onFeeItemSelected_initAssetView(dataItem);
        }
    }

    /**
     * For asset items this method shows the asset block and binds the code list to mAssetCodeList.
     * It also wires the add, edit and delete actions. For other items it hides the block only if
     * the block was already inflated.
     */
    protected void onFeeItemSelected_initAssetView(MS175_FeeItemEntity dataItem) {
        if (!dataItem.isAsset()) {
            if (mLayoutAsset != null) {
                getAssetLayout().setVisibility(View.GONE);
            }
        } else {

            getAssetLayout().setVisibility(View.VISIBLE);
            EditTextEx edtCode = getAssetLayout().findViewById(R.id.edtCode);
            // The input's length limit comes from the fee item's asset number length.
            edtCode.setMaxLength(dataItem.getAssetNumberLength());
            TextView btnAdd = getAssetLayout().findViewById(R.id.btnAdd);
            TextView btnSure = getAssetLayout().findViewById(R.id.btnSure);
            View layoutInput = getAssetLayout().findViewById(R.id.layoutInput);
            ListView listView = getAssetLayout().findViewById(R.id.listView);
            listView.setAdapter(mAssetCodeListAdapter = new BaseAdapterEx3<String>(requireContext(), R.layout.work_fee_add_jml2_asset_item,
                    requireFeeAgreementModel().mAssetCodeList) {
                @Override
                public void convertView(@NonNull ViewHolder holder, @NonNull String item) {
                    // Numbering uses indexOf. It stays unique because the confirm handler refuses
                    // any code already in the list.
                    holder.getTextView(R.id.txvLabel).setText(String.format("%s. %s", requireFeeAgreementModel().mAssetCodeList.indexOf(item) + 1, item));
                    holder.getView(R.id.btnEditor).setOnClickListener(v -> {
                        // The tag holds the code being edited. A null tag means the confirm button
                        // adds a new code instead.
                        edtCode.setTag(item);
                        edtCode.setText(item);
                        edtCode.setSelection(item.length());
                        btnSure.setText(R.string.label_edit);
                        layoutInput.setVisibility(View.VISIBLE);
                    });
                    holder.getView(R.id.btnDelete).setOnClickListener(v -> new AlertDialog.Builder(mContext)
                            .setTitle(R.string.label_delete)
                            .setMessage(item)
                            .setNegativeButton(net.fentalio.framework.R.string.label_No, null)
                            .setPositiveButton(net.fentalio.framework.R.string.label_Yes, (dialog, which) -> {
                                ToastEx.show(item + TextUtils.getString(R.string.info_had_deleted));
                                requireFeeAgreementModel().mAssetCodeList.remove(item);
                                mAssetCodeListAdapter.refresh();
                            }).show());
                }
            });

            btnAdd.setOnClickListener(v -> layoutInput.setVisibility(View.VISIBLE));

            btnSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Codes are uppercased before the duplicate check, so typing the same code in
                    // a different case counts as a duplicate.
                    String code = edtCode.getText().toString().toUpperCase();//资产编号统一转大写
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(code)) {
                        ToastEx.show(TextUtils.getString(R.string.p1603));
                        return;
                    }

                    if (code.length() != 4 && code.length() != 5 && code.length() > dataItem.getAssetNumberLength()) {
                        ToastEx.showLong(String.format(TextUtils.getString(R.string.p1605), dataItem.getAssetNumberLength()));
                        return;
                    }

                    String tag = (String) edtCode.getTag();
                    if (tag == null) {//add
                        if (requireFeeAgreementModel().mAssetCodeList.contains(code)) {
                            ToastEx.show(TextUtils.getString(R.string.p1604));
                            return;
                        } else {
                            requireFeeAgreementModel().mAssetCodeList.add(code);
                        }
                    } else {//edit
                        // If the edited code already exists, the list is never changed. An
                        // unchanged code just closes the editor, and a different existing code
                        // shows the duplicate toast.
                        if (requireFeeAgreementModel().mAssetCodeList.contains(code)) {
                            if (code.equals(tag)) {//如果输入框里的编号没有修改,就直接重置编辑框即可
                                resetCodeEditView();
                            } else {
                                ToastEx.show(TextUtils.getString(R.string.p1604));
                            }
                            return;
                        } else {
                            // Replacing at the same index keeps the code's position and number. If
                            // the original was deleted while the edit was open, so the index is
                            // -1, the new code is appended instead.
                            int index = requireFeeAgreementModel().mAssetCodeList.indexOf(tag);
                            if (index == -1) {
                                requireFeeAgreementModel().mAssetCodeList.add(code);
                            } else {
                                requireFeeAgreementModel().mAssetCodeList.remove(index);
                                requireFeeAgreementModel().mAssetCodeList.add(index, code);
                            }
                        }
                    }
                    mAssetCodeListAdapter.refresh();
                    resetCodeEditView();
                }

                // Hiding the input, restoring the add label, clearing the text and dropping the
                // tag returns the editor to add mode.
                private void resetCodeEditView() {
                    layoutInput.setVisibility(View.GONE);
                    btnSure.setText(R.string.label_add_new);
                    edtCode.setText(null);//在确定后,清空编辑框
                    edtCode.setTag(null);//取消编辑状态
                }
            });
        }
    }

    /**
     * Both month maps are cleared first, so any early skip leaves the plan with no counts. The
     * base value is the count times the standard count, capped by the standard maximum when that
     * is positive. For example, a count of 2 and a standard of 3 give 6, which a maximum of 5 caps
     * to 5. With a ratio of 0.5 and special month 12, the "yyyy-12" row gets 2.50 and every other
     * row 5.00, all rounded to two places.
     */
    private void refreshDuiXianPlan() {
        requireFeeAgreementModel().mSelectedDuiXianMonthAndCountValueMap.clear();
        requireFeeAgreementModel().mSelectedDuiXianMonthAndStandardCountValueMap.clear();
        if (requireFeeAgreementModel().mFeeItemIdAndCountValueMap.isEmpty()
                || requireDataModel().getFeeItemEntityList().isEmpty()
                || requireFeeAgreementModel().mSelectedFeeItemStandardCount < 0) {
            //什么值也不做
        } else {
            // The ratio applies only when the item has a positive ratio and at least one special
            // month. Otherwise every month gets the same base value.
            boolean isInSpecialMonthApplyRatio = false;
            BigDecimal feeItemRatio = BigDecimal.ZERO;
            MS175_FeeItemEntity selectedFeeItem = requireDataModel().getSelectedFeeItem(getMS175FeeItemTid());
            if (selectedFeeItem != null) {
                feeItemRatio = Utils.obj2BigDecimal(selectedFeeItem.getConfigObject().getRatio(), 0.0);
                //noinspection unchecked
                List<Integer> specialMonthList = selectedFeeItem.getConfigObject().getSpecialMonthList();
                isInSpecialMonthApplyRatio = specialMonthList.size() > 0 && feeItemRatio.doubleValue() > 0;//配置比例且配置了特殊月份检查是否在该特殊月份中
            }
            // The count is the first value in the count map, and an unparsable value counts as 0.
            BigDecimal selectedFeeCount = Utils.obj2BigDecimal(requireFeeAgreementModel().mFeeItemIdAndCountValueMap.values().iterator().next(), 0.0);
                BigDecimal standardAmount = Utils.obj2BigDecimal(requireFeeAgreementModel().mSelectedFeeItemStandardCount, 0.0);
            BigDecimal finalFeeCount = selectedFeeCount.multiply(standardAmount);
                if(requireFeeAgreementModel().mSelectedFeeItemStandardMaxCount>0){
                    BigDecimal maxAmount = Utils.obj2BigDecimal(requireFeeAgreementModel().mSelectedFeeItemStandardMaxCount, 0.0);
                    if(finalFeeCount.doubleValue()>maxAmount.doubleValue()){
                        finalFeeCount = maxAmount;
                    }
                }
                for (DuiXianEntity date : requireFeeAgreementModel().mDuiXianPlanList) {
                    String finalFeeCountStr;
                    if (isInSpecialMonthApplyRatio) {
                        List<Integer> specialMonthList = selectedFeeItem.getConfigObject().getSpecialMonthList();
                        // The month number is the last two characters of the "yyyy-MM" plan date;
                        // for example, "05" gives 5.
                        int specialMonth = Utils.obj2int(date.Date.substring(date.Date.length() - 2), -1);
                        if (specialMonthList.contains(specialMonth)) {//特殊月份需要乘以比例
                            finalFeeCountStr = FeeSpecialAddModel.NumberFormatUtils_getRoundPoint(finalFeeCount.multiply(feeItemRatio), 2);
                        } else {
                            finalFeeCountStr = FeeSpecialAddModel.NumberFormatUtils_getRoundPoint(finalFeeCount, 2);
                        }
                    } else {//不乘比例
                        finalFeeCountStr = FeeSpecialAddModel.NumberFormatUtils_getRoundPoint(finalFeeCount, 2);
                    }
                    // The same value goes into both maps. The standard map keeps the computed
                    // figure after the user edits a month in the count map.
                    requireFeeAgreementModel().mSelectedDuiXianMonthAndCountValueMap.put(date.Date, finalFeeCountStr);
                    requireFeeAgreementModel().mSelectedDuiXianMonthAndStandardCountValueMap.put(date.Date, finalFeeCountStr);
                }
                requireFeeAgreementModel().checkDuiXianProductCountIsValid();

            }
        // The total is refreshed even when the computation was skipped, so a cleared plan shows
        // zero.
        refreshDuiXianTotalCount();
        if(mAdapterDuiXianPlan != null){
            mAdapterDuiXianPlan.refresh();
        }
    }

    /**
     * This sums every month value in the count map, treating blank or unparsable entries as 0, and
     * shows the result at two decimal places.
     */
    protected void refreshDuiXianTotalCount() {
        BigDecimal count = BigDecimal.ZERO;
        for (Map.Entry<String, String> item : requireFeeAgreementModel().mSelectedDuiXianMonthAndCountValueMap.entrySet()) {
            count = count.add(Utils.obj2BigDecimal(item.getValue(), 0D));
        }
        getTextView(R.id.txvProductCount).setText(FeeSpecialAddModel.NumberFormatUtils_getRoundPoint(count, 2));
    }

    /**
     * This rebuilds mDuiXianPlanList from the start and end dates. Because refreshDuiXianPlan sits
     * in finally, it runs after the early return for missing dates, after the invalid-range branch
     * and after a logged exception. Each of those paths leaves an empty plan with zero counts.
     */
    protected void computeDuiXianCount(String message) {
        requireFeeAgreementModel().mDuiXianPlanList.clear();
        try {
            Calendar startDate = requireFeeAgreementModel().getFeeStartDateAsCalendar();
            Calendar endDate = requireFeeAgreementModel().getFeeEndDateAsCalendar();
            if (startDate == null || endDate == null) {
                return;
            }
            if (endDate.before(startDate)) {
                // An end before the start empties the end field on screen and builds no months.
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1452));
                getTextView(R.id.txvFeeEndDate).setText(null);
            } else {
                // The count is inclusive of both end months. For example, a start on day 10 of
                // month 3 and an end in month 5 of the same year give 0*12 + 2 + 1 = 3 rows. With
                // a start on day 26, the start month is dropped, leaving 2 rows.
                int monthCount = (endDate.get(Calendar.YEAR) - startDate.get(Calendar.YEAR)) * 12 + (endDate.get(Calendar.MONTH) - startDate.get(Calendar.MONTH)) + 1;
                if (startDate.get(Calendar.DAY_OF_MONTH) >= FeeMonthDays) {
                    monthCount--;
                }
                for (int n = 1; n <= monthCount; n++) {
                    DuiXianEntity date = new DuiXianEntity(requireFeeAgreementModel());
                    date.Index = n;
                    date.Date = computeDuiXianList_getDuiXianDateByIndex(n, startDate);
                    requireFeeAgreementModel().mDuiXianPlanList.add(date);
                }
            }
        } catch (Exception ex) {
            LogEx.e(TAG, ex);
        } finally {
            refreshDuiXianPlan();
        }
    }

    /**
     * This is the day-of-month threshold: a start on this day or later does not count its own
     * month.
     */
    private static final int FeeMonthDays = 25;

    /**
     * This returns the "yyyy-MM" month for 1-based plan row index on a copy of the start date, so
     * the caller's Calendar is never shifted. For example, a start on day 26 of month 3 gives
     * month 4 for index 1, while a start on day 10 gives month 3. It returns "" if formatting
     * fails.
     */
    private String computeDuiXianList_getDuiXianDateByIndex(int index, Calendar startDate) {
        try {
            Calendar clonedStartDate = (Calendar) startDate.clone();
            if (startDate.get(Calendar.DAY_OF_MONTH) >= FeeMonthDays) {
                clonedStartDate.add(Calendar.MONTH, index);//如果开始日期大于等于25号,那么本月肯定不算，因此从下个月开始
            } else {
                clonedStartDate.add(Calendar.MONTH, index - 1);//如果不大于等于25号,那么本月可以算，因此从本月开始
            }
            return DateTimeUtils.getFormatedDateTime("yyyy-MM", clonedStartDate);
        } catch (Exception e) {
            LogEx.e(TAG, e);
            return "";
        }
    }

    /**
     * Every read and write in this fragment goes through this lookup, so all of them share the one
     * view model cached for this fee item tid.
     */
    private FeeSpecialAddFeeItemViewModel requireFeeAgreementModel() {
        return requireDataModel().getNewOrCachedFeeAgreement(getMS175FeeItemTid());
    }

    /**
     * A ViewStub can be inflated only once, so the inflated layout is cached and returned on every
     * later call.
     */
    private View getAssetLayout() {
        if (mLayoutAsset == null) {
            ViewStub viewStub = (ViewStub) getView(R.id.layoutAsset);
            mLayoutAsset = viewStub.inflate();
        }
        return mLayoutAsset;
    }

    /**
     * When the chosen day is after the fee item's configured maximum end date, a toast shows the
     * limit and a fresh picker opens, leaving the text and model unchanged. Otherwise the text and
     * the matching model date are set and the month plan is rebuilt.
     */
    private void showDateTimePicker(final View srcView) {
        DateTimePicker2 dateTimePicker = new DateTimePicker2(requireContext(), (calendar, formatedDateString) -> {
            MS175_FeeItemEntity feeItem = requireDataModel().getSelectedFeeItem(getMS175FeeItemTid());
            //检查是否大于最大值
            if(feeItem != null){
                //noinspection unchecked
                Calendar maxDate = feeItem.getConfigObject().getMaxEndDate();

                if(maxDate != null && calendar.after(maxDate)){
                    ToastEx.show(String.format(TextUtils.getString(R.string.p1453),DateTimeUtils.getFormatedDateTime("yyyy年MM月dd日", maxDate)));
                    showDateTimePicker(srcView);
                    return;
                }
            }
            ((TextView) srcView).setText(formatedDateString);
            // Any view other than the start field is treated as the end date.
            if (srcView.getId() == R.id.txvFeeStartDate) {
                requireFeeAgreementModel().setFeeStartDate(calendar);
            } else {
                requireFeeAgreementModel().setFeeEndDate(calendar);
            }
            computeDuiXianCount("showDateTimePicker");
        }).setCalendarStringPattern("yyyy-MM-dd");
        // The picker opens on the field's current text, in the same "yyyy-MM-dd" pattern it writes
        // back.
        dateTimePicker.setCalendarStringValue(((TextView) srcView).getText())
                .setPickerType(DateTimePicker2.DateTimePickerType.Date)
                .show();
    }

    /**
     * This reparses the displayed "yyyy-MM-dd" text into the longer timestamp pattern. It throws
     * ParseException when the field text does not match.
     */
    protected String getDBDate(int textViewResourceId) throws ParseException {
        return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", DateTimeUtils.parse("yyyy-MM-dd", getTextView(textViewResourceId).getText()));
    }

    /**
     * Alignment is rechecked after every text change and once after the first layout. Before
     * layout getLineCount reports 0, so an early check alone could not detect wrapped text.
     */
    public static void initEditTextGravityRightOnEmptyOrLineCount1GravityLeft4Else(TextView txvPlaceHolder) {
        txvPlaceHolder.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmptyOrOnlyWhiteSpace(txvPlaceHolder.getText())
                        || txvPlaceHolder.getLineCount() == 1) {//如果内容为空或者只有一行,则右对齐
                    txvPlaceHolder.setGravity(Gravity.RIGHT);
                } else {
                    txvPlaceHolder.setGravity(Gravity.LEFT);
                }
            }
        });
        txvPlaceHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so this first-layout check runs only once.
                txvPlaceHolder.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (TextUtils.isEmptyOrOnlyWhiteSpace(txvPlaceHolder.getText())
                        || txvPlaceHolder.getLineCount() == 1) {//如果内容为空或者只有一行,则右对齐
                    txvPlaceHolder.setGravity(Gravity.RIGHT);
                } else {
                    txvPlaceHolder.setGravity(Gravity.LEFT);
                }
            }
        });
    }

    /**
     * The tid is read once from the arguments and cached. String.valueOf turns a missing argument
     * into the text "null", so the result is never null.
     */
    @NonNull
    public String getMS175FeeItemTid() {
        if (mMS175Id == null) {
            mMS175Id = String.valueOf(getArgs().getString("记录当前Fragment所属的WorkStep的ID"));
        }
        return mMS175Id;
    }
}
