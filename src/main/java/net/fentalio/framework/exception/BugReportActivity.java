/*
 * Shows the crash text passed in the launching intent's BUG_DETAIL extra in a horizontally
 * scrolling edit field, with a back button on the left and a feedback button on the right.
 * Pressing feedback sends that same extra to LogEx.e under a fixed tag and closes the screen.
 */
package net.fentalio.framework.exception;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.R;

//显示BUG详情，并可由用户手动反馈
public class BugReportActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra key that carries the crash text, read both when filling the field and again
     * when feedback is sent.
     */
    public static final String BUG_DETAIL = "BUG_DETAIL";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bug_report);
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.title_BugReport);

        findViewById(R.id.btnLeft).setOnClickListener(this);
        Button button = (Button) findViewById(R.id.btnRight);
        button.setText(R.string.label_feedback);
        button.setOnClickListener(this);

        EditText txvReportMsg = (EditText) findViewById(R.id.editText1);
        txvReportMsg.setHorizontallyScrolling(true);
        txvReportMsg.setText(getIntent().getStringExtra(BUG_DETAIL));

    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnLeft) {//返回
            this.onBackPressed();
        } else if (id == R.id.btnRight) {//反馈BUG
            LogEx.e("用户手动反馈BUG", getIntent().getStringExtra(BUG_DETAIL));
            this.finish();
        }
    }
}
