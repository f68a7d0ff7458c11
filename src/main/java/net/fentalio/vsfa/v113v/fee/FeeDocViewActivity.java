/*
 * Shows the stored picture of one fee agreement and lets the user share it. The static entry point
 * reads the agreement's FeeStatus from MS174_FeeAgreement and, depending on the lessee fee mode,
 * either shows a toast or launches this activity with the agreement TID as an extra. On creation,
 * initData looks up the picture URL in TS71_FeeAgreementPic under that TID. Once the image view
 * has a size, showImage draws the locally cached file or asks the image download service for it. A
 * broadcast receiver, registered in onCreate and removed in onDestroy, redraws the picture
 * whenever that service broadcasts.
 */
package net.fentalio.vsfa.v113v.fee;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.Callable;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.UriUtils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;

public class FeeDocViewActivity extends VSfaBaseActivity {
    private static final String TAG = FeeDocViewActivity.class.getSimpleName();
    /**
     * Picture URL read once by initData; a blank value makes showImage show the default
     * placeholder.
     */
    private String mPhotoUrl;

    /**
     * Decides whether the viewer may open: the fee mode selects which status codes count as
     * viewable, so one code can lead to different outcomes. For example, status "04" only shows a
     * toast under BX but opens the viewer under JMLMP, JMLYP and JMLYP_OLD.
     */
    public static void startActivity(Context context, String ms174Tid) {
        String feeStatus = DBHelper.getStringByArgs("select FeeStatus from MS174_FeeAgreement where TID=?1;", new String[]{ms174Tid});
        String feeMode = CM01_LesseeCM.getFeeMode();
        switch (feeMode) {
            case "BX":
                switch (TextUtils.valueOfNoNull(feeStatus)) {
                    case "01":
                    case "02":
                    case "04":
                    {
                        ToastEx.showLong(TextUtils.getString(R.string.p1388));
                        break;
                    }
                    case "03":
                    case "05":
                    case "06":
                    case "07":
                    case "08":
                    case "09":
                    {
                        startActivityNow(context, ms174Tid);
                        break;
                    }
                    // Any status not listed for the mode ends here, which logs the agreement TID
                    // and shows the raw value in a toast.
                    default:
                        LogEx.w(TAG, "未知的费用协议状态值=", feeStatus, "ms174Tid=", ms174Tid);
                        ToastEx.showLong("未知的费用协议状态值:" + feeStatus);
                        break;
                }
                break;
            case "JMLMP":
            case "JMLYP":
            case "JMLYP_OLD":
                switch (TextUtils.valueOfNoNull(feeStatus)){
                    case "01":
                    case "02":
                    case "03":
                    case "06":
                        ToastEx.showLong(TextUtils.getString(R.string.p1388));
                        break;
                    case "04":
                    case "05":
                    case "07":
                    case "08":
                        startActivityNow(context, ms174Tid);
                        break;
                    default:
                        LogEx.w(TAG, "未知的费用协议状态值=", feeStatus, "ms174Tid=", ms174Tid);
                        ToastEx.showLong("未知的费用协议状态值:" + feeStatus);
                        break;
                }
                break;
            case "JXPJ":
            case "YDL":
                switch (TextUtils.valueOfNoNull(feeStatus)){
                    case "01":
                    case "02":
                    case "04":
                    case "06":
                        ToastEx.showLong(TextUtils.getString(R.string.p1388));
                        break;
                    case "03":
                    case "05":
                        startActivityNow(context, ms174Tid);
                        break;
                    default:
                        LogEx.w(TAG, "未知的费用协议状态值=", feeStatus, "ms174Tid=", ms174Tid);
                        ToastEx.showLong("未知的费用协议状态值:" + feeStatus);
                        break;
                }
                break;
            case "LH":
            case "LHv25":
                switch (TextUtils.valueOfNoNull(feeStatus)){
                    case "01":
                    case "04":
                    case "06":
                        ToastEx.showLong(TextUtils.getString(R.string.p1388));
                        break;
                    case "02":
                    case "03":
                    case "05":

                        startActivityNow(context, ms174Tid);
                        break;
                    default:
                        LogEx.w(TAG, "未知的费用协议状态值=", feeStatus, "ms174Tid=", ms174Tid);
                        ToastEx.showLong("未知的费用协议状态值:" + feeStatus);
                        break;
                }
                break;

            case "SMRY":
                switch (TextUtils.valueOfNoNull(feeStatus)) {
                    case "01":
                    case "02":
                    case "04": {
                        ToastEx.showLong(TextUtils.getString(R.string.p1388));
                        break;
                    }
                    case "03":
                    case "05":
                    case "06":
                    case "07":
                    case "08":
                    case "09": {
                        startActivityNow(context, ms174Tid);
                        break;
                    }
                    default:
                        LogEx.w(TAG, "未知的费用协议状态值=", feeStatus, "ms174Tid=", ms174Tid);
                        ToastEx.showLong("未知的费用协议状态值:" + feeStatus);
                        break;
                }
                break;
            default:
                // A fee mode outside the five handled groups throws instead of doing nothing.
                throw new IllegalStateException("Unexpected value: " + CM01_LesseeCM.getFeeMode());
        }
    }

    /**
     * Reached only from startActivity after the status check; the TID stored under
     * EXTRA_KEY_STR_MS174_TID is read back by initData.
     */
    private static void startActivityNow(Context context, String ms174Tid) {
        Intent intent = new Intent(context, FeeDocViewActivity.class);
        intent.putExtra(EXTRA_KEY_STR_MS174_TID, ms174Tid);
        context.startActivity(intent);
    }

    /**
     * Must run before showImage, which reads mPhotoUrl, hence its call at the start of onCreate;
     * only non-deleted rows count, and limit 1 keeps a single URL when an agreement has several
     * pictures.
     */
    private void initData(){

        String sql = "select PhotoURL\n" +
                "from TS71_FeeAgreementPic TS71\n" +
                "where TS71.IsDelete = 0\n" +
                "  and TS71.FeeAgreementID = ?1\n" +
                "limit 1;\n\n";

        mPhotoUrl = DBHelper.getStringByArgs(sql, new String[]{BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_MS174_TID)});
    }

    /**
     * Intent extra key shared by startActivityNow and initData.
     */
    private static final String EXTRA_KEY_STR_MS174_TID = "ms174Tid";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        setContentView(R.layout.activity_fee_doc);
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2171));
        getButton(R.id.btnRight).setText(TextUtils.getString(R.string.s1141));
        // Shares the cached picture through ACTION_SEND, with a Uri built and permission granted
        // through UriUtils. If the file has not been downloaded yet, only a toast is shown. Any
        // exception is shown in a toast and logged instead of escaping the click handler.
        getButton(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    File localFile = VSfaConfig.getImageSDFile(mPhotoUrl);
                    if(!localFile.exists()){
                        ToastEx.show(TextUtils.getString(R.string.p1433));
                        return;
                    }
                    Uri uri = UriUtils.fromFile(FeeDocViewActivity.this.mContext,localFile);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setDataAndType(uri, "image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    UriUtils.grantPermission(FeeDocViewActivity.this.mContext,intent,uri);
                    startActivity(intent);
                }catch (Throwable ex){
                    ToastEx.showLong(TextUtils.getString(R.string.p1110)+ex.getLocalizedMessage());
                    LogEx.w(TAG, "分享出现未知异常",ex);
                }
            }
        });

        // Redraws on each broadcast from the image download service, which covers the case where
        // showImage started a download because the file was missing.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showImage();
            }
        });

        // Drawing waits until the image view has a size; showImage then sizes the view from the
        // screen width.
        ViewUtils.runOnSizeReady(getImageView(R.id.imageView), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                showImage();
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so no broadcast reaches showImage after the
        // activity is destroyed.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }

    /**
     * Chooses among three outcomes: a blank URL shows the placeholder, and a missing local file
     * shows the placeholder and starts a download. An existing file is drawn, falling back to the
     * error picture when setImageViewBitmap returns false.
     */
    private void showImage() {
        ImageView imageView = getImageView(R.id.imageView);
        String url = mPhotoUrl;
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(url)) {
            File localFile = VSfaConfig.getImageSDFile(url);
            if (localFile.exists()) {
                String localPath = localFile.getAbsolutePath();
                int height = -1;
                BitmapFactory.Options options = ImageUtils.getBitmapFactoryOptions(localFile);

                // Keeps the picture's aspect ratio at full screen width: with a 1080 px screen and
                // a 2000x1500 picture the factor is 0.54 and the height 810. If the bounds cannot
                // be read, height stays -1 and the view keeps its layout height.
                if (options != null && options.outWidth > 0) {
                    //长宽比不变，即Height/Width= imageView.getHeight()/imageView.getWidth();
                    height = BigDecimal.valueOf(ScreenUtils.getWidthPixels())
                            .divide(BigDecimal.valueOf(options.outWidth), 10, RoundingMode.HALF_UP)//系数
                            .multiply(BigDecimal.valueOf(options.outHeight)) //高度乘以系数
                            .intValue();
                    ViewUtils.setHeight(imageView, height);
                }
                // The size argument is the larger of the computed height and the screen width, so
                // 810 becomes 1080 in the example above and -1 becomes the screen width.
                if (!ImageUtils.setImageViewBitmap(imageView, localPath, Math.max(height, ScreenUtils.getWidthPixels()))) {
                    imageView.setImageResource(R.drawable.pic_error);
                }
            } else {
                imageView.setImageResource(R.drawable.ic_default_photo_selector);
                // The download is started with the application context rather than this activity;
                // its completion broadcast reaches the receiver registered in onCreate.
                SyncServiceDwonCustomerImage.startDownloadImage(VSfaApplication.getInstance(), url);
            }
        } else {
            imageView.setImageResource(R.drawable.ic_default_photo_selector);
        }
    }
}
