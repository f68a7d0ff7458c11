/*
 * Screen shown when a visit is finished, showing an optional visit score and an optional print
 * button. start builds an intent from the application context with the scoring flag, the score
 * text and the print template serialized to JSON. onCreate reads those extras back to decide what
 * to show. A print click parses the template from the intent only when printing starts.
 */
package net.fentalio.vsfa.v104v.work;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v007v.print.MakeCollectionsPrintTemplate;
import net.fentalio.vsfa.v007v.print.Print2ImageHelper;

/**
 * 工作完成页
 */
public class WorkCompletionActivity extends VSfaBaseActivity {
    private static final String TAG = "WorkCompletionActivity";

    private static final String EXTRA_KEY_BOL_IS_OPEN_PING_FEN = "isOpenPingFen";
    private static final String EXTRA_KEY_STR_VISIT_SCORE = "拜访评分值";

    /**
     * The template travels as a JSON string made by JsonUtils, not as a Parcelable.
     */
    private static final String EXTRA_KEY_STR_PRINT_TEMPLATE_JSON = "拜访单据打印模版JSON串";

    /**
     * @param isOpenPingFen 是否开启了拜访评分功能
     * @param visitScore 拜访评分值
     * @param printTemplate 打印模版，如果不为空，则显示打印按钮，否则不显示
     */
    public static void start(boolean isOpenPingFen, @Nullable String visitScore,
                             @Nullable MakeCollectionsPrintTemplate printTemplate) {
        Intent intent = new Intent(VSfaApplication.getInstance(), WorkCompletionActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required because the intent is started from the application
        // context rather than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_KEY_BOL_IS_OPEN_PING_FEN, isOpenPingFen);
        // A blank or whitespace-only score leaves the extra absent, so onCreate shows empty score
        // text.
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(visitScore))
            intent.putExtra(EXTRA_KEY_STR_VISIT_SCORE, visitScore);
        // Whether this extra is present is the only thing that decides if the print button
        // appears.
        if(printTemplate!=null)
            intent.putExtra(EXTRA_KEY_STR_PRINT_TEMPLATE_JSON, JsonUtils.toJson(printTemplate));
        VSfaApplication.getInstance().startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_completion);

        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2103));
        // The top-left button and the back button both behave like the system back key.
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        getView(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // A missing flag defaults to false, which hides the score panel.
        if (getIntent().getBooleanExtra(EXTRA_KEY_BOL_IS_OPEN_PING_FEN, false)) {
            getTextView(R.id.txvLabel).setText(VSfaI18N.getResText("AppStrPingFenUpgrade", TextUtils.getString(R.string.h1270)));
            getView(R.id.layout_visit_score).setVisibility(View.VISIBLE);
            String visitScore = getIntent().getStringExtra(EXTRA_KEY_STR_VISIT_SCORE);
            // For example, score "5" is shown as "+5"; a missing score shows an empty string.
            getTextView(R.id.txvScore).setText(visitScore == null ? "" : String.format("+%s", visitScore));
        } else {
            getView(R.id.layout_visit_score).setVisibility(View.GONE);
        }

        // Only the presence of the key is checked here; the JSON is not parsed until print is
        // clicked.
        if(getIntent().hasExtra(EXTRA_KEY_STR_PRINT_TEMPLATE_JSON)) {
            Print2ImageHelper.autoSetPrintButtonText(((TextView) getView(R.id.btnPrint)));
            getView(R.id.btnPrint).setVisibility(View.VISIBLE);
            getView(R.id.btnPrint).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPrintClick();
                }
            });
        } else {
            getView(R.id.btnPrint).setVisibility(View.GONE);
        }

    }

    private void onPrintClick() {
        // The supplier parses the intent's JSON each time it is called, giving a fresh template
        // object.
        MakeCollectionsPrintTemplate.startPrint(this,
                () -> JsonUtils.fromJson(getIntent().getStringExtra(EXTRA_KEY_STR_PRINT_TEMPLATE_JSON),
                        MakeCollectionsPrintTemplate.class));
    }
}
