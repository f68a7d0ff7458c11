/*
 * Shows one submitted application read-only. The model loads the record, and onModelReady fills
 * the header fields, per-item counts, both photo grids and the audit block, then locks every view.
 * When the status is "02", the right title button opens the execute list with the end date, record
 * ID and the whole detail as JSON; a RESULT_OK from that screen is passed back and this screen
 * closes. For any other status, the button and the audit rows are hidden. The item adapter is
 * created empty in initDefaultView and only gets rows once the model is ready.
 */
package net.fentalio.vsfa.v125v.youjiangpaifa;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

import java.util.Arrays;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;
import net.fentalio.vsfa.v001v.common.TraversalViewAndSetToReadOnlyHelper;
import net.fentalio.vsfa.v003v.component.PhotoTakerGridViewFragment;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class YouJiangPaiFaDetailActivity extends VSfaBaseActivity3<YouJiangPaiFaDetailModel> {

    @Override
    public int getLayoutResId(){
        return R.layout.youjiangpaifa_detail;
    }

    /**
     * The photo grids are fragments found by their container id; findFragmentById gives null when
     * none is attached there.
     */
    private PhotoTakerGridViewFragment getPhotoTakerGridViewFragment(@IdRes int btnTitleId)  {
        return(PhotoTakerGridViewFragment) getSupportFragmentManager().findFragmentById(btnTitleId);
    }

    @Override
    public void initDefaultView() {
        getView(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                YouJiangPaiFaDetailActivity.this.onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(String.format(TextUtils.getString(R.string.z1034),getString(R.string.title_youjiangpaifa)));
        // Stays hidden until onModelReady knows the status.
        getTextView(R.id.btnRight).setVisibility(View.GONE);
        initDefaultView_Items();
    }

    private BaseAdapterEx3<KeyValueEntity> mJGItemAdapter;
    /**
     * Each row shows the item name and its count, looked up in the model by item key and made
     * read-only. Before a model exists the row shows "-". An item with no stored count passes null
     * to NumberUtils.getInt.
     */
    private void initDefaultView_Items() {
        //商品adapter
        getListView(android.R.id.list).setAdapter(
                mJGItemAdapter = new BaseAdapterEx3<KeyValueEntity>(this, R.layout.youjiangpaifa_add_jg_item, null) {
                    @Override
                    public void convertView(@NonNull ViewHolder holder, @NonNull KeyValueEntity item) {
                        holder.getTextView(R.id.txvName).setText(item.getValue());
                        holder.getEditText(R.id.edtCount).setText(getDataModel() == null ? "-" : NumberUtils.getInt(getDataModel().getJGCountByKey(item.getKey())));
                        ViewUtils.makeEditTextReadOnly(holder.getEditText(R.id.edtCount));
                    }
                });
    }

    @Override
    public void onModelReady() {
        // Stops here when loading produced no model, leaving the detail layout hidden.
        if(getDataModel() == null)return;

        // "02" is the only status that enables the execute action, and the same check decides
        // later whether the audit rows are shown.
        if("02".equals(getDataModel().getDetail().Status)) {
            getTextView(R.id.btnRight).setText(TextUtils.getString(R.string.label_Execute));
            getTextView(R.id.btnRight).setVisibility(View.VISIBLE);
            getTextView(R.id.btnRight).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                public void onClickEx(View v) {
                    // The model is checked again at click time, since the click can come later.
                    if(getDataModel() == null)return;
                    Intent intent = new Intent(mContext, YouJiangPaiFaExecuteListActivity.class);
                    intent.putExtra("EndDate",getDataModel().getDetail().EndDate);
                    intent.putExtra(YouJiangPaiFaDetailModel.EXTRA_KEY_STR_ID,getDataModel().getMS348Tid());
                    // The whole detail is sent as JSON, so the next screen gets it without another
                    // request.
                    intent.putExtra("DetailJson",JsonUtils.toJson(getDataModel().getDetail()));
                    YouJiangPaiFaDetailActivity.this.startActivityForResult(intent, new AvoidOnActivityResultListener() {
                        @Override
                        public void onActivityResult(int resultCode, Intent data) {
                            // Only RESULT_OK is passed back and closes this screen; any other
                            // result leaves it open.
                            if (resultCode == Activity.RESULT_OK) {
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        }
                    });
                }
            });
        }
        else{
            getTextView(R.id.btnRight).setVisibility(View.GONE);
        }
        getView(R.id.layoutDetail).setVisibility(View.VISIBLE);
        getTextView(R.id.txvCustomerName).setText(getDataModel().getDetail().CustomerName);
        getTextView(R.id.txvDealerName).setText(getDataModel().getDetail().DealerName);
        getTextView(R.id.txvStartDate).setText(getDataModel().getDetail().StartDate);
        getTextView(R.id.txvEndDate).setText(getDataModel().getDetail().EndDate);
        getTextView(R.id.txvCustomerAddress).setText(getDataModel().getDetail().AreaRangeName);
        // AreaAmount is a string in the detail, so it is shown unchanged.
        getTextView(R.id.edtAmount).setText(getDataModel().getDetail().AreaAmount);
        //商品明细
        mJGItemAdapter.setOriginalItems(requireDataModel().getJGCountItemList());
        mJGItemAdapter.refresh();
        //拍照
        PhotoTakerGridViewFragment photoTakerGridViewFragment = getPhotoTakerGridViewFragment(R.id.btnTakePhoto1);
        // Both grids get newly built lists and are switched to read-only mode.
        photoTakerGridViewFragment.setTakedPhotoList(getDataModel().getBingXiangPictureList());
        photoTakerGridViewFragment.setReadOnlyMode(true);
        photoTakerGridViewFragment = getPhotoTakerGridViewFragment(R.id.btnTakePhoto2);
        photoTakerGridViewFragment.setTakedPhotoList(getDataModel().getHaiBaoPictureList());
        photoTakerGridViewFragment.setReadOnlyMode(true);
        //审核信息
        if("02".equals(getDataModel().getDetail().Status)){
            // The audit line is the auditor name, the trimmed time and the Qualified value. The
            // regex removes the four-digit year with its dash and the ":SS mmm" tail, so a stamp
            // shaped YYYY-MM-DD HH:MM:SS mmm becomes MM-DD HH:MM.
            getTextView(R.id.txvFeeStatus).setText(
                    String.format("%s %s %s",
                            TextUtils.valueOfNoNull(getDataModel().getDetail().AuditPersonName),
                            TextUtils.valueOfNoNull(getDataModel().getDetail().AuditDateTime).replaceAll("\\d{4}-|:\\d\\d \\d{3}",""),
                            getDataModel().getDetail().Qualified));
            getTextView(R.id.txvFeeOptRemark).setText(TextUtils.valueOfNoNull(getDataModel().getDetail().Remark));
        }
        else{
            ((View)getTextView(R.id.txvFeeStatus).getParent()).setVisibility(View.GONE);
            ((View)getTextView(R.id.txvFeeOptRemark).getParent()).setVisibility(View.GONE);
            getView(R.id.line_remark).setVisibility(View.GONE);
        }
        // The applicant line uses the same time trimming as the audit line.
        getTextView(R.id.txvMakeInfo).setText(String.format("%s %s",getDataModel().getDetail().ApplyPersonName,
                TextUtils.valueOfNoNull(getDataModel().getDetail().ApplyDateTime).replaceAll("\\d{4}-|:\\d\\d \\d{3}","")));

        // Runs last, so every field filled above is locked.
        traversalViewAndSetToReadOnly();
    }

    /**
     * Passes the window root, the button ids to leave alone and a callback that restyles each
     * EditText: the background is removed and the text is aligned right.
     */
    private void traversalViewAndSetToReadOnly() {
        TraversalViewAndSetToReadOnlyHelper.invoke((ViewGroup) getWindow().getDecorView(), Arrays.asList(R.id.btnLeft,R.id.btnRight,R.id.btnPass,R.id.btnNoPass), (v) -> {
            if(v instanceof EditText){
                ((EditText)v).setBackgroundResource(0);
                ((EditText)v).setGravity(Gravity.RIGHT);
            }
        });
    }
}
