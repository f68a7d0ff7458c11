/*
 * Binds a list of KPI item entities to list rows and feeds what the user enters back into those
 * entities. Each row shows the item name, with a red asterisk when the item is required, and an
 * optional photo area. It then shows one input control chosen by the entity's control type number:
 * a text field, date or time picker, radio or check options, a dropdown, or a web page. Text edits
 * reach the entity through a per-entity KpiTextWatcher, option clicks through onCheckedChanged,
 * and dropdown picks through KpiDropdownAdapter. Photo actions are not done here; they are posted
 * as messages to the Handler passed to the constructor.
 */
package net.fentalio.vsfa.v105v.dailywork;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.DateTimePicker;
import net.fentalio.framework.OnValueChangedListener;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.EditTextEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v003v.component.DateTimePickerDialog;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v010v.login.LoginEntity;
import net.fentalio.vsfa.v104v.work.cpr.HorizonScrollView;

import org.json.JSONObject;

/**
 * One adapter instance is the click and checked-change listener for every row, so both callbacks
 * find their entity through the view's tag rather than through a position.
 */
public class KpiListViewAdapter extends BaseAdapterEx2<KpiItemEntity> implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {
    /**
     * Posted when the camera button of a capture-enabled row whose type is not 4 is clicked;
     * msg.obj is the KpiItemEntity taken from the button's tag.
     */
    public static final int MSG_WHAT_TAKE_PHOTO_FROM_RIGHT_TOP_BUTTON = 779;
    /**
     * Posted when the trailing add-photo thumbnail of a type-4 row is clicked; msg.obj is that
     * ImageView, whose tag holds the entity.
     */
    public static final int MSG_WHAT_TAKE_PHOTO_FROM_PHOTO_GRIDVIEW = 780;
    /**
     * Posted after a photo has been removed from an entity's list; the message carries no obj.
     */
    public static final int MSG_WHAT_DELETE_INDEX_PHOTO = 781;

    /**
     * Target for all three photo messages; it must be non-null, because photo clicks call
     * obtainMessage on it directly.
     */
    private final Handler mHandler;
    /**
     * Created once on first use and then shared by every radio button and check box this adapter
     * builds.
     */
    private ViewGroup.LayoutParams mLayoutParams;
    /**
     * Created once on first use and shared by every thumbnail, so the margins set in
     * createImageView are written to the same object each time.
     */
    private ViewGroup.LayoutParams mLinearLayoutParams;
    /**
     * One builder serves every view/delete dialog; each call to creteDialogMenu replaces its items
     * and listener.
     */
    private AlertDialog.Builder dialogBuilder;
    /**
     * Built on the first required row and then appended to every required title.
     */
    private SpannableString mRequiredSpanString;

    public KpiListViewAdapter(Context context, List<KpiItemEntity> dataList,
                              Handler handler) {
        // The row layout is handed to the base class, which supplies the convertView that getView
        // fills.
        super(context, R.layout.dailywork_kpi_item, dataList);
        mHandler = handler;
    }

    /**
     * URL拼接公共参数
     * @param context 上下文
     * @param url 附带的url
     * @return 拼接后的结果
     */
    public static String getJointUrl(Context context,String url) {
        // Returns null when there is no logged-in user or when anything throws, including a
        // context that is not a WorkManagerActivity, since the cast below would fail.
        try {
            LoginEntity lastLoginEntity = VSfaConfig.getLastLoginEntity();
            if(lastLoginEntity == null)
                return null;
            // Appends four query parameters to the server's full URL for the given path: DomainID
            // and AccountID from the last login, CustomerID from a string extra on the hosting
            // activity's intent, and the current visitor type ID as MS27_ID. Example: a path "a/b"
            // becomes the full URL followed by
            // "?DomainID=..&AccountID=..&CustomerID=..&MS27_ID=..".
            String JointUrl = VSfaConfig.getServerConfig().getFullURL(url).toString() +
                    "?DomainID=" + lastLoginEntity.getDomainID() +
                    "&AccountID=" + lastLoginEntity.getAccountID() +
                    "&CustomerID=" + ((WorkManagerActivity) context).getIntent().getStringExtra("\u63a5\u6536\u201c\u9009\u62e9\u5ba2\u6237\u7684\u5ba2\u6237\u754c\u9762\u201d\u4f20\u9012\u8fc7\u6765\u7684CUSTOMER_ID") +
                    "&MS27_ID=" + VSfaConfig.getCurrentVisitorTypeID();
            LogEx.i("====JointUrl.URL====",JointUrl);
            return JointUrl;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Rebuilds the thumbnail strip from scratch on each bind, so a recycled row never keeps views
     * that belonged to a different entity.
     */
    private void addLinearLayoutChildView(LinearLayout linearLayoutParent, KpiItemEntity mKpiItemEntity) {
        linearLayoutParent.removeAllViews();                            //第一步先清空所有已添加的View
        // Each taken photo gets an ImageView whose id is its index in getHadTakedPhotos(); the
        // click listener and the delete dialog both read that id back as the list index.
        for (int i = 0; i < mKpiItemEntity.getHadTakedPhotos().size(); i++) {             //第二步:把其他已添加的View添加到linelayout中
            String originalPath = mKpiItemEntity.getHadTakedPhotos().get(i).getOriginalPath();
            // New views start with the add-image background, and a bitmap is drawn only when the
            // photo has a non-empty original path.
            ImageView imageView= createImageView(mKpiItemEntity);

            if(!TextUtils.isEmpty(originalPath)){
                ImageUtils.setImageViewBitmap(imageView, originalPath);
            }
            //先设置ID在添加
            imageView.setId(i);
            // Registering for a context menu casts mContext, so the adapter's context must be a
            // FragmentActivity.
            linearLayoutParent.addView(imageView);
            setImageViewClickListener(imageView);
            ((FragmentActivity) mContext).registerForContextMenu(imageView);
        }
        // The add button is appended only while the count is below
        // VSfaConfig.getImageMaxTakeCount(). With a max of 3: 2 photos show 2 thumbnails plus the
        // add button, and 3 photos show no button. The button keeps the default id View.NO_ID
        // (-1), which is how the click listener tells it apart from photos.
        if(mKpiItemEntity.getHadTakedPhotos().size() >= 0 && mKpiItemEntity.getHadTakedPhotos().size() < VSfaConfig.getImageMaxTakeCount()){
            //再创建一个采集图片按钮
            ImageView imageView = createImageView(mKpiItemEntity);
            linearLayoutParent.addView(imageView);
            setImageViewClickListener(imageView);
        }
    }

    /**
     * Every image view is tagged with the entity, so the dialog and the handler can reach the
     * photo list from the view alone.
     */
    private ImageView createImageView(KpiItemEntity mKpiItemEntity) {
        ImageView imageView = new ImageView(mContext);
        // The cast holds because getLinearLayoutParams creates LinearLayout.LayoutParams; the
        // result is one sixth of the screen wide, 40dp tall, with a 24dp left margin.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLinearLayoutParams();      //先设置imageViewd的大小
        params.setMargins(Utils.dip2px(mContext, 24), 0, 0, 0);                                     //再设置触发器的边距
        imageView.setTag(mKpiItemEntity);
        imageView.setLayoutParams(params);
        imageView.setBackgroundResource(R.drawable.ic_add_image);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }

    /**
     * A view with an id other than -1 is a photo thumbnail and opens the view/delete menu. The add
     * button (id -1) instead posts MSG_WHAT_TAKE_PHOTO_FROM_PHOTO_GRIDVIEW with itself as obj.
     */
    private void setImageViewClickListener(final ImageView imageView) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //可以被删除的都有id
                if (view.getId() != -1) {
                    //删除图片的弹出窗
                    creteDialogMenu(view);
                } else {
                    Message message = mHandler.obtainMessage(MSG_WHAT_TAKE_PHOTO_FROM_PHOTO_GRIDVIEW);
                    message.obj = imageView;
                    message.sendToTarget();
                }
            }
        });
    }

    /**
     * Item order matters: index 0 is handled as open-full-size and index 1 as delete in the switch
     * below.
     */
    private static final String[] builderContextItems = new String[]{"查看","删除"};
    private void creteDialogMenu(final View view) {
        AlertDialog.Builder builder = getDialogBuild();

        builder.setItems(builderContextItems, new OnNoRepeatDialogClickListener(){

            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                // The tag gives the entity, and the view's id gives the photo's index in its list.
                KpiItemEntity tag = (KpiItemEntity) view.getTag();
                switch (which) {
                    case 0:
                        // Opens the photo's original path in a full-size viewer.
                        ShowBigPicActivity.showImage(mContext, tag.getHadTakedPhotos().get(view.getId()).getOriginalPath());
                        break;
                    case 1:
                        // The index comes from the view id set when the strip was built. The strip
                        // is redrawn only the next time getView binds this row, so that id must
                        // still match the list at click time.
                        if(tag.getHadTakedPhotos().isEmpty())return;
                        tag.getHadTakedPhotos().remove(view.getId());
                        mHandler.obtainMessage(MSG_WHAT_DELETE_INDEX_PHOTO).sendToTarget();
                        break;
                }
                // Dismisses after either choice.
                dialog.dismiss();
            }
        });
        // Lets the user close the menu without choosing.
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * Returns the same builder on every call after the first, so each dialog is shown from the
     * settings most recently applied to it.
     */
    private AlertDialog.Builder getDialogBuild(){
        if(this.dialogBuilder == null){
            this.dialogBuilder = new AlertDialog.Builder(mContext);
        }
        return this.dialogBuilder;
    }

    /**
     * Full width and 28dp tall, applied to each option view of choice types 2 and 3.
     */
    private ViewGroup.LayoutParams getLayoutParams(){
        if(this.mLayoutParams == null){
            this.mLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Utils.dip2px(mContext,28));
        }
        return this.mLayoutParams;
    }

    private ViewGroup.LayoutParams getLinearLayoutParams() {
        if(this.mLinearLayoutParams == null){
           // Width is one sixth of the screen, e.g. 1080px wide gives 180px thumbnails.
           this.mLinearLayoutParams = new LinearLayout.LayoutParams(ScreenUtils.getWidthPixels()/6, Utils.dip2px(mContext,40));
        }
        return this.mLinearLayoutParams;
    }

    /**
     * convertView is dereferenced right away, so it must be non-null here; every branch returns
     * that same view after rebinding it to curItem.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent, KpiItemEntity curItem) {
        // Drops focus held by a recycled row before its controls are rebound to a different
        // entity.
        if(convertView != null && convertView.hasFocus())
        {
            convertView.clearFocus();
        }
        TextView lblItemName = (TextView) convertView.findViewById(R.id.txvTitle);
        {   lblItemName.setText(curItem.getItemName());

            if (curItem.isRequired()) {
                if (mRequiredSpanString == null) {
                    mRequiredSpanString = new SpannableString("*");
                    mRequiredSpanString.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // A required type-4 row without capture has no input to fill in, so its title gets
                // no asterisk.
                if(curItem.getControlType()== 4
                        && !curItem.isCapture()){
                    //类型4并且没有启用采集功能时，只显示KPI标题
                    lblItemName.setText(curItem.getItemName());
                }else{
                    lblItemName.append(mRequiredSpanString);
                }
            }
        }

        // 照相机
        ImageButton btnTakePhoto = (ImageButton) convertView.findViewById(R.id.btnTakePhoto);
        //已经采集的照片总数
        TextView txvPhotoCount = (TextView) convertView.findViewById(R.id.txvPhotoCount);

        LinearLayout linearLayoutParent = (LinearLayout) convertView.findViewById(R.id.linearLayThum);
        HorizonScrollView scrollView = (HorizonScrollView) convertView.findViewById(R.id.scrollView);

        // 照相机按钮的tag保存当前指标项，拍照时传给处理者
        btnTakePhoto.setTag(curItem);

        //如果允许拍照
        if(curItem.isCapture())
        {
            // Type 4 with capture lists the photos as thumbnails; any other capture-enabled type
            // shows the camera button with a count badge.
            if(curItem.getControlType()==4){
                //类型4时以缩略图列表显示已拍照片
                addLinearLayoutChildView(linearLayoutParent,curItem);
                scrollView.setVisibility(View.VISIBLE);
                btnTakePhoto.setVisibility(View.GONE);
                txvPhotoCount.setVisibility(View.GONE);
            }else {
                scrollView.setVisibility(View.GONE);
                btnTakePhoto.setVisibility(View.VISIBLE);
                // The click goes through this adapter's onClick, which matches the button's id and
                // posts MSG_WHAT_TAKE_PHOTO_FROM_RIGHT_TOP_BUTTON.
                btnTakePhoto.setOnClickListener(new OnNoRepeatClickListener(this));
                btnTakePhoto.setImageResource(R.drawable.ic_take_photo);
                //如果已经拍摄的图片数大于0张时，就要显示实际拍摄个数
                if (curItem.getHadTakedPhotos().size() > 0) {
                    // Shows the number of taken photos, e.g. 3 photos shows "3".
                    txvPhotoCount.setText(curItem.getHadTakedPhotos().size() + "");
                    txvPhotoCount.setVisibility(View.VISIBLE);
                } else
                    txvPhotoCount.setVisibility(View.GONE);
            }
        }
        else
        {
            // Rows without capture hide the strip, the camera button and the badge; case 13 below
            // turns the button back on for its own use.
            scrollView.setVisibility(View.GONE);
            btnTakePhoto.setVisibility(View.GONE);
            txvPhotoCount.setVisibility(View.GONE);
        }

        EditTextEx editText1 = (EditTextEx) convertView.findViewById(R.id.editText1);
        // Clears a limit left by an earlier bind; each text case below sets its own limit.
        editText1.setMaxLength(null);

        RadioGroup radioGroup1 = (RadioGroup) convertView.findViewById(R.id.radioGroup1);

        WebView webView = (WebView) convertView.findViewById(R.id.webView);

        // Emptied on every bind, so only cases 2 and 3 put option views back. This also detaches
        // cached options that a recycled row was still holding.
        radioGroup1.removeAllViews();
        MultiAutoCompleteTextView multiAutoCompleteTextView = (MultiAutoCompleteTextView) convertView.findViewById(R.id.multiAutoCompleteTextView1);
        // Control type codes handled: 1 text, 12 multi-line text, 6 integer, 7 decimal, 8 date, 9
        // time, 10 date-time, 2 radio, 3 check boxes, 5 single dropdown, 11 multi dropdown, 13 web
        // button, 14 embedded page, 4 photos only, and -1 for a type string that could not be
        // parsed. Each case shows at most one of the four controls.
        switch (curItem.getControlType())
        {
            case 1:
            {
                // Free text is limited to 200 characters.
                editText1.setMaxLength(200);
                initEditText(editText1,InputType.TYPE_CLASS_TEXT, R.string.info_kpi_input_type_hint_text,curItem,true,null);
                {
                    multiAutoCompleteTextView.setVisibility(View.GONE);
                    editText1.setVisibility(View.VISIBLE);
                    radioGroup1.setVisibility(View.GONE);
                    webView.setVisibility(View.GONE);
                }
                break;
            }
            case 12:
            {
                editText1.setMaxLength(200);
                // initEditText uses the multi-line flag to turn single-line mode off.
                initEditText(editText1,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE, R.string.info_kpi_input_type_hint_text,curItem,true,null);
                {
                    multiAutoCompleteTextView.setVisibility(View.GONE);
                    editText1.setVisibility(View.VISIBLE);
                    radioGroup1.setVisibility(View.GONE);
                    webView.setVisibility(View.GONE);
                }
                break;
            }
            case 6:
            {
                // At most 9 digits, so the largest input, 999999999, stays below
                // Integer.MAX_VALUE.
                editText1.setMaxLength(9);
                initEditText(editText1,InputType.TYPE_CLASS_NUMBER, R.string.info_kpi_input_type_hint_number,curItem,true,null);
                {
                    multiAutoCompleteTextView.setVisibility(View.GONE);
                    editText1.setVisibility(View.VISIBLE);
                    radioGroup1.setVisibility(View.GONE);
                    webView.setVisibility(View.GONE);
                }
                break;
            }
            case 7:
            {
                // Twelve characters, counting the decimal point.
                editText1.setMaxLength(12);
                initEditText(editText1, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, R.string.info_kpi_input_type_hint_decimal,curItem,true,null);
                {
                    multiAutoCompleteTextView.setVisibility(View.GONE);
                    editText1.setVisibility(View.VISIBLE);
                    radioGroup1.setVisibility(View.GONE);
                    webView.setVisibility(View.GONE);
                }
                break;
            }
            case 8:
                 {
                    // The field is not focusable, so no keyboard opens; a tap opens the picker
                    // instead. The chosen value is written with setText, which fires the
                    // KpiTextWatcher that initEditText bound to this entity.
                    initEditText(editText1,InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE, R.string.info_kpi_input_type_hint_date,curItem,false, new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            DateTimePickerDialog dtpfw = new DateTimePickerDialog(mContext, "yyyy-MM-dd", new OnValueChangedListener<String> (){
                                @Override
                                public void onValueNoChanged(String previousState) {

                                }

                                @Override
                                public void onValueChanged(String oldValue, String newValue) {
                                    ((EditText)v).setText(newValue);
                                }
                            });
                            // The picker starts at the saved value only when one exists; otherwise
                            // it uses its own default.
                            if(curItem.getHadInputOrChoiceValues().size()>0) {
                                dtpfw.setCurrentValue(curItem.getHadInputOrChoiceValues().get(0));
                            }
                            dtpfw.setPickerType(DateTimePicker.PickerType.Date);
                            dtpfw.show();
                        }
                    });
                    {
                        multiAutoCompleteTextView.setVisibility(View.GONE);
                        editText1.setVisibility(View.VISIBLE);
                        radioGroup1.setVisibility(View.GONE);
                        webView.setVisibility(View.GONE);
                    }
                    break;
                }
            case 9:
            {
                //timePiker
                initEditText(editText1, InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME, R.string.info_kpi_input_type_hint_time,curItem,false, new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Same flow as the date case, with a 24-hour "HH:mm" time format.
                        DateTimePickerDialog dtpfw = new DateTimePickerDialog(mContext, "HH:mm", new OnValueChangedListener<String> (){
                            @Override
                            public void onValueNoChanged(String previousState) {

                            }

                            @Override
                            public void onValueChanged(String oldValue, String newValue) {
                                ((EditText)v).setText(newValue);
                            }
                        });
                        if(curItem.getHadInputOrChoiceValues().size()>0) {
                            dtpfw.setCurrentValue(curItem.getHadInputOrChoiceValues().get(0));
                        }
                        dtpfw.setPickerType(DateTimePicker.PickerType.Time);
                        dtpfw.show();
                    }
                });
                {
                    multiAutoCompleteTextView.setVisibility(View.GONE);
                    editText1.setVisibility(View.VISIBLE);
                    radioGroup1.setVisibility(View.GONE);
                    webView.setVisibility(View.GONE);
                }
                break;
            }
            case 10:
            {
                initEditText(editText1, InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_NORMAL, R.string.info_kpi_input_type_hint_datetime,curItem,false,new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Same flow, with date and time combined in one value.
                        DateTimePickerDialog dtpfw = new DateTimePickerDialog(mContext,"yyyy-MM-dd HH:mm",new OnValueChangedListener<String> (){
                            @Override
                            public void onValueNoChanged(String previousState) {

                            }

                            @Override
                            public void onValueChanged(String oldValue, String newValue) {
                                ((EditText)v).setText(newValue);
                            }
                        });
                        if(curItem.getHadInputOrChoiceValues().size()>0) {
                            dtpfw.setCurrentValue(curItem.getHadInputOrChoiceValues().get(0));
                        }
                        dtpfw.setPickerType(DateTimePicker.PickerType.DateTime);
                        dtpfw.show();
                    }
                });
                {
                    multiAutoCompleteTextView.setVisibility(View.GONE);
                    editText1.setVisibility(View.VISIBLE);
                    radioGroup1.setVisibility(View.GONE);
                    webView.setVisibility(View.GONE);
                }
                break;
            }
            case 2:{
                // Clears any checked state left in the group before options are added.
                radioGroup1.clearCheck();
                // On the first bind, one RadioButton is created per entry of getChoiceArray() and
                // cached on the entity; later binds reuse those cached views.
                if(curItem.getChoiceItemViews() == null
                        || curItem.getChoiceItemViews().size() == 0){
                    for (String option : curItem.getChoiceArray())
                    {
                        RadioButton radioButton = (RadioButton) mInflater.inflate(R.layout.dailywork_kpi_item_radio, parent, false);
                        radioButton.setLayoutParams(getLayoutParams());
                        radioButton.setText(option);
                        radioButton.setTag(curItem);
                        // The checked state is set before the listener is attached, so building
                        // the option fires no change callback.
                        radioButton.setChecked(curItem.getHadInputOrChoiceValues().contains(radioButton.getText().toString()));
                        radioButton.setOnCheckedChangeListener(this);
                        curItem.addChoiceItemView(radioButton);
                        radioGroup1.addView(radioButton);
                    }
                }else{//如果已经处理过了，则直接使用
                    for (View itemView: curItem.getChoiceItemViews()) {
                        RadioButton radioButton = ((RadioButton)itemView);
                        radioButton.setTag(curItem);
                        //先移除监听，避免setChecked触发修改事件
                        radioButton.setOnCheckedChangeListener(null);

                        // The cached button's state is re-synced with the saved values even when a
                        // copy is shown in its place.
                        radioButton.setChecked(curItem.getHadInputOrChoiceValues().contains(radioButton.getText().toString()));
                        radioButton.setOnCheckedChangeListener(this);

                        //已有父容器的View不能再添加到别的ViewGroup中
                        if(itemView.getParent() != null){
                            //做一个克隆
                            radioButton = (RadioButton) mInflater.inflate(R.layout.dailywork_kpi_item_radio, parent, false);
                            radioButton.setLayoutParams(getLayoutParams());
                            radioButton.setText(((RadioButton)itemView).getText());
                            radioButton.setTag(curItem);
                            radioButton.setChecked(curItem.getHadInputOrChoiceValues().contains(radioButton.getText().toString()));
                            radioButton.setOnCheckedChangeListener(this);
                        }
                        radioGroup1.addView(radioButton);
                    }
                }
                {
                    multiAutoCompleteTextView.setVisibility(View.GONE);
                    editText1.setVisibility(View.GONE);
                    radioGroup1.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                }
                break;
            }
            case 3:{
                // Same caching scheme as the radio case, with the radio group used only as a
                // container; no clearCheck is needed because check boxes are not grouped.
                if(curItem.getChoiceItemViews() == null
                        || curItem.getChoiceItemViews().size() == 0){
                    for (String option : curItem.getChoiceArray())
                    {
                        CheckBox checkBox = (CheckBox) mInflater.inflate(R.layout.dailywork_kpi_item_checkbox, parent, false);
                        checkBox.setLayoutParams(getLayoutParams());
                        checkBox.setText(option);
                        checkBox.setTag(curItem);
                        checkBox.setChecked(curItem.getHadInputOrChoiceValues().contains(checkBox.getText().toString()));
                        checkBox.setOnCheckedChangeListener(this);
                        curItem.addChoiceItemView(checkBox);
                        radioGroup1.addView(checkBox);
                    }
                }else{//如果已经处理过了，则直接使用
                    for (View itemView: curItem.getChoiceItemViews()) {
                        CheckBox checkBox = ((CheckBox)itemView);
                        checkBox.setTag(curItem);
                        // The listener must be off here because onCheckedChanged passes the text
                        // to the entity on both check and uncheck, so a re-sync would otherwise
                        // change the saved values.
                        checkBox.setOnCheckedChangeListener(null);

                        checkBox.setChecked(curItem.getHadInputOrChoiceValues().contains(checkBox.getText().toString()));
                        checkBox.setOnCheckedChangeListener(this);

                        //已有父容器的View不能再添加到别的ViewGroup中
                        if(itemView.getParent() != null){
                            //做一个克隆
                            checkBox = (CheckBox) mInflater.inflate(R.layout.dailywork_kpi_item_checkbox, parent, false);
                            checkBox.setLayoutParams(getLayoutParams());
                            checkBox.setText(((CheckBox)itemView).getText());
                            checkBox.setTag(curItem);
                            checkBox.setChecked(curItem.getHadInputOrChoiceValues().contains(checkBox.getText().toString()));
                            checkBox.setOnCheckedChangeListener(this);
                        }
                        radioGroup1.addView(checkBox);
                    }
                }
                {
                    multiAutoCompleteTextView.setVisibility(View.GONE);
                    editText1.setVisibility(View.GONE);
                    radioGroup1.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                }
                break;
            }
            case 5:
            {
                // Hint for the single-choice dropdown.
                multiAutoCompleteTextView.setHint(R.string.info_kpi_input_type_hint_single_choice);
                // A dropdown adapter is created only the first time this view is bound; after that
                // the existing adapter is just pointed at the current entity. The third argument
                // is false here and true for the multi-choice case 11.
                if (multiAutoCompleteTextView.getAdapter() == null) {
                    KpiDropdownAdapter catgAdapter = new KpiDropdownAdapter(mContext);
                    catgAdapter.setCurrentViewAndEntity(multiAutoCompleteTextView,curItem,false);
                    multiAutoCompleteTextView.setAdapter(catgAdapter);
                    // A tap shows the list through onClick; CommaTokenizer splits the field's text
                    // into comma-separated entries.
                    multiAutoCompleteTextView.setOnClickListener(new OnNoRepeatClickListener(this));
                    multiAutoCompleteTextView.setOnItemClickListener(catgAdapter);
                    multiAutoCompleteTextView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
                }else{
                    ((KpiDropdownAdapter)multiAutoCompleteTextView.getAdapter()).setCurrentViewAndEntity(multiAutoCompleteTextView,curItem,false);
                }
                {
                    multiAutoCompleteTextView.setVisibility(View.VISIBLE);
                    editText1.setVisibility(View.GONE);
                    radioGroup1.setVisibility(View.GONE);
                    webView.setVisibility(View.GONE);
                }
                break;
            }
            case 11:
            {
                // Same set-up as case 5, with the multi-choice hint and multi-select passed to the
                // dropdown adapter.
                multiAutoCompleteTextView.setHint(R.string.info_kpi_input_type_hint_multi_choice);
                if (multiAutoCompleteTextView.getAdapter() == null) {
                    KpiDropdownAdapter catgAdapter = new KpiDropdownAdapter(mContext);
                    catgAdapter.setCurrentViewAndEntity(multiAutoCompleteTextView,curItem,true);
                    multiAutoCompleteTextView.setAdapter(catgAdapter);
                    multiAutoCompleteTextView.setOnClickListener(new OnNoRepeatClickListener(this));
                    multiAutoCompleteTextView.setOnItemClickListener(catgAdapter);
                    multiAutoCompleteTextView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
                }else{
                    ((KpiDropdownAdapter)multiAutoCompleteTextView.getAdapter()).setCurrentViewAndEntity(multiAutoCompleteTextView,curItem,true);
                }
                {
                    multiAutoCompleteTextView.setVisibility(View.VISIBLE);
                    editText1.setVisibility(View.GONE);
                    radioGroup1.setVisibility(View.GONE);
                    webView.setVisibility(View.GONE);
                }
                break;
            }
            case 13:
            {
                // Reuses the camera button with a cloud icon. Its listener replaces any listener
                // set above and opens WebActivity on the URL built by getJointUrl.
                btnTakePhoto.setVisibility(View.VISIBLE);
                btnTakePhoto.setImageResource(R.drawable.ic_click_cloud);
                btnTakePhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent mIntent = new Intent(mContext, WebActivity.class);
                            // getItemData() must be a JSON object with a "url" key; a parse
                            // failure is logged and no activity is started.
                            JSONObject jsonObject = new JSONObject(curItem.getItemData());
                            mIntent.putExtra("url", getJointUrl(mContext, jsonObject.getString("url")));
                            mContext.startActivity(mIntent);
                        } catch (Exception e) {
                            LogEx.e(mContext.getClass().getSimpleName(), "解析附带url参数错误", e);
                        }
                    }
                });
                {
                    multiAutoCompleteTextView.setVisibility(View.GONE);
                    editText1.setVisibility(View.GONE);
                    radioGroup1.setVisibility(View.GONE);
                    webView.setVisibility(View.GONE);
                }
                break;
            }
            case 14:
                // Loads the joined URL inside the row with JavaScript enabled; a bad item-data
                // value is only logged, and the page is left as it was.
                webView.getSettings().setJavaScriptEnabled(true);
                try {
                    JSONObject jsonObject = new JSONObject(curItem.getItemData());
                    webView.loadUrl(getJointUrl(mContext,jsonObject.getString("url")));
                } catch (Exception e) {
                    LogEx.e(mContext.getClass().getSimpleName(), "解析附带url参数错误", e);
                }
                // Links tapped inside the embedded page open in WebActivity instead; returning
                // true keeps the row's WebView on its page.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Intent mIntent = new Intent(mContext,WebActivity.class);
                        mIntent.putExtra("url",url);
                        mContext.startActivity(mIntent);
                        return true;
                    }
                });
                {
                    multiAutoCompleteTextView.setVisibility(View.GONE);
                    editText1.setVisibility(View.GONE);
                    radioGroup1.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }
                break;
            // Photo-only item: no input control is shown, and the capture area set up above is the
            // whole row.
            case 4:
            {
                {
                    multiAutoCompleteTextView.setVisibility(View.GONE);
                    editText1.setVisibility(View.GONE);
                    radioGroup1.setVisibility(View.GONE);
                    webView.setVisibility(View.GONE);
                }
                break;
            }
            // The entity could not parse its control type string; the raw string is logged.
            case -1:
            {
                LogEx.e("GetKpiItemView", "ControlTypeString无法转换为Int类型",curItem.getControlTypeString());
                {
                    multiAutoCompleteTextView.setVisibility(View.GONE);
                    editText1.setVisibility(View.GONE);
                    radioGroup1.setVisibility(View.GONE);
                    webView.setVisibility(View.GONE);
                }
                break;
            }
            default:
                // Any other code is logged as unsupported, and all four controls are hidden.
                LogEx.e("GetKpiItemView","不支持的指标项类型",curItem.getControlTypeString());
                {
                    multiAutoCompleteTextView.setVisibility(View.GONE);
                    editText1.setVisibility(View.GONE);
                    radioGroup1.setVisibility(View.GONE);
                    webView.setVisibility(View.GONE);
                }
        }
        return convertView;
    }

    /**
     * The order of steps matters. The watcher from the previous bind, found in the tag, is removed
     * first. The saved text is then set while no watcher is attached, so it is not written back.
     * Only after that is the entity's own watcher attached.
     */
    private void initEditText(EditText editText, int inputType, int hint, KpiItemEntity curItem, boolean focusable, View.OnClickListener onClickListener){
        editText.setFocusable(focusable);
        editText.setFocusableInTouchMode(focusable);
        editText.setOnClickListener(onClickListener);
        editText.setInputType(inputType);
        // Single-line unless the multi-line flag is present, which only case 12 passes.
        editText.setSingleLine((inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0);
        editText.setHint(hint);
        KpiTextWatcher textWatcher = (KpiTextWatcher)editText.getTag();
        if(textWatcher != null)
        {
            editText.removeTextChangedListener(textWatcher);
        }
        // The first saved value fills the field; with no saved values the field is cleared to null
        // text.
        editText.setText(curItem.getHadInputOrChoiceValues().size()>0?curItem.getHadInputOrChoiceValues().get(0):null);
        // Puts the cursor after the restored text.
        editText.setSelection(editText.length());
        // One watcher is kept per entity and created on first use, then re-pointed at the entity
        // on every bind.
        textWatcher =curItem.getEditTextWatcher();
        if(textWatcher == null ){
            textWatcher = new KpiTextWatcher();
            curItem.setEditTextWatcher(textWatcher);
        }
        textWatcher.setCurrentEntity(curItem);
        editText.addTextChangedListener(textWatcher);
        editText.setTag(textWatcher);//借助tag记录该EditText当前绑定的textWatcher，便于下次移除
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Check boxes pass their text to the entity on both check and uncheck.
        if(buttonView instanceof CheckBox)
        {
            final KpiItemEntity currentItem = (KpiItemEntity) buttonView.getTag();
            currentItem.setHadInputOrAddOrRemoveChoiceValue(buttonView.getText().toString());
        }else {
            // Radio buttons act only on becoming checked. The uncheck that RadioGroup fires on the
            // previous choice is ignored, so only the newly picked text is passed.
            if (isChecked) {
                final KpiItemEntity currentItem = (KpiItemEntity) buttonView.getTag();
                currentItem.setHadInputOrAddOrRemoveChoiceValue(buttonView.getText().toString());
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The camera button posts the entity stored in its tag. A dropdown field opens its list,
        // and any other view is ignored.
        if(v.getId() == R.id.btnTakePhoto)
        {
            Message msg = mHandler.obtainMessage(MSG_WHAT_TAKE_PHOTO_FROM_RIGHT_TOP_BUTTON);
            msg.obj = v.getTag();
            msg.sendToTarget();
        }else if(v instanceof MultiAutoCompleteTextView){
            ((MultiAutoCompleteTextView)v).showDropDown();
        }
    }
}
