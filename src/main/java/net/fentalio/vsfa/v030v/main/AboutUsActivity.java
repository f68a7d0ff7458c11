/*
 * Shows the about screen: the app's version name, a title, the configured company name when one is
 * set, and a logo loaded once the window first appears. Three tap targets start other work. The QR
 * image is saved to the gallery and offered through a share chooser. The filing-notice text opens
 * a public web page. A button opens the privacy policy screen read-only. The back button reaches
 * onClick through OnNoRepeatClickListener.
 */
package net.fentalio.vsfa.v030v.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import net.fentalio.framework.AppPrivacyPolicyActivity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

/***
 * “关于我们”的界面
 */
public class AboutUsActivity extends VSfaBaseActivity implements View.OnClickListener
{
    @Override
    public void onClick(View v)
    {
        // Only the back button is handled here; any other id passed in has no effect.
        switch (v.getId())
        {
            case R.id.btnLeft:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutus);

        // 版本名称
        TextView tv_version = (TextView) findViewById(R.id.tv_vesion);
        tv_version.setText(Utils.getVersionName(this));
        // 返回按钮
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        // 标题
        ((TextView)findViewById(R.id.txvTitle)).setText(R.string.label_about_us);

        // 公司名称
        TextView txvAppName = (TextView) findViewById(R.id.tv_appName);
        // The layout's own text stays unless the configured company name has at least one
        // non-whitespace character.
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(VSfaConfig.getCompanyName())){
            txvAppName.setText(VSfaConfig.getCompanyName());
        }
        findViewById(R.id.imgQrCode).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                try {
                    // The bundled QR drawable is re-encoded as PNG into memory so its bytes can be
                    // saved; PNG is lossless, so the quality value 100 has no effect. If the
                    // drawable is not bitmap-backed, the cast fails and control lands in the catch
                    // below.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ((BitmapDrawable) ResourceUtils.getDrawable(R.drawable.qrcode))
                            .getBitmap()
                            .compress(Bitmap.CompressFormat.PNG,100,baos);
                    // Saving into the gallery yields the content Uri that the share intent
                    // streams.
                    Uri uri = Utils.insertImageToDCIM(mContext,
                            getString(R.string.app_name),
                            "APP下载二维码",
                            baos.toByteArray());

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    // 设置分享内容的类型
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

                    // 创建分享对话框并启动活动
                    getContext().startActivity(Intent.createChooser(shareIntent, "分享图片"));

                    // This toast shows once the chooser has been launched, not after a share
                    // completes.
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1570));

                } catch (Exception e) {
                    // 处理异常
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1110)+e.getMessage());
                    // Any failure, from the cast through the insert to the launch, is shown with
                    // its message and logged as a warning.
                    LogEx.w("关于分享",e);
                }
            }
        });

        // 监听点击事件，点击跳转到国家备案信息网站。
        View tv_copy_v2 = findViewById(R.id.tv_China_copy);
        tv_copy_v2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("android.intent.action.VIEW");
                Uri content_url = Uri.parse("https://beian.miit.gov.cn");
                // 设置跳转的网站
                intent.setData(content_url);
                // 开启Activity
                startActivity(intent);
            }
        });


        // The extra is set to true so the policy screen opens in its read-only mode.
        findViewById(R.id.btnOpen).setOnClickListener(v->
                startActivity(new Intent(AboutUsActivity.this, AppPrivacyPolicyActivity.class)
                .putExtra("ReadOnlyMode",true)));
    }

    @Override
    protected void onWindowFirstShowed() {
        super.onWindowFirstShowed();
        // The logo is set here rather than in onCreate, once the window is first shown, from the
        // path in the server configuration.
        ImageUtils.setImageViewBitmap(findViewById(R.id.imgLogo), VSfaConfig.getServerConfig().getCompanyLogoPath());
    }
}
