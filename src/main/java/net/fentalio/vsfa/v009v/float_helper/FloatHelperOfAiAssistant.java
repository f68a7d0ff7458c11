/*
 * Adds a floating AI-assistant button to an activity's content view, but only when both the
 * lessee-wide setting and the activity itself allow it. The view is built in a callback handed to
 * ViewUtils.runOnSizeReady with the decor view, not at once. Tapping the button opens WebActivity
 * on the AI assistant URL, passing the company code and the last login's domain, account and
 * person as encoded query parameters.
 */
package net.fentalio.vsfa.v009v.float_helper;

import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.imuxuan.floatingview.FloatingMagnetView;
import com.imuxuan.floatingview.MagnetViewListener;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v010v.login.LoginEntity;

public class FloatHelperOfAiAssistant {
    private static final String TAG = "FloatHelperOfAiAssistant";

    private static ImageView getImageView(VSfaBaseActivity activity) {
        ImageView imageView = new ImageView(activity);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        imageView.setImageResource(R.drawable.ic_floating_ai);

        return imageView;
    }

    public static void onCreate(VSfaBaseActivity activity) {
        // Both switches must be on. If either is off, no view is created and no click handler
        // exists.
        if(!CM01_LesseeCM.isEnableFloatHelperOfAIAssistant() || !activity.isEnableFloatHelperOfAIAssistant()){
            return;
        }
        ViewUtils.runOnSizeReady(activity.getWindow().getDecorView(), ()-> {
            try {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // The default is the bottom-end corner. The activity may change these params in
                // the next call before the view is built.
                params.gravity = Gravity.BOTTOM | Gravity.END;
                activity.initFloatViewLayoutParamsOfAIAssistant(params);

                final FloatingMagnetView magnetView = new FloatingMagnetView(activity);
                magnetView.setLayoutParams(params);
                magnetView.addView(getImageView(activity));
                // Only clicks are acted on. onRemove is empty.
                magnetView.setMagnetViewListener(new MagnetViewListener() {
                    @Override
                    public void onRemove(FloatingMagnetView magnetView) {
                    }

                    @Override
                    public void onClick(FloatingMagnetView magnetView) {
                        onBtnClick(activity);
                    }
                });
                // Adding the view to the android.R.id.content container places it over the
                // activity's own layout.
                ViewGroup contentView = activity.findViewById(android.R.id.content);
                contentView.addView(magnetView);
            }catch (Exception exFinished){
                LogEx.e(TAG, "onCreate", exFinished);
            }
            return null;
        });
    }

    private static void onBtnClick(VSfaBaseActivity activity){
        try{
            // May be null, and then each identity parameter is sent as an empty string.
            LoginEntity loginEntity = VSfaConfig.getLastLoginEntity();
            Intent intent = new Intent(activity, WebActivity.class);
            intent.putExtra("是否启用H5容器模式", true);
            // The company code is null-safe and trimmed before encoding. For example, " AB 1 "
            // becomes "AB 1" and then "AB%201". Uri.encode also escapes characters such as &
            // inside names, so they cannot split the query.
            String url = String.format("%s?DomainCode=%s&DomainID=%s&AccountID=%s&PersonID=%s&PersonName=%s",
                    VSfaConfig.getServerConfig().getAiAssistantURL(),
                    Uri.encode(TextUtils.valueOfNoNull(VSfaConfig.getServerConfig().getCompanyCode()).trim()),
                    Uri.encode(loginEntity == null ? "" : loginEntity.getDomainID()),
                    Uri.encode(loginEntity == null ? "" : loginEntity.getAccountID()),
                    Uri.encode(loginEntity == null ? "" : loginEntity.getPersonID()),
                    Uri.encode(loginEntity == null ? "" : loginEntity.getPersonName())
            );
            // Extras are matched by their exact key string, so this key and the one above must
            // match what WebActivity reads.
            intent.putExtra("url", url);
            activity.startActivity(intent);
        }catch (Exception ex){
            LogEx.e(TAG, "onBtnClick", ex);
        }
    }
}
