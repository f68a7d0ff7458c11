// Stand-in for the ZBar camera scanner (com.zbar.lib): instead of the camera, the code is typed in (or given
// in the starting intent as "result") and returned to the caller as the "result" extra with RESULT_OK.
package com.zbar.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {
    private static final String EXTRA_RESULT = "result";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String given = getIntent().getStringExtra(EXTRA_RESULT);
        if (given != null) {
            finishWithResult(given);
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint("条码/二维码");
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = input.getText().toString().trim();
                if (!code.isEmpty()) {
                    finishWithResult(code);
                }
            }
        });
        layout.addView(input);
        layout.addView(ok);
        setContentView(layout);
    }

    private void finishWithResult(String code) {
        Intent data = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_RESULT, code);
        data.putExtras(bundle);
        setResult(RESULT_OK, data);
        finish();
    }
}
