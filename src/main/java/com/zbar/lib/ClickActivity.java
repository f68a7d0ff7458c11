/*
 * Demo screen that opens CaptureActivity as soon as it is created and shows the text the scan
 * returns. Tapping that text copies it to the clipboard and asks the system to open it as a URI.
 */
package com.zbar.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 扫描二维码例子
 */
public class ClickActivity extends Activity {

	TextView tv_result;
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent    data) {

        // The request code is not compared, so any successful result is read from its "result"
        // extra; a cancelled scan leaves the previous text in place.
        if    (resultCode != RESULT_OK)
            return;


        Bundle bundle = data.getExtras();
        tv_result.setText(bundle.getString("result"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clik);
        Button btn = (Button)findViewById(R.id.button1);

        btn.setOnClickListener(new View.OnClickListener() {           
            @Override
            public void onClick(View arg0) {
            	startActivityForResult(new Intent(ClickActivity.this,CaptureActivity.class),1);
            }
        });
        
        tv_result = (TextView)findViewById(R.id.tv_result);
        tv_result.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The clipboard copy needs API 11 or later; on older devices the text is still
				// passed to openBySystemDefaultApp below.
				if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB){
					ClipboardManager cmb = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);  
					ClipData clip = ClipData.newPlainText("text", tv_result.getText().toString());
					cmb.setPrimaryClip(clip);
					Toast.makeText(ClickActivity.this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();  
					}
				openBySystemDefaultApp(ClickActivity.this.tv_result.getText().toString());
			}
		});
        
        // This runs after tv_result is assigned, so the scanner opens at once and its result has a
        // view to land in.
        btn.performClick();
    }
    
    /**
	 * 启动系统默认的APP打开网址
	 * 
	 * @param inputText
	 *            Url地址
	 */
	public final boolean openBySystemDefaultApp(String inputText) {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse(inputText));
			startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			// Only a missing handler is caught: its message is toasted and false is returned, and
			// the click handler ignores that return value.
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			return false;
		}
	}
}
