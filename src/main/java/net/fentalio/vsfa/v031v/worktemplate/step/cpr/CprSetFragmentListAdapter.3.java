package net.fentalio.vsfa.v031v.worktemplate.step.cpr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.listener.OnNoRepeatItemClickListener;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.NLevelTreeView;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.entity.TS05_BLLPicEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.CircleNumberItem;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;

public class CprSetFragmentListAdapter extends NLevelTreeView.NLevelTreeNodeAdapter
{
    private final CprSetFragment mCprSetFragment;
    private AI_OCR_StateManager.VisitState mAiStateOf7TeChen;

    /**
     * Locks or reopens a KPI row under the CM01-driven AI rules. When reopened, it also caps grid
     * picks so the entered total cannot exceed the AI result.
     */
    private void convertView_AiInputMode_15_KpiItemDisableByCm01(BaseAdapterEx3.ViewHolder holder, final KpiItemEntity imeiEntity)
    {
        // The item is locked unless one of these escapes applies: the no-result config flag,
        // personal AI config 5, photomosaic off together with the CM01 fallback flag, the state
        // manager allowing input for type 6, or an AI result already being present.
        if(!AI_OCR_Manager.isKpiItemNeedDisableUserInputButNoResultEnable()
                && AI_OCR_Manager.getPersonalAiOcrConfig() != 5
                && (VSfaConfig.getTakePhotoIsUseBaiduCameraPhotomosaic(6)
                || !CM01_LesseeCM.getBoolOnlyFromMainServer("NoPhotomosaicThenEnableUserInput", false))
                && (!AI_OCR_Manager.isEnableAiOcrNoResultThenEnableUserInput() || !mCprSetFragment.getStateManager().getAiOcrCanUserInput(6))
        && !convertView_AiInputMode_KpiItemDisableByCm01Mode_isCanUserInputNow(imeiEntity))
        {
            View input = holder.getView(android.R.id.input);
            // Some row layouts have no input view, so the lock is applied only where one exists.
            if(input != null)
            {
                input.setOnClickListener(view -> ToastEx.showLong(TextUtils.getString(R.string.p1134)));
            }
            holder.getImageView(R.id.imgTakePhoto).setImageResource(R.drawable.ic_disable_edit);
            holder.getView(R.id.txvPhotoCount).setVisibility(View.GONE);
            holder.getView(R.id.btnTakePhoto).setVisibility(View.VISIBLE);
            holder.getView(R.id.btnTakePhoto).setOnClickListener(view -> ToastEx.showLong(TextUtils.getString(R.string.p1134)));
            holder.getGridView(android.R.id.list).setOnItemClickListener((p1, p2, p3, p4) -> ToastEx.showLong(TextUtils.getString(R.string.p1495)));
        }
        else
        {
            // The reopen icon marks an AI-locked item that currently allows input. The button then
            // only shows a hint.
            holder.getImageView(R.id.imgTakePhoto).setImageResource(R.drawable.ic_disable_edit_reopen);
            holder.getView(R.id.txvPhotoCount).setVisibility(View.GONE);
            holder.getView(R.id.btnTakePhoto).setVisibility(View.VISIBLE);
            holder.getView(R.id.btnTakePhoto).setOnClickListener(new OnNoRepeatClickListener(view -> ToastEx.show(TextUtils.getString(R.string.p1137))));
            if(CM01_LesseeCM.getBoolOnlyFromMainServer("KpiDisableByAi.DisableAdd.CM01", true)
            && convertView_AiInputMode_KpiItemDisableByCm01Mode_isCanUserInputNow(imeiEntity))
            {
                // Read the current item listener before replacing it: the wrapper delegates to it
                // only after the score check passes. Swapping this with the setOnItemClickListener
                // call would capture the wrapper itself or lose the original handler.
                AdapterView.OnItemClickListener onItemClickListener = holder.getGridView(android.R.id.list).getOnItemClickListener();
                holder.getGridView(android.R.id.list).setOnItemClickListener(new OnNoRepeatItemClickListener(0, new OnItemClickListenerEx<CircleNumberItem>()
                {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id, final CircleNumberItem item)
                    {
                        BigDecimal nowSelectedScore = Utils.obj2BigDecimal(item.Score, 0D);
                        // The candidate total is the first already-entered value plus the newly
                        // picked score. For example, with "3" already entered and a circle of 2
                        // picked, the total is 5. Against an AI result of 4 the pick is rejected,
                        // while an AI result of 5 lets it through.
                        BigDecimal totalScoreForTest = imeiEntity.getHadInputOrChoiceValues().size() > 0 ? Utils.obj2BigDecimal(imeiEntity.getHadInputOrChoiceValues().get(0), 0D).add(nowSelectedScore) : nowSelectedScore;
                        // This listener is only installed when the AI result is non-null (see
                        // isCanUserInputNow), so the comparison always has an AI value to compare
                        // against.
                        if(totalScoreForTest.compareTo(Utils.obj2BigDecimal(imeiEntity.getAiOcrOriginalResult())) > 0)
                        {
                            String tip = VSfaI18N.getResText("KpiDisableByAi.NoBigThenAi.CM01.Tip");
                            // If no tip text is configured, the pick is still rejected, just
                            // without any message.
                            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(tip))
                            {
                                ToastEx.makeTextAndShowShort(tip);
                            }
                            return;
                        }
                        // Without an earlier listener, the check alone runs and a valid pick has
                        // no further effect here.
                        if(onItemClickListener != null){
                            onItemClickListener.onItemClick(parent, view, position, id);
                        }
                    }
                }));
            }
        }
    }

    /**
     * Ms413 variant of the lock. Unlike the CM01 variant, locking here also clears the text input.
     */
    private void convertView_AiInputMode_15_KpiItemDisableByMs413Mode(BaseAdapterEx3.ViewHolder holder, final KpiItemEntity imeiEntity)
    {
        // Same lock decision as the CM01 mode, but using the Ms413 flags, personal config 6 and
        // state type 7. Here an escape needs an AI photo whose result lists this item.
        if(!AI_OCR_Manager.isKpiItemNeedDisableUserInputByMs413ButNoResultEnable()
                && AI_OCR_Manager.getPersonalAiOcrConfig() != 6
                && (!AI_OCR_Manager.isEnableAiOcrNoResultThenEnableUserInputByMs413() || !mCprSetFragment.getStateManager().getAiOcrCanUserInput(7))
            && !convertView_AiInputMode_KpiItemDisableByMs413Mode_isCanUserInputNow(imeiEntity))
        {
            View input = holder.getView(android.R.id.input);
            if (input != null)
            {
                input.setOnClickListener(view -> ToastEx.showLong(TextUtils.getString(R.string.p1641)));
            }
            holder.getImageView(R.id.imgTakePhoto).setImageResource(R.drawable.ic_disable_edit);
            holder.getView(R.id.txvPhotoCount).setVisibility(View.GONE);
            holder.getView(R.id.btnTakePhoto).setVisibility(View.VISIBLE);
            holder.getView(R.id.btnTakePhoto).setOnClickListener(view -> ToastEx.showLong(TextUtils.getString(R.string.p1641)));
            holder.getGridView(android.R.id.list).setOnItemClickListener((p1, p2, p3, p4) -> ToastEx.showLong(TextUtils.getString(R.string.p1641)));
            // Locking also wipes any typed value, so a value entered before the AI photo changed
            // is discarded. It is logged first so the loss can be traced.
            String oldText = holder.getEditText(android.R.id.input).getText().toString();
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(oldText))
            {
                LogEx.w("用户先拍摄有AI场景照片的,然后又修改了,变为不可操作状态,数据已全部清空", imeiEntity.getItemName(), "oldText=", oldText);
            }
            holder.getEditText(android.R.id.input).setText(null);
        }
        else
        {
            holder.getImageView(R.id.imgTakePhoto).setImageResource(R.drawable.ic_disable_edit_reopen);
            holder.getView(R.id.txvPhotoCount).setVisibility(View.GONE);
            holder.getView(R.id.btnTakePhoto).setVisibility(View.VISIBLE);
            holder.getView(R.id.btnTakePhoto).setOnClickListener(new OnNoRepeatClickListener(view -> ToastEx.show(TextUtils.getString(R.string.p1137))));
            if(AI_OCR_Manager.isEnableFillTheTeChenCount()//只有启用填充特辰数据时才验证此项
                    && CM01_LesseeCM.getBoolOnlyFromMainServer("KpiDisableByAi.NoBigThenAi.Ms413Mode", true)
                    && convertView_AiInputMode_KpiItemDisableByMs413Mode_isCanUserInputNow(imeiEntity))
            {
                AdapterView.OnItemClickListener onItemClickListener = holder.getGridView(android.R.id.list).getOnItemClickListener();
                holder.getGridView(android.R.id.list).setOnItemClickListener(new OnNoRepeatItemClickListener(0, new OnItemClickListenerEx<CircleNumberItem>()
                {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id, final CircleNumberItem item)
                    {
                        BigDecimal nowSelectedScore = Utils.obj2BigDecimal(item.Score, 0D);
                        BigDecimal totalScoreForTest = imeiEntity.getHadInputOrChoiceValues().size() > 0 ? Utils.obj2BigDecimal(imeiEntity.getHadInputOrChoiceValues().get(0), 0D).add(nowSelectedScore) : nowSelectedScore;
                        if(totalScoreForTest.compareTo(Utils.obj2BigDecimal(imeiEntity.getAiOcrOriginalResult())) > 0)
                        {
                            String tip = VSfaI18N.getResText("KpiDisableByAi.NoBigThenAi.Ms413Mode.Tip");
                            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(tip))
                            {
                                ToastEx.makeTextAndShowShort(tip);
                            }
                            return;
                        }
                        if(onItemClickListener != null){
                            onItemClickListener.onItemClick(parent, view, position, id);
                        }
                    }
                }));
            }
        }
    }

    private void convertView_AiInputMode_16(BaseAdapterEx3.ViewHolder holder, final NLevelTreeView.NLevelTreeNode node)
    {
        // When auto-scoring is off, the row is left exactly as the earlier setup configured it.
        if(!AI_OCR_Manager.isEnableAiOcr4AutoScore())//如果没有启用AI自动评分,则不处理
        {
            return;
        }

        final KpiItemEntity kpiItemEntity = ((NLevelTreeNodeEx) node).getKpiEntity();
        // Reads as A || (B && C): the Zhan Shou check applies only when the template is in that
        // mode.
        if(
                (AI_OCR_Manager.isKpiItemNeedDisableUserInput(kpiItemEntity) ||//如果本kpi项需要禁用输入(手动输入+拍照)
                mCprSetFragment.getMS137_WorkTemplateEntity().isZhanShouMode() && AI_OCR_Manager.isKpiItemNeedDisableUserInput4ZhanShou(kpiItemEntity))//战首模式,并且AI项禁止用户输入
        )
        {
            View input = holder.getView(android.R.id.input);
            if(input != null)
            {
                input.setOnClickListener(view -> ToastEx.showLong(TextUtils.getString(R.string.p1134)));
            }
            holder.getImageView(R.id.imgTakePhoto).setImageResource(R.drawable.ic_disable_edit);
            holder.getView(R.id.txvPhotoCount).setVisibility(View.GONE);
            holder.getView(R.id.btnTakePhoto).setVisibility(View.VISIBLE);
            holder.getView(R.id.btnTakePhoto).setOnClickListener(view -> ToastEx.showLong(TextUtils.getString(R.string.p1134)));
            holder.getGridView(android.R.id.list).setOnItemClickListener((p1, p2, p3, p4) -> ToastEx.showLong(TextUtils.getString(R.string.p1495)));
        }
    }

    /**
     * Input opens as soon as any AI result exists, whatever its value.
     */
    private boolean convertView_AiInputMode_KpiItemDisableByCm01Mode_isCanUserInputNow(final KpiItemEntity imeiEntity)
    {
        //已有AI识别结果时,就可以输入
        return imeiEntity.getAiOcrOriginalResult() != null;
    }

    private boolean convertView_AiInputMode_KpiItemDisableByMs413Mode_isCanUserInputNow(final KpiItemEntity imeiEntity)
    {
        //已有AI识别照片,且AI结果中有本项时,就可以输入
        if(mAiStateOf7TeChen == null)
        {
            // Created lazily on first use and then reused for every later row, so the visit ID and
            // type 7 are fixed from this first call onward.
            mAiStateOf7TeChen = AI_OCR_StateManager.newVisitStateInstance(mContext, mCprSetFragment.getVisitRecordID(), 7);
        }
        List<PhotoPanelEntity> lastOcrPhotos = mAiStateOf7TeChen.getLastOcrPhotos();
        boolean ocrHasPhoto = lastOcrPhotos != null && !lastOcrPhotos.isEmpty();

        if(!ocrHasPhoto)
        {
            return false;
        }

        AI_OCR_Result lastTotalAiOcrResult = mAiStateOf7TeChen.getLastTotalAiOcrResult();
        // A null or empty total AI result counts as no result, even when OCR photos exist.
        if(lastTotalAiOcrResult == null || lastTotalAiOcrResult.size() == 0)
        {
            return false;
        }

        // && binds tighter than ||. A match on item ID is enough with any provider, while the
        // lookup by item name counts only when the provider is 5.
        return lastTotalAiOcrResult.getValidCprItemIdAndCountMap().containsKey(imeiEntity.getItemID()) || AI_OCR_Manager.getAiOcrProvider() == 5
                && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(lastTotalAiOcrResult.getString(imeiEntity.getItemName()));
    }

    /**
     * 门头照项:显示已拍的门头照,点击可拍摄、查看大图、重拍或删除
     */
    private void convertView_InitDoorPhoto(BaseAdapterEx3.ViewHolder holder, final KpiItemEntity kpiEntity)
    {
        holder.getView(R.id.btnTakePhoto).setVisibility(View.GONE);
        holder.getGridView(android.R.id.list).setVisibility(View.VISIBLE);
        holder.getGridView(android.R.id.list).setNumColumns(3);
        // The grid always holds exactly one entry. An empty entity stands for "no door photo yet"
        // and is drawn as the add tile.
        final List<PhotoPanelEntity> photos = new ArrayList<>(1);
        TS05_BLLPicEntity takedDoorPhotoEntity = ((WorkStepManagerActivity)mCprSetFragment.getActivity()).getTakedDoorPhotoEntity();
        if(takedDoorPhotoEntity == null){
            photos.add(new PhotoPanelEntity());
        }else{
            photos.add(new PhotoPanelEntity(takedDoorPhotoEntity.getPhotocURL(), takedDoorPhotoEntity.getPhotoDateTime()));
        }
        holder.getGridView(android.R.id.list).setAdapter(new BaseAdapterEx3<PhotoPanelEntity>(mContext, R.layout.work_cpr_set_list_item_04_only_image, photos)
        {
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull PhotoPanelEntity entity)
            {
                if(TextUtils.isEmptyOrOnlyWhiteSpace(entity.getOriginalPath()))
                {
                    holder.getImageView(android.R.id.icon).setImageResource(R.drawable.ic_add_image);
                }else{
                    ImageUtils.setImageViewBitmap(holder.getView(android.R.id.icon), entity.getOriginalPath());
                }
            }
        });

        holder.getGridView(android.R.id.list).setOnItemClickListener(new OnNoRepeatItemClickListener(new OnItemClickListenerEx<PhotoPanelEntity>(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id, final PhotoPanelEntity entity)
            {
                if(TextUtils.isEmptyOrOnlyWhiteSpace(entity.getOriginalPath()))
                {
                    takeDoorPhoto();
                }else {
                    // When changing the door photo is forbidden, the menu has only the view
                    // option, so index 1 can never be chosen.
                    new AlertDialog.Builder(mContext)
                        .setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1,
                                CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("禁止修改门头照")
                                        ? Collections.singletonList("查看大图")
                                        : Arrays.asList("查看大图", kpiEntity.isRequired() ? "重拍" : "删除")), new OnNoRepeatDialogClickListener(){ // 必填就是门头照不能删除
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        ShowBigPicActivity.showImage(mContext, photos, position, new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>(){
                                            @Override
                                            public String getImagePath(PhotoPanelEntity entity)
                                            {
                                                return entity.getOriginalPath();
                                            }
                                        });
                                        break;
                                    // Index 1 is retake for required items and delete otherwise,
                                    // matching the label built when the dialog opened.
                                    case 1:
                                        if(kpiEntity.isRequired()){
                                            takeDoorPhoto();
                                        }else{
                                            ((WorkStepManagerActivity)mCprSetFragment.getActivity()).setTakedDoorPhotoEntity(null);
                                            refresh();
                                        }
                                        break;
                                }
                            }
                        }).show();
                }
            }

            private void takeDoorPhoto() {
                final PhotoPanelArgs args = new PhotoPanelArgs();
                // Keyed by the item ID, while ordinary item photos are keyed by the node GUID.
                args.ID = mCprSetFragment.getWorkStepUniqueID() + kpiEntity.getItemID();
                args.Name = kpiEntity.getItemName();
                args.MaxPhotoSize = VSfaConfig.getImageMaxSize();
                args.PhotoQuantity = VSfaConfig.getImageQuantity();
                args.MaxPhotoTakeCount = 1;//门头照只能拍一张
                args.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
                // Starts empty instead of passing the current door photo, so a retake replaces it
                // rather than adding to it.
                args.PhotoList = null;
                args.addWaterMark("03", mCprSetFragment.getCustomerName());
                args.addWaterMark("04", mCprSetFragment.getCustomerNumber());
                args.addWaterMark("05", mCprSetFragment.getAddress());
                args.addWaterMark("DISTANCE", mCprSetFragment.getDistance());
                args.StartMode = 1;
                args.DefaultStartFrontCamera = CM01_LesseeCM.isDefaultStartFrontCamera4TakeDoorPhoto();
                // Request code 3115 keeps door photo results apart from ordinary item photos,
                // which use 779.
                PhotoPanelActivity.openPhotoPanel(mCprSetFragment, 3115, args );
            }
        }));
    }

    private void convertView_InitTakePhotoView(BaseAdapterEx3.ViewHolder holder, final KpiItemEntity item, final NLevelTreeView.NLevelTreeNode node)
    {
        // Rows without capture hide the photo button. Control type 4 rows also hide the grid,
        // since the grid is used there only for photos.
        if(!item.isCapture())
        {
            holder.getView(R.id.btnTakePhoto).setVisibility(View.GONE);
            if(item.getControlType() == 4){
                holder.getGridView(android.R.id.list).setVisibility(View.GONE);
            }
            return;
        }

        if(item.getControlType() == 4)
        {
            // Control type 4 has no input of its own, so its photo UI is set up separately.
            convertView_InitTakePhotoView_WhenTypeIs4None(holder,item,node);
        }else {
            holder.getView(R.id.btnTakePhoto).setVisibility(View.VISIBLE);
            holder.getView(R.id.btnTakePhoto).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    PhotoPanelArgs args = new PhotoPanelArgs();
                    args.ID = mCprSetFragment.getWorkStepUniqueID() + node.getNodeGuid();
                    args.Name = item.getItemName();
                    args.MaxPhotoSize = VSfaConfig.getImageMaxSize();
                    args.PhotoQuantity = VSfaConfig.getImageQuantity();
                    args.MaxPhotoTakeCount = item.getTakePhotoOnlyOptions().getImageMaxTakeCount();
                    args.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
                    // Passes the photos already taken so the panel shows them and counts them
                    // against the max take count.
                    args.PhotoList = item.getHadTakedPhotos();
                    args.addWaterMark("03", mCprSetFragment.getCustomerName());
                    args.addWaterMark("04", mCprSetFragment.getCustomerNumber());
                    args.addWaterMark("05", mCprSetFragment.getAddress());
                    args.addWaterMark("DISTANCE", mCprSetFragment.getDistance());

                    PhotoPanelActivity.openPhotoPanel(mCprSetFragment, 779, args);
                }
            }));

            holder.getImageView(R.id.imgTakePhoto).setVisibility(View.VISIBLE);
            holder.getImageView(R.id.imgTakePhoto).setImageResource(R.drawable.ic_take_photo);

            holder.getTextView(R.id.txvPhotoCount).setVisibility(View.VISIBLE);
            // The badge shows how many photos this item has taken so far, 0 when none.
            holder.getTextView(R.id.txvPhotoCount).setText(String.valueOf(item.getHadTakedPhotos().size()));
        }
    }


}
