/*
 * Opens a web page for a barcode and lets the page's script save data locally and close the screen
 * with a success result. startForResult builds the page URL and launches the activity through a
 * starter that sends the result to an OnSelectedListener. The page calls setResultOkAndFinish with
 * a JSON object. A background task saves each of its arrays by table name, and on success the
 * activity sets RESULT_OK and finishes, which the listener turns into onAddNewSuccess.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;

import java.util.Iterator;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.db.BaseEntityDao2;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v003v.component.WebJavascriptBridge;

import org.json.JSONObject;

public class GetJingPinBarcodeInfoWebActivity extends WebActivity
{
    public static void startForResult(@NonNull AvoidOnActivityResultStarter starter
        , @NonNull String barcode
        , @NonNull OnSelectedListener listener)
    {
        Intent intent = new Intent(starter.getContext(), GetJingPinBarcodeInfoWebActivity.class);
        // The barcode is appended unchanged after the service URL as an &barcode= parameter.
        intent.putExtra("url", ServerConfig.getWebServiceUrl("/H5/Module/CompetitorsDetail/CompetitorsDetail.dist/#/", null)+"&barcode="+barcode);
        starter.startActivityForResult(intent, listener);
    }

    @Override
    protected WebJavascriptBridge initWebLayoutConfig_getDefaultWebJavascriptBridge()
    {
        return new InnerWebJavascriptBridge(this, mWebLayout){
            // Exposed to the page's JavaScript; the work goes into an async task with a progress
            // dialog, so JSON parsing and database writes run in doInBackground_ProcessIt rather
            // than in the bridge call itself.
            @JavascriptInterface
            public void setResultOkAndFinish(final String json)
            {
                new ParallelAsyncTask4CpuWithDialog(mContext, "保存")
                {
                    @Override
                    protected Boolean doInBackground_ProcessIt() throws Exception
                    {
                        LogEx.i(GetJingPinBarcodeInfoWebActivity.class.getSimpleName(), "setResultOkAndFinish=", json);
                        final JSONObject jsonObject = new JSONObject(json);
                        Iterator<String> keys = jsonObject.keys();
                        // Each top-level key is a table name and its value is an array of rows. A
                        // value that is not an array reaches saveJSONArray as null through
                        // optJSONArray.
                        while(keys.hasNext()){
                            String tableName = keys.next();
                            BaseEntityDao2.saveJSONArray(tableName,jsonObject.optJSONArray(tableName));
                        }

                        return true;

                    }

                    @Override
                    protected void onPostExecute(Boolean isSuccess)
                    {
                        super.onPostExecute(isSuccess);
                        // A null or false result leaves the screen open with no result set.
                        if(isSuccess != null && isSuccess)
                        {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                }.execute();

            }

        };
    }

    public static abstract class OnSelectedListener implements AvoidOnActivityResultListener
    {
        @Override
        public void onActivityResult(int resultCode, Intent data)
        {
            switch(resultCode)
            {
                case RESULT_OK:
                    onAddNewSuccess();
                    break;
                default:
            }
        }

        public abstract void onAddNewSuccess();
    }
}
