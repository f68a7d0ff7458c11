/*
 * Lets the user pick a free vehicle. On creation it asks the GetFreeVehicle interface for the
 * logged-in user's domain, account and person. The JSON array string in the reply is parsed into
 * LoadVehicleEntity objects and appended to mVehicleList, which the list adapter shares. Tapping a
 * row opens UnloadingActivity with the incoming warehouse string and the chosen vehicle as JSON,
 * then closes this screen. The adapter must exist before the request is sent, because the
 * completion callback calls mVehicleAdapter.refresh().
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v002v.entity.AsyncBaseEntity;
import net.fentalio.vsfa.v002v.entity.AsyncGetInterface;
import net.fentalio.vsfa.v002v.entity.LoadVehicleEntity;
import net.fentalio.vsfa.v002v.entity.RequestLoadBill;
import net.fentalio.vsfa.v110v.vehicle.unloading.UnloadingActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectVehicleActivity2 extends VSfaBaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<SelectVehicleActivity2.AsyncResponseFreeVehicleChild>
{
    /**
     * 接受传入的仓库对象Key
     */
    public final static String EXTRA_WARE_HOUSE_KEY = "接受传入的仓库对象key";
    public final static String EXTRA_BUNLE_NEXT_CLASS = "跳转到下一个类的key";
    /**
     * The same list instance is handed to the adapter, so appending here and calling refresh is
     * what updates the screen. It is only filled by the completion callback, which appends without
     * clearing.
     */
    private final List<LoadVehicleEntity> mVehicleList = new ArrayList<LoadVehicleEntity>();
    private SelectVehicleAdapter mVehicleAdapter;

    private void executeAsync() {
        RequestLoadBill requestLoadBill = new RequestLoadBill();
        requestLoadBill.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        requestLoadBill.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        requestLoadBill.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        // The request is sent asynchronously and its result arrives in
        // onAsyncGetInterfaceCompleted through this activity as the listener.
        AsyncGetInterface<AsyncResponseFreeVehicleChild> get = new AsyncGetInterface<>(this, "VehicleCall.VSFAData.GetFreeVehicle",
                requestLoadBill, this, AsyncResponseFreeVehicleChild.class);
        get.execute();
    }

    @Override
    public void onAsyncGetInterfaceCompleted(AsyncResponseFreeVehicleChild result) {
        // A null result is reported as a network error.
        if (result == null) {
            ToastEx.makeTextAndShowLong(R.string.label_Net_error_info_message);
            return;
        }
        // A ResultCode of 100 or more is treated as a server-side failure, and the server's
        // Message is shown in a dialog.
        if (result.ResultCode >= 100) {
            MessageUtils.showOkMessageBox(this, "信息", result.Message);
            return;
        }
        try {
            // An empty FreeVehicles string means no data, and an empty JSON array means no
            // vehicles. These two cases show different messages.
            if (TextUtils.isEmpty(result.Data.FreeVehicles)) {
                ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetDataMsg));
                return;
            }
            // Malformed JSON throws here and is reported by the catch block below, along with any
            // error while converting an entry.
            JSONArray data = new JSONArray(result.Data.FreeVehicles);
            if(data.length() == 0) {
                ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetVechileInfoMsg));
                return;
            }
            for(int i=0;i<data.length();i++){
                JSONObject jo = data.getJSONObject(i);
                mVehicleList.add(JsonUtils.fromJSONObject(jo, LoadVehicleEntity.class));
            }
            mVehicleAdapter.refresh();
        } catch (Exception ex) {
            LogEx.e("获取提货单异常", ex);
            ToastEx.makeTextAndShowLong("数据解析出错:" + ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Backing out needs confirmation. Only the yes button has a listener, and it finishes the
        // activity.
        MessageUtils.showQuestionMessageBox(this, R.string.info_ensure_back, R.string.answer_no, null, R.string.answer_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnLeft) {
            // The title bar's left button goes through the same confirmation as the system back
            // key.
            onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehicle_select_vehicle);
        ((TextView) this.findViewById(R.id.txvTitle)).setText(R.string.label_select_vehicle);
        findViewById(R.id.btnLeft).setOnClickListener(this);
        ListView listView = (ListView) findViewById(R.id.ListView);
        listView.setOnItemClickListener(this);
        mVehicleAdapter = new SelectVehicleAdapter(this, mVehicleList);
        listView.setAdapter(mVehicleAdapter);

        executeAsync();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's tag is the entity set in SelectVehicleAdapter.getView, so it identifies the
        // tapped vehicle without using position.
        LoadVehicleEntity loadBill = (LoadVehicleEntity) view.getTag();
        Intent intent = new Intent(this, UnloadingActivity.class);
        // The warehouse value is read under the same text as EXTRA_WARE_HOUSE_KEY and forwarded
        // unchanged under a different key.
        intent.putExtra("接受外界传递的仓库对象Key", this.getIntent().getStringExtra("接受传入的仓库对象key"));
        intent.putExtra("接受外界传递的车辆对象Key", JsonUtils.toJson(loadBill));
        startActivity(intent);
        // Finishing removes this screen from the back stack, so backing out of the unloading
        // screen does not return here.
        finish();
    }


    /**
     * A concrete subclass that fixes the generic type to ResponseFreeVehicle, giving a class
     * object that can be passed to AsyncGetInterface. ResultCode, Message and Data come from
     * AsyncBaseEntity.
     */
    public static class AsyncResponseFreeVehicleChild extends AsyncBaseEntity<ResponseFreeVehicle> {
    }
    public static class ResponseFreeVehicle {
        /**
         * JSON array text of vehicles, parsed in the completion callback.
         */
        public String FreeVehicles;
    }
    public static class SelectVehicleAdapter extends BaseAdapterEx2<LoadVehicleEntity> {
        public SelectVehicleAdapter(Context context, List<LoadVehicleEntity> data) {
            super(context, R.layout.item_view_only_text, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent, LoadVehicleEntity item) {
            ((TextView) convertView).setText(item.getVehicleNumber());
            // The tag is read back in onItemClick to find the chosen vehicle.
            convertView.setTag(item);
            return convertView;
        }
    }
}
