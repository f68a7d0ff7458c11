/*
 * Shows one checkbox per use type entity in a popup anchored to a given view and reports each
 * check change to an optional listener. The constructor builds and displays the popup at once, so
 * a listener can only be attached while it is already showing. Each change either closes the popup
 * in single-choice mode or restyles the tapped box, and a touch on the popup content also
 * dismisses it.
 */
package net.fentalio.vsfa.v003v.component;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.List;

import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

public class VehicleOrderUseTypePopupWindow implements CompoundButton.OnCheckedChangeListener {

    private Activity context;
    private List<UseTypeEntity> list;
    private PopupWindow popupWindow;
    private View view;

    private UseTypeChangeListener listener;


    /**
     * An empty list still shows the popup, with no items and a left shift of only 4dp.
     */
    public VehicleOrderUseTypePopupWindow(View view, Activity context, List<UseTypeEntity> list) {
        this.context = context;
        this.view = view;
        this.list = list;

        initPopuptWindow();
    }

    public void close() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * The popup sits under the anchor, moved left by 48dp per item plus 4dp, so three items give
     * -148dp. It is also moved up by the anchor's height less 10dp, which puts its top 10dp below
     * the anchor's top.
     */
    public void initPopuptWindow() {

        View popupWindow_view = context.getLayoutInflater().inflate(R.layout.vehicle_order_usetype_pop, null, false);
        ViewGroup container = (LinearLayout) popupWindow_view.findViewById(R.id.hsvUseType);


        //集合中取出需要赋值的内容；
        for (UseTypeEntity useTypeEntity : list) {
            View tab_View = context.getLayoutInflater().inflate(R.layout.vehicle_order_usetype_pop_item, null, false);
            CheckBox checkBox = (CheckBox) tab_View.findViewById(R.id.tvUseType);
            // The key is kept as the tag so a listener can tell which use type changed from the
            // button alone.
            checkBox.setTag(useTypeEntity.getUseTypeKey());
            checkBox.setText(useTypeEntity.getUseType());
            checkBox.setChecked(useTypeEntity.isChecked());
            checkBox.setTextColor(Color.parseColor(useTypeEntity.isChecked() ? "#45B64F" : "#ffffff"));
            if (useTypeEntity.isChecked()) {
                checkBox.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_order_usetype_pop_item_checged);
            } else {
                checkBox.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            // The checked state is set before this listener is attached, so building the items
            // fires no change callbacks.
            checkBox.setOnCheckedChangeListener(this);
            container.addView(tab_View);
        }

        popupWindow = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        //设置外部可点击
        popupWindow.setOutsideTouchable(true);
        //设置焦点
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        //触摸时关闭
        popupWindow_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    // Nulling the field makes later close() calls do nothing, and returning false
                    // leaves the touch unconsumed.
                    popupWindow = null;
                }
                return false;
            }
        });
        //按条目数量向左偏移显示
        popupWindow.showAsDropDown(view, -ScreenUtils.dip2px(48) * list.size() - ScreenUtils.dip2px(4), -view.getHeight()+ScreenUtils.dip2px(10));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // The listener is told before any close, so it sees the change in both modes.
        if (listener !=null) {
            listener.useTypeChange(buttonView, isChecked);
        }

        // Single-choice mode closes without restyling. Otherwise the box switches between green
        // text with the checked drawable and plain white text.
        if(CM01_LesseeCM.isEnableUseTypeSingleChoiceMode()){
            close();
        }else {
            buttonView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, isChecked ? R.drawable.ic_order_usetype_pop_item_checged : 0);
            buttonView.setTextColor(Color.parseColor(isChecked ? "#45B64F" : "#ffffff"));
        }
    }

    public void setUseTypeChangeListener(UseTypeChangeListener listener) {
        this.listener = listener;
    }


    public interface UseTypeChangeListener {
        void useTypeChange(CompoundButton button, boolean newState);
    }
}
