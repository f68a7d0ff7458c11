/*
 * Shows a full-screen dialog with a web layout and two buttons. The web layout loads the page that
 * QRCode.getURL4Generator builds from the QR URL. The open button gives the click URL to the
 * system as a view intent inside an app chooser, started through the shared starter. The close
 * button cancels the dialog. Both URLs are fixed at construction and are read only once onCreate
 * runs.
 */
package net.fentalio.vsfa.v129v.jmlmp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.BaseFullScreenDialog;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.QRCode;
import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.v003v.component.WebLayoutConfig;

public class JinDuiHeXiaoDialog extends BaseFullScreenDialog  {
    @NonNull
    private final AvoidOnActivityResultStarter mStarter;
    private final String mQrUrl;
    private final String mClickUrl;

    /**
     * The starter must be non-null because it supplies the dialog's context and later launches the
     * chooser. The two URLs are stored as given, null included.
     */
    public JinDuiHeXiaoDialog(@NonNull AvoidOnActivityResultStarter starter, String qrcodeUrl,String clickUrl) {
        super(starter.getContext());
        mStarter = starter;
        mQrUrl = qrcodeUrl;
        mClickUrl = clickUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jindui_hexiao_dialog);

        new WebLayoutConfig(mStarter,(WebLayout) this.findViewById(R.id.webLayout))
                .setLaunchUrl(QRCode.getURL4Generator(mQrUrl))
                .init();

        getView(R.id.btnOpen).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
                onOpenClick();
            }
        });
        getView(R.id.btnClose).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
                cancel();
            }
        });
    }

    private void onOpenClick() {
        try{
            // The inner view intent gets FLAG_ACTIVITY_NEW_TASK and is wrapped in a chooser titled
            // from a string resource, then launched with request code 0. Any exception while
            // parsing or starting it is caught and shown as a long toast, with its message
            // appended to a string resource.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mClickUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mStarter.startActivityForResult(Intent.createChooser(intent, TextUtils.getString(R.string.info_start_with_wechat)), 0);
        }catch (Exception ex){
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1598)+ ex.getMessage());
        }
    }
}
