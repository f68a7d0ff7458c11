/*
 * Shows a fee display agreement form filled from intent extras, then turns a snapshot of its root
 * layout into an image file. The form holds a formatted number as title and name, a body text, an
 * optional grid of table strings and two bottom texts. The download button saves the snapshot,
 * adds it to the device gallery and opens a share chooser. The next-step button saves the
 * snapshot, shows a message box, and on OK returns the file path as the activity result and
 * finishes. Both actions capture inside a background task with a progress dialog and pass UI work
 * back through publishProgress.
 */
package net.fentalio.vsfa.v113v.fee.jmlmp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import java.io.FileNotFoundException;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.FileUtils;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

/**
 * 使用截屏方式实现导出协议图片
 */
public class FeeContractActivity extends VSfaBaseActivity{
    /**
     * Extra keys read from the starting intent; EXTRA_KEY_STR_FEE_CONTRACT_IMAGE_FILE_PATH is
     * instead written into the result intent returned to the caller.
     */
    public static final String EXTRA_KEY_STR_MIN_APP_NAME = "MinAppName";
    public static final String EXTRA_KEY_STR_FEE_TEXT_BODY = "FeeTextBody";
    public static final String EXTRA_KEY_STR_FEE_NUMBER = "FeeNumber";
    public static final String EXTRA_KEY_STR_FEE_CONTRACT_IMAGE_FILE_PATH = "FeeContractImageFilePath";
    public static final String EXTRA_KEY_STR_LIST_TABLE = "FeeTableItems";
    public static final String EXTRA_KEY_STR_FEE_TEXT_BOTTOM_LEFT = "FeeTextBottomLeft";
    public static final String EXTRA_KEY_STR_FEE_TEXT_BOTTOM_RIGHT= "FeeTextBottomRight";


    /**
     * Reads the string extra under extraKey through TextUtils.valueOfNoNull. With a null message
     * that text is returned as is; otherwise it fills the %s in message, so number "A001" with
     * "...-%s" gives "...-A001".
     */
    private String getDisplayString(String message,String extraKey){
        if(message == null){
            return TextUtils.valueOfNoNull(getIntent().getStringExtra(extraKey));
        }
        return String.format(message,TextUtils.valueOfNoNull(getIntent().getStringExtra(extraKey)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_fee_contract);
        getView(R.id.btnLeft).setOnClickListener(v->onBackPressed());
        getView(R.id.btnBack).setOnClickListener(v->onBackPressed());
        getView(R.id.btnDown).setOnClickListener(v->onDownloadClick());
        getView(R.id.btnNextStep).setOnClickListener(v->onSaveClick());

        // The same formatted number goes to the title bar and to txvName inside the captured
        // layout, and txvName's text later becomes the gallery image title.
        final String feeNumber=getDisplayString("示例品牌陈列协议单-%s",EXTRA_KEY_STR_FEE_NUMBER);
        getTextView(R.id.txvTitle).setText(feeNumber);
        getTextView(R.id.txvName).setText(feeNumber);

        getTextView(R.id.txvInfo1).setText(getDisplayString(null,EXTRA_KEY_STR_FEE_TEXT_BODY));

        // The grid is made visible only when the table extra is present, and each string in the
        // list becomes one cell.
        if(getIntent().hasExtra(EXTRA_KEY_STR_LIST_TABLE)) {
            getGridView(R.id.gridView).setVisibility(View.VISIBLE);
            getGridView(R.id.gridView).setAdapter(new BaseAdapterEx3<String>(this, R.layout.work_fee_contract_item
                    , getIntent().getStringArrayListExtra(EXTRA_KEY_STR_LIST_TABLE) ) {
                @Override
                public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull String tabStr) {
                    holder.getTextView(R.id.text).setText(tabStr);
                }
            });
        }

        getTextView(R.id.txvInfo2).setText(getDisplayString(null,EXTRA_KEY_STR_FEE_TEXT_BOTTOM_LEFT));
        getTextView(R.id.txvInfo3).setText(getDisplayString(null,EXTRA_KEY_STR_FEE_TEXT_BOTTOM_RIGHT));

    }

    @SuppressWarnings("deprecation")
    private void onDownloadClick() {
        new ParallelAsyncTask4CpuWithDialog(this, TextUtils.getString(R.string.h1318)) {
            @Override
            protected Boolean doInBackground_ProcessIt() throws Exception {
                // The snapshot is written first. Its path is then read back by
                // ImageUtils.readAllBytes with the configured max size and quality, and those
                // bytes are inserted into the gallery under the app name.
                String path = saveBitmap2file();
                Uri uri = Utils.insertImageToDCIM(mContext, mContext.getString(R.string.app_name),
                        String.valueOf(getTextView(R.id.txvName).getText()),
                        ImageUtils.readAllBytes(path, VSfaConfig.getImageMaxSize(), VSfaConfig.getImageQuantity()));
                // The toast and the share chooser run through publishProgress rather than directly
                // in doInBackground. Any exception there is caught, shown in a toast with its
                // message and logged, so the task still returns true.
                publishProgress(() -> {
                    try {
                        ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1570));
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/*");
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        mContext.startActivity(Intent.createChooser(intent, "分享图片"));
                    } catch (Exception msg) {
                        ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1112) + msg.getMessage());
                        LogEx.w("关于陈列协议单分享", msg);
                    }
                });
                return true;
            }
        }.execute();
    }

    private void onSaveClick() {
        new ParallelAsyncTask4CpuWithDialog(this, TextUtils.getString(R.string.h1303)) {
            @Override
            protected Boolean doInBackground_ProcessIt() throws Exception {
                // The path is stored in the result intent before the dialog opens; setResult and
                // finish run only when the user taps OK.
                final Intent resultData = new Intent();
                resultData.putExtra(EXTRA_KEY_STR_FEE_CONTRACT_IMAGE_FILE_PATH, saveBitmap2file());
                publishProgress(() -> MessageUtils.showOkMessageBox(mContext, "陈列协议已发起"
                        , String.format("请联系店主在微信“%s”小程序上签署"
                                , getIntent().getStringExtra(EXTRA_KEY_STR_MIN_APP_NAME))
                        , new OnNoRepeatDialogClickListener() {
                            @Override
                            protected void onClickEx(DialogInterface dialog, int which) {
                                setResult(Activity.RESULT_OK, resultData);
                                finish();
                            }
                        }));
                return true;
            }
        }.execute();
    }

    /**
     * Draws the root layout at its current width and height into an RGB_565 bitmap, which has no
     * alpha, so the layout must already be measured; Bitmap.createBitmap throws
     * IllegalArgumentException for a zero width or height. The bitmap is saved to the user photo
     * folder at the configured quality. If the returned path does not exist, a
     * FileNotFoundException is thrown, which ends the calling task with that exception.
     */
    private String saveBitmap2file() throws FileNotFoundException {
        View mainView = getView(R.id.MainRootLayout);
        Bitmap bitmap = Bitmap.createBitmap(mainView.getWidth(), mainView.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        mainView.draw(canvas);

        String photoPath = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getAbsolutePath();
        String filePath = ImageUtils.saveBitmapToSd(bitmap, VSfaConfig.getImageQuantity(), photoPath);
        if (!FileUtils.exists(filePath)) {
            LogEx.e("找不到生成的协议图片文件", filePath);
            throw new FileNotFoundException("找不到生成的协议图片文件,请重新操作试试");
        }
        LogEx.i("生成的费用协议照片路径", filePath);
        return filePath;
    }
}
