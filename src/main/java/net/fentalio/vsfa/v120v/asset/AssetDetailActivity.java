/*
 * Shows one asset's details and photos, read from local DAOs by the asset ID that the launching
 * intent carries, and lets the user confirm a status change that goes back to the caller as JSON.
 * Callers start it through startDetailIntentActivityForResult, which puts the ID and a boolean
 * flag into the intent. When the flag is true, the right button is hidden. onCreate feeds the
 * photo URLs to the grid adapter. The adapter's broadcast receiver is registered in onResumeNow
 * and unregistered in onPause, so the grid can react to image-sync broadcasts.
 */
package net.fentalio.vsfa.v120v.asset;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;

public class AssetDetailActivity extends VSfaBaseActivity implements View.OnClickListener {

    /**
     * The extra keys are shared by the launcher and onCreate, so both sides must use these
     * constants rather than literals.
     */
    public static final String EXTRA_BUNDLE_KEY_OF_ASSET_ID = "资产主表ID";
    public static final String EXTRA_BUNDLE_KEY_LOSE_ASSET = "当前资产是否遗失";
    /**
     * Only the confirm path of the dialog puts this result extra.
     */
    public static final String EXTRA_BUNDLE_KEY_OF_ASSET_JSON = "资产信息对应的json";
    private AssetMaintainEntity mAssetEntity;
    /**
     * Filled once in onCreate before the adapter is built, then handed to the adapter as its data.
     */
    private List<String> mGridViewAdapterDataList = new ArrayList<>();
    private PicGridViewAdapter mPicGridViewAdapter;
    private GridView mGridView;
    /**
     * Taken from the adapter so that broadcasts reach the adapter that backs this grid.
     */
    private PicGridViewAdapter.GridAdapterSyncDownImageCast mSyncDownBroadCast;

    /**
     * The fragment gets the result under requestCode. Passing hasLose as true hides the right
     * button, so no result can be produced.
     */
    public static void startDetailIntentActivityForResult(Fragment context, int requestCode, String aAssetID, boolean hasLose) {
        Intent intent = new Intent(context.getContext(), AssetDetailActivity.class);
        intent.putExtra(EXTRA_BUNDLE_KEY_OF_ASSET_ID, aAssetID);
        intent.putExtra(EXTRA_BUNDLE_KEY_LOSE_ASSET, hasLose);
        context.startActivityForResult(intent, requestCode);
    }

    private void loseSelectDialog() {
        // "No" only dismisses the dialog. Only "Yes" changes the entity and finishes with
        // RESULT_OK.
        MessageUtils.showQuestionMessageBox(this, R.string.info_ensure_lose, net.fentalio.framework.R.string.label_No
                , new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
                , net.fentalio.framework.R.string.label_Yes
                , new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        // Only the in-memory entity is changed here. Nothing in this class writes
                        // it back through the DAO.
                        mAssetEntity.setStatusKey("03");
                        // Reusing the launching intent keeps the original ID and flag extras next
                        // to the JSON.
                        Intent intent = AssetDetailActivity.this.getIntent();
                        intent.putExtra(EXTRA_BUNDLE_KEY_OF_ASSET_JSON, JsonUtils.toJson(mAssetEntity));
                        AssetDetailActivity.this.setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLeft: //返回
                onBackPressed();
                break;
            case R.id.btnRight: //遗失
                loseSelectDialog();
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_asset_detail);

        // This assumes the intent has extras, which startDetailIntentActivityForResult guarantees.
        String assetID = getIntent().getExtras().getString(EXTRA_BUNDLE_KEY_OF_ASSET_ID);

        // The returned entity is dereferenced without a check below, so the ID must match a stored
        // asset.
        mAssetEntity = new AssetMaintainEntity.DAO(this).getAssetDetail(assetID);
        boolean hasLose = getIntent().getExtras().getBoolean(EXTRA_BUNDLE_KEY_LOSE_ASSET);

        // Photos are looked up by the entity's TID, not by the ID from the intent.
        List<TS75_AssetPicEntity> photoList = new TS75_AssetPicEntity.DAO(this).getList(mAssetEntity.getTID());
        for (TS75_AssetPicEntity ts75_assetPicEntity : photoList) {
            mGridViewAdapterDataList.add(ts75_assetPicEntity.getPhotoURL());
        }

        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.title_Asset));
        Button aBtnRight = getButton(R.id.btnRight);
        aBtnRight.setOnClickListener(new OnNoRepeatClickListener(this));
        aBtnRight.setText(TextUtils.getString(R.string.z2228));

        if (hasLose) {
            aBtnRight.setVisibility(View.GONE);
        }
        mGridView = findViewById(R.id.gridView);
        mPicGridViewAdapter = new PicGridViewAdapter(this, mGridViewAdapterDataList);
        // This must run after the adapter exists, because onResumeNow and onPause use this
        // receiver.
        mSyncDownBroadCast = mPicGridViewAdapter.getGridAdapterSyncDownImageBroadCast();
        mGridView.setAdapter(mPicGridViewAdapter);

        getTextView(R.id.txvAssetNumber).setText(mAssetEntity.getAssetNumber());
        getTextView(R.id.txvAssetBrand).setText(mAssetEntity.getBrandTypeName());
        getTextView(R.id.txvAssetType).setText(mAssetEntity.getTypeName());
        getTextView(R.id.txvAssetTheme).setText(mAssetEntity.getThemeTypeName());

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResumeNow so that the receiver is not left registered.
        LocalBroadcastUtils.unregisterReceiver(mSyncDownBroadCast);
    }

    @Override
    public void onResumeNow() {
        LocalBroadcastUtils.registerReceiver(mSyncDownBroadCast, new IntentFilter(SyncServiceDwonCustomerImage.INTENT_FILTER_ACTION_NAME));
    }
}
