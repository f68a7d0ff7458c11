/*
 * Adds an audit action on top of its parent route review screen, with its own title and the right
 * title button shown as an audit button. Pressing the button opens a dialog offering pass (key
 * "02") or no pass (key "03") together with a reason. The chosen key and the reason are posted
 * with mRouteChangeID to the Route.Route.GetRouteAudit interface. On success the screen returns
 * RESULT_OK and closes.
 */
package net.fentalio.vsfa.v112v.routemanage.review;

import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import java.util.LinkedList;
import java.util.List;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v112v.routemanage.RouteReview4Status01Activity;

public class RouteReview4Status01ForAdultActivity extends RouteReview4Status01Activity {

    @Override
    protected CharSequence initView_TitleBar_getTitle() {
        return getString(R.string.text_label_lxsh);
    }

    @Override
    protected void initView_TitleBar_initButtonRight(Button btnRight) {
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setText(R.string.label_audit);
    }

    /**
     * The dialog is built on the first click and then reused, so its option list and listener are
     * set once and later clicks only show it again.
     */
    private RouteReviewReasonDialog mReasonDialog;
    @Override
    protected void onSaveClick() {
        if (mReasonDialog == null) {
            mReasonDialog = new RouteReviewReasonDialog(mContext, onSaveClick_getReviewEntitys());
            mReasonDialog.setOnReviewListener(new RouteReviewReasonDialog.OnReviewListener() {
                @Override
                public void onReviewComplete(String reviewValue, String reason) {
                    save2server(reviewValue, reason);
                }
            });
        }
        mReasonDialog.show();
    }

    private List<KeyValueEntity> onSaveClick_getReviewEntitys() {
        // Yields two entries in display order: key "02" with the pass label, then key "03" with
        // the no-pass label. The key is what save2server sends as Status.
        List<KeyValueEntity> reviewEntitys = new LinkedList<KeyValueEntity>();
        if (reviewEntitys.isEmpty()) {
            KeyValueEntity entity = new KeyValueEntity();
            entity.setKey("02");
            entity.setValue(getString(R.string.label_text_Pass));
            reviewEntitys.add(entity);

            entity = new KeyValueEntity();
            entity.setKey("03");
            entity.setValue(getString(R.string.label_text_NoPass));
            reviewEntitys.add(entity);
        }
        return reviewEntitys;
    }

    private void save2server(@NonNull String status, @Nullable String reviewIdea) {
        JsonObject requestDict = new JsonObject();
        requestDict.addProperty("RouteChangeID", mRouteChangeID);
        requestDict.addProperty("Status", status);
        // Remark goes through TextUtils.valueOfNoNull because the reason may be null.
        requestDict.addProperty("Remark", TextUtils.valueOfNoNull(reviewIdea));
        new AsyncGetInterface<AsyncBaseEntity>(this, "Route.Route.GetRouteAudit",
                requestDict, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncBaseEntity>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncBaseEntity result) {
                // A null result is shown as a network error toast, and the screen stays open for
                // another try.
                if (result == null) {
                    ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                    return;
                }
                // A server-reported error shows result.Message in a warning box, and the screen
                // also stays open.
                if (result.isResultHadError()) {
                    MessageUtils.showErrorMessageBox(mContext,
                            getString(R.string.label_warning_infomation), result.Message, false);
                    return;
                }
                if (!result.isResultHadError()) {
                    // Tells the calling screen that the audit went through before this one closes.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }, AsyncBaseEntity.class).execute();
    }
}
