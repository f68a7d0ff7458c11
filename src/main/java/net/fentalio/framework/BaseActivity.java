/*
 * Base activity that subclasses extend to get cached, typed view lookups, keyboard hiding, result
 * logging, and hooks that fire after resume and on first window focus. During onCreate it
 * registers the activity with the application's whole-app finish receiver. It unregisters only
 * once, in finish() or else in onDestroy(), using a shared flag to tell which. On TV devices it
 * makes the window fullscreen, landscape and without a title before the framework creates the
 * activity. Lifecycle callbacks also report page events to a launch tracer and to the default
 * uncaught exception handler.
 */
package net.fentalio.framework;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.CallSuper;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.efs.sdk.launch.LaunchManager;

import net.fentalio.framework.exception.DefaultUncaughtExceptionHandler;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.SoftKeyboardUtils;
import net.fentalio.framework.utils.Utils;

public abstract class BaseActivity extends BaseActivityAvoidOnResult {
	/**
	 * Views keyed by id, filled lazily by getView; entries are never removed.
	 */
	protected final SparseArray<View> views = new SparseArray<>();
	/**
	 * Cleared on the first focus gain, so onWindowFirstShowed runs once per instance.
	 */
	private boolean isFirstShow =true;

	/**
	 * Set by finish() so that onDestroy does not unregister the receiver a second time.
	 */
	private boolean isHadUnregisterFinishWholeAppBroadcastReceiver;

	@Override
	public void finish() {
		// A repeated finish() call skips unregistering and only logs a warning.
		if(!isHadUnregisterFinishWholeAppBroadcastReceiver) {
			BaseApplication.unregisterFinishWholeAppBroadcastReceiver(BaseActivity.this);
			isHadUnregisterFinishWholeAppBroadcastReceiver = true;
		}
		else{
			LogEx.w("BaseActivity", "finish", "isHadUnregisterFinishWholeAppBroadcastReceiver居然等于true了", this);
		}
		super.finish();
	}

	protected final void finishWholeApp(){
		BaseApplication.finishWholeApp(BaseActivity.this);
	}

	/**
	 * These typed shortcuts all go through getView, so they share its cache and its unchecked
	 * cast.
	 */
	protected final Button getButton(@IdRes int id){
		return this.<Button>getView(id);
	}

	protected final CalendarView getCalendarView(@IdRes int id){
		return this.<CalendarView>getView(id);
	}

	protected final CheckBox getCheckBox(@IdRes int id){
		return this.<CheckBox>getView(id);
	}

	protected final CheckedTextView getCheckedTextView(@IdRes int id){
		return this.<CheckedTextView>getView(id);
	}

	protected final EditText getEditText(@IdRes int id){
		return this.<EditText>getView(id);
	}

	protected final FrameLayout getFrameLayout(@IdRes int id){
		return this.<FrameLayout>getView(id);
	}

	protected final GridLayout getGridLayout(@IdRes int id){
		return this.<GridLayout>getView(id);
	}

	protected final GridView getGridView(@IdRes int id){
		return this.<GridView>getView(id);
	}

	protected final HorizontalScrollView getHorizontalScrollView(@IdRes int id){
		return this.<HorizontalScrollView>getView(id);
	}

	protected final ImageButton getImageButton(@IdRes int id){
		return this.<ImageButton>getView(id);
	}

	protected final ImageView getImageView(@IdRes int id){
		return this.<ImageView>getView(id);
	}

	protected final LinearLayout getLinearLayout(@IdRes int id){
		return this.<LinearLayout>getView(id);
	}

	protected final ListView getListView(@IdRes int id){
		return this.<ListView>getView(id);
	}

	protected final ProgressBar getProgressBar(@IdRes int id){
		return this.<ProgressBar>getView(id);
	}

	protected final RadioButton getRadioButton(@IdRes int id){
		return this.<RadioButton>getView(id);
	}

	protected final RadioGroup getRadioGroup(@IdRes int id){
		return this.<RadioGroup>getView(id);
	}

	protected final RatingBar getRatingBar(@IdRes int id){
		return this.<RatingBar>getView(id);
	}

	protected final RelativeLayout getRelativeLayout(@IdRes int id){
		return this.<RelativeLayout>getView(id);
	}

	protected final ScrollView getScrollView(@IdRes int id){
		return this.<ScrollView>getView(id);
	}

	protected final SeekBar getSeekBar(@IdRes int id){
		return this.<SeekBar>getView(id);
	}

	protected final Space getSpace(@IdRes int id) {
		return this.<Space>getView(id);
	}

	/**
	 * Records that the support fragment manager has been requested at least once.
	 */
	private boolean mIsHadFragment = false;
	@Override
	@NonNull
	public FragmentManager getSupportFragmentManager() {
		mIsHadFragment = true;
		return super.getSupportFragmentManager();
	}

	protected final Switch getSwitch(@IdRes int id){
		return this.<Switch>getView(id);
	}

	protected final TextView getTextView(@IdRes int id){
		return this.<TextView>getView(id);
	}

	protected final ToggleButton getToggleButton(@IdRes int id){
		return this.<ToggleButton>getView(id);
	}

	/**
	 * Looks up the id in the cache and falls back to findViewById, storing whatever it finds. A
	 * null result is stored too, but SparseArray.get returns null for it, so the next call
	 * searches again; calling this before setContentView does no lasting harm. The cast is
	 * unchecked, so asking for the wrong type throws ClassCastException where the caller uses the
	 * result, for example when a TextView id is assigned to a Button variable.
	 */
	@SuppressWarnings("unchecked")
	protected final <T extends View> T getView(@IdRes int id) {
		View view = views.get(id);
		if(view==null){
			view = this.findViewById(id);
			views.put(id, view);
		}
		return (T)view;
	}

	/**
	 * Here the cast happens inside this method, so an id whose view is not a group throws
	 * ClassCastException here.
	 */
	protected final ViewGroup getViewGroup(@IdRes int id){
		return (ViewGroup) this.<View>getView(id);
	}

	protected final ViewStub getViewStub(@IdRes int id){
		return this.<ViewStub>getView(id);
	}


	/**
	 * With no focused view the decor view is passed instead, so the keyboard helper always gets a
	 * view.
	 */
	protected void hideSoftKeyboard(){
		if(this.getCurrentFocus()==null){
			SoftKeyboardUtils.hide(this, this.getWindow().getDecorView());
		}else{
			SoftKeyboardUtils.hide(this, this.getCurrentFocus());
		}
	}

	protected void hideSoftKeyboardAndClearFocus(){
		if(this.getCurrentFocus()==null){
			SoftKeyboardUtils.hideAndClearFocus(this, this.getWindow().getDecorView());
		}else{
			SoftKeyboardUtils.hideAndClearFocus(this, this.getCurrentFocus());
		}
	}

	/**
	 * Aliases of this, for inner classes and listeners that need the activity or a context.
	 */
	public BaseActivity mActivity = this;
	protected BaseActivity mContext = this;

	@Override
	@Deprecated
	@CallSuper
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Logs the result code as OK (-1), CANCELED (0) or its raw number, so 5 logs as 5. The
		// extras count is logged as null when either the data or its extras is null.
		LogEx.d("页面生命周期监测", "id=",Integer.toHexString(hashCode()),this.getClass().getSimpleName(),"onActivityResult","requestCode=",requestCode,"resultCode=",resultCode == Activity.RESULT_OK ? "OK":(resultCode == Activity.RESULT_CANCELED?"CANCELED":resultCode),"data.size=",data==null?null:data.getExtras()==null?null:data.getExtras().size());
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window flags and requestWindowFeature must be set before content is added. That is why
		// they run ahead of super.onCreate and the subclass's setContentView.
		if(Utils.isTV(this)) {
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏
			requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//强制为横屏
		}

		LaunchManager.onTracePage(this, "page_onCreate", true);

		// Registered before super.onCreate; undone in finish() or in onDestroy().
		BaseApplication.registerFinishWholeAppBroadcastReceiver(BaseActivity.this);
		DefaultUncaughtExceptionHandler.onCreate(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Covers an activity destroyed without finish() having been called, for example on a
		// configuration change.
		if(!isHadUnregisterFinishWholeAppBroadcastReceiver){
			BaseApplication.unregisterFinishWholeAppBroadcastReceiver(BaseActivity.this);
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Hook for subclasses, called at the end of onResume after the framework has resumed the
	 * activity.
	 */
	protected void onResumeNow() {

	}

	@Override
	protected void onRestart(){
		LaunchManager.onTracePage(this, "page_onReStart", true);
		super.onRestart();
	}

	@Override
	protected void onResume() {
		// The exception handler is told about this activity before the framework resumes it.
		DefaultUncaughtExceptionHandler.onResume(this);
		super.onResume();
		onResumeNow();
	}

	@Override
	protected void onStart() {
		LaunchManager.onTracePage(this, "page_onStart", true);
		super.onStart();
	}

	@Override
	protected void onStop(){
		LaunchManager.onTracePage(this, "page_onStop", true);
		super.onStop();
	}

	/**
	 * Hook for subclasses, called once per instance the first time the window gains focus, when
	 * the layout is actually on screen.
	 */
	protected void onWindowFirstShowed(){

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Focus losses and later gains still reach super, but the hook is not called again.
		if (isFirstShow && hasFocus) {
			this.isFirstShow = false;
			onWindowFirstShowed();
		}

		super.onWindowFocusChanged(hasFocus);
	}
}
