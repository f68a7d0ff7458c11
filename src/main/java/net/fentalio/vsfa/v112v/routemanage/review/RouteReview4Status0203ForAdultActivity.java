/*
 * Reuses its parent review screen without an action: it hides the right title button and overrides
 * onSaveClick to do nothing, so no save can start from here.
 */
package net.fentalio.vsfa.v112v.routemanage.review;

import android.view.View;
import android.widget.Button;

import net.fentalio.vsfa.v112v.routemanage.RouteReview4Status0203Activity;

public class RouteReview4Status0203ForAdultActivity extends RouteReview4Status0203Activity {
    @Override
    protected void initView_TitleBar_initButtonRight(Button btnRight) {
        btnRight.setVisibility(View.GONE);
    }

    @Override
    protected void onSaveClick() {
        //Nothing To do
    }
}
