/*
 * Shows a bug detail, passed in the launching Intent, in an editable text box and lets the user
 * report it as an error log entry. The left button goes back, the right button logs the detail
 * string from the Intent and closes the screen, and tapping the title switches the text box
 * between wrapped lines and horizontal scrolling. All three views share onClick through
 * OnNoRepeatClickListener wrappers.
 */
package net.fentalio.vsfa;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.ToastEx;

public class BugReportActivity extends VSfaBaseActivity implements View.OnClickListener
{
    private EditText editText;
    /**
     * Intent extra key for the bug text; onCreate reads it to fill the text box and onClick reads
     * it again when logging.
     */
    public final static String BUG_DETAIL = "BUG_DETAIL";

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.btnLeft)
        {
            onBackPressed();
        }
        else if (v.getId() == R.id.btnRight)
        {
            LogEx.e("用户手动反馈BUG", getIntent().getStringExtra(BUG_DETAIL));
            finish();
        }
        else if (v.getId() == R.id.txvTitle)
        {
            // The tag doubles as the mode flag: null means wrapped lines, which matches the state
            // set in onCreate, and true means horizontal scrolling. Each tap flips both the mode
            // and the flag.
            if (editText.getTag() == null)
            {
                editText.setHorizontallyScrolling(true);
                editText.setTag(true);
            }
            else
            {
                editText.setHorizontallyScrolling(false);
                editText.setTag(null);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bug_report);

        ((TextView) findViewById(R.id.txvTitle)).setText(net.fentalio.framework.R.string.title_BugReport);

        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        Button rightButton = findViewById(R.id.btnRight);
        rightButton.setText(net.fentalio.framework.R.string.label_feedback);
        rightButton.setOnClickListener(new OnNoRepeatClickListener(this));
        editText = (EditText) findViewById(R.id.editText1);
        // Starts in wrapped mode so that the null tag read by the title click agrees with what is
        // on screen.
        editText.setHorizontallyScrolling(false);
        editText.setText(getIntent().getStringExtra(BUG_DETAIL));
        findViewById(R.id.txvTitle).setOnClickListener(new OnNoRepeatClickListener(this));
        ToastEx.show("点击标题切换“自动换行模式”");
    }
}
