/*
 * Binds a tree of KPI input items to list rows, choosing each row's layout and widget from the
 * item's numeric control type. It wires each widget so that user edits flow into the item's
 * KpiItemEntity. Group nodes carry no entity and get only the level-based background. Entered
 * values and photo lists are kept per item through an IStateManager, under keys built from the
 * work step ID and each node: they are restored for all leaves in the constructor, written for one
 * item when its entity notifies its observer, and written for all leaves on save. Photo capture
 * goes through a separate photo panel screen; its result must be forwarded to onActivityResult,
 * which matches it back to the item by node GUID.
 */
package net.fentalio.vsfa.v119v.competing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;

import androidx.annotation.NonNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.NLevelTreeView;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.CprWidgetType;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.KpiDropdownAdapter;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.NLevelTreeNodeEx;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.CircleNumberItem;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;

/**
 * Tree adapter whose rows are NLevelTreeNodeEx nodes; every node is cast to that type, so the item
 * list must contain only such nodes.
 */
public class CprListSimpleAdapter extends NLevelTreeView.NLevelTreeNodeAdapter
{
    /**
     * Host fragment: it supplies the watermark values for photos and is the target of the photo
     * panel result, which must then reach onActivityResult here.
     */
    private final WorkBaseFragment mWorkFragment;
    /**
     * Passed with each node to NLevelTreeNodeEx.getKpiItemGuid to build the persistence keys for
     * that node's values and photos.
     */
    private final String mWorkStepUniqueID;
    /**
     * Storage for per-item values and photos: read once at construction, then written on entity
     * changes and on every save.
     */
    private final IStateManager mStateManager;

    public CprListSimpleAdapter(WorkBaseFragment workFragment, NLevelTreeView listView, List<NLevelTreeView.NLevelTreeNode> items, String workStepUniqueID, IStateManager stateManager)
    {
        super(workFragment.getContext(), listView, 0, items);
        mWorkFragment = workFragment;
        mStateManager = stateManager;
        mWorkStepUniqueID = workStepUniqueID;
        // The items are handed to the superclass first because the restore walks getOriginaItems.
        // Restoring here fills every leaf entity before the first binding, so rows show persisted
        // input at once.
        kpiState_RestoreAll();
    }

    @Override
    public void convertView(@NonNull ViewHolder holder, NLevelTreeView.NLevelTreeNode item)
    {
        // Even tree levels use the item background and odd levels the group background, so nesting
        // depth alternates the colors.
        if(item.getLevel() % 2 == 0)
        {
            holder.convertView.setBackgroundResource(R.color.items_bg_color);
        }
        else
        {
            holder.convertView.setBackgroundResource(R.color.groups_bg_color);
        }
        // The row icon is hidden for every row kind, including group rows.
        holder.getImageView(android.R.id.icon).setVisibility(View.GONE);
        // getItemWidgetType returns Object only for nodes without an entity, so the early return
        // below covers exactly the group nodes.
        CprWidgetType type = getItemWidgetType(item);
        if(type == CprWidgetType.Object)
        {
            return;// 如果此节点只有group分组框的标识信息内容，就不需要执行任何转换
        }
        convertView_WhenTypeIsNonObject(holder, item, type);
    }

    /**
     * Fills the parts shared by all non-group rows: title, required marker, tips, change observer
     * and photo button. It then hands off to the widget-specific binder for the control type.
     * Control types without a case fall to default and get only these shared parts; the photo grid
     * for control type 4 is built in convertView_InitTakePhotoView.
     */
    private void convertView_WhenTypeIsNonObject(ViewHolder holder, NLevelTreeView.NLevelTreeNode item, CprWidgetType type)
    {
        final NLevelTreeView.NLevelTreeNode parentItem = item;
        // This cast is only reached for non-Object types, which getItemWidgetType returns only
        // when the entity is non-null, so kpiEntity is not null here.
        final KpiItemEntity kpiEntity = ((NLevelTreeNodeEx) item).getKpiEntity();

        holder.getTextView(android.R.id.title).setText(kpiEntity.getItemName());
        // Required items get a red asterisk appended after the item name.
        if(kpiEntity.isRequired())
        {
            holder.getTextView(android.R.id.title).append(getRequiredSpanString());
        }
        // The summary view exists only in some row layouts, so the tips line is set only when it
        // is present. It is hidden when the tips are empty or whitespace.
        if(holder.getTextView(android.R.id.summary) != null)
        {
            final CharSequence tips = kpiEntity.getTips();
            if (TextUtils.isEmptyOrOnlyWhiteSpace(tips))
            {
                holder.getTextView(android.R.id.summary).setVisibility(View.GONE);
            }
            else
            {
                holder.getTextView(android.R.id.summary).setText(tips);
                holder.getTextView(android.R.id.summary).setVisibility(View.VISIBLE);
            }
        }
        // A new observer is set on each bind. Both callbacks store this single item's values and
        // photos and commit at once, rather than waiting for a full save.
        kpiEntity.setDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                convertView_WhenKpiEntityDataChanged(parentItem);
            }

            @Override
            public void onInvalidated()
            {
                onChanged();
            }
        });

        // Runs before the widget binder because the web popup binder reuses the photo button and
        // image and overrides what this call set for them.
        convertView_InitTakePhotoView(holder, kpiEntity, parentItem);

        // The last argument to convertView_01 is the maximum input length: 200 characters for text
        // and date fields, 12 for decimals and 9 for integers.
        switch (type)
        {
            case CONTROL_TYPE_1_TEXT:
                convertView_01(holder, kpiEntity, InputType.TYPE_CLASS_TEXT, R.string.info_kpi_input_type_hint_text, 200);
                break;
            case CONTROL_TYPE_12_MULTILINE_TEXT:
                convertView_01(holder, kpiEntity, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, R.string.info_kpi_input_type_hint_text, 200);
                break;
            case CONTROL_TYPE_7_DOUBLE:
                convertView_01(holder, kpiEntity, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL, R.string.info_kpi_input_type_hint_decimal, 12);
                break;
            case CONTROL_TYPE_6_INT:
                convertView_01(holder, kpiEntity, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED, R.string.info_kpi_input_type_hint_number, 9);
                break;
            case CONTROL_TYPE_8_DATE:
                // Date, time and date-time rows first get the plain text binding with input type
                // 0, so the stored value is shown and picker output is saved by its text watcher.
                // convertView_08 must come after it, because it undoes the focusability and the
                // empty click listener that convertView_01 sets.
                convertView_01(holder, kpiEntity, 0, R.string.info_kpi_input_type_hint_date, 200);
                convertView_08(holder, kpiEntity, DateTimePicker2.DateTimePickerType.Date);
                break;
            case CONTROL_TYPE_9_TIME:
                convertView_01(holder, kpiEntity, 0, R.string.info_kpi_input_type_hint_time, 200);
                convertView_08(holder, kpiEntity, DateTimePicker2.DateTimePickerType.Time);
                break;
            case CONTROL_TYPE_10_DATETIME:
                convertView_01(holder, kpiEntity, 0, R.string.info_kpi_input_type_hint_datetime, 200);
                convertView_08(holder, kpiEntity, DateTimePicker2.DateTimePickerType.DateTime);
                break;
            // The two choice-list types differ only in the row layout, single-choice or
            // multiple-choice checked rows; the selection logic is identical.
            case CONTROL_TYPE_2_SINGLE_CHOICE_LIST:
                convertView_02(holder, parentItem, R.layout.simple_list_item_single_choice);
                break;
            case CONTROL_TYPE_3_MULTI_CHOICE_LIST:
                convertView_02(holder, parentItem, R.layout.simple_list_item_multiple_choice);
                break;
            case CONTROL_TYPE_5_SINGLE_CHOICE_DROP_DOWN_LIST:
                convertView_05(holder, kpiEntity, false);
                break;
            case CONTROL_TYPE_11_MULTI_CHOICE_DROP_DOWN_LIST:
                convertView_05(holder, kpiEntity, true);
                break;
            case CONTROL_TYPE_13_WEB_POPUP:
                convertView_13(holder, kpiEntity);
                break;
            case CONTROL_TYPE_14_WEB_EMBED:
                convertView_14(holder, kpiEntity);
                break;
            // Integer and decimal circle types share one binder, which picks the number formatting
            // from the control type.
            case CONTROL_TYPE_15_CIRCLE_INT:
            case CONTROL_TYPE_18_CIRCLE_DOUBLE:
                convertView_15(holder, parentItem);
                break;
            // All four circle choice variants share the same button-grid binder.
            case CONTROL_TYPE_16_CIRCLE_SINGLE_CHOICE_LIST:
            case CONTROL_TYPE_17_CIRCLE_MULTI_CHOICE_LIST:
            case CONTROL_TYPE_20_CIRCLE_SINGLE_CHOICE_LIST_MALI:
            case CONTROL_TYPE_21_CIRCLE_MULTI_CHOICE_LIST_MALI:
                convertView_16(holder, parentItem);
                break;
            default:
                break;
        }
    }

    /**
     * Built lazily on first use, then the same instance is appended to every required title, since
     * its content never changes.
     */
    private SpannableString mRequiredSpanString;
    private SpannableString getRequiredSpanString()
    {
        if(mRequiredSpanString==null)
        {
            mRequiredSpanString = new SpannableString("*");
            ForegroundColorSpan fcs = new ForegroundColorSpan(Color.RED);
            mRequiredSpanString.setSpan(fcs, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return mRequiredSpanString;
    }

    /**
     * Binds the shared EditText for free input. Listeners are cleared before setText, so filling a
     * recycled view with this entity's value doesn't run a watcher left from another entity. The
     * new watcher is added after setText, so the initial fill isn't written back. Only the first
     * value in the entity's list is shown, and an empty list clears the field.
     */
    private void convertView_01(ViewHolder holder, final KpiItemEntity kpiEntity, int inputType, int hintRes, Integer maxLength)
    {
        holder.getEditTextEx(android.R.id.input).clearAllTextChangedListener();
        holder.getEditTextEx(android.R.id.input).setFocusable(true);
        holder.getEditTextEx(android.R.id.input).setFocusableInTouchMode(true);
        holder.getEditTextEx(android.R.id.input).setOnClickListener(null);
        holder.getEditTextEx(android.R.id.input).setMaxLength(maxLength);
        holder.getEditTextEx(android.R.id.input).setInputType(inputType);
        holder.getEditTextEx(android.R.id.input).setHint(hintRes);
        if(kpiEntity.getHadInputOrChoiceValues().size()>0)
        {
            holder.getEditTextEx(android.R.id.input).setText(kpiEntity.getHadInputOrChoiceValues().get(0));
        }
        else
        {
            holder.getEditTextEx(android.R.id.input).setText(null);
        }
        // Every later edit, including a picker result written by convertView_08, passes the whole
        // current text to the entity's value setter.
        holder.getEditTextEx(android.R.id.input).addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                kpiEntity.setHadInputOrAddOrRemoveChoiceValue(s.toString());
            }
        });
    }

    /**
     * Shows the choices as a one-column list of checked rows; a row is checked when its text is
     * among the entity's held values.
     */
    private void convertView_02(ViewHolder holder, NLevelTreeView.NLevelTreeNode item, int itemLayoutResId)
    {
        final KpiItemEntity kpiEntity = ((NLevelTreeNodeEx) item).getKpiEntity();
        holder.getGridView(android.R.id.list).setVisibility(View.VISIBLE);
        holder.getGridView(android.R.id.list).setNumColumns(1);
        holder.getGridView(android.R.id.list).setAdapter(new BaseAdapterEx3<String>(mContext, itemLayoutResId, kpiEntity.getChoiceArray())
        {
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull String choice)
            {
                holder.getCheckedTextView(android.R.id.text1).setText(choice);
                holder.getCheckedTextView(android.R.id.text1).setChecked(kpiEntity.getHadInputOrChoiceValues().contains(choice));
            }
        });
        // A tap passes the tapped choice text to the entity's setter. It then refreshes the
        // adapter so each row's checked state is recomputed from the entity in convertView above,
        // not kept from the view's own state.
        holder.getGridView(android.R.id.list).setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                kpiEntity.setHadInputOrAddOrRemoveChoiceValue(String.valueOf(parent.getItemAtPosition(position)));
                ((BaseAdapterEx3) parent.getAdapter()).refresh();
            }
        });
    }

    /**
     * Drop-down choice binding through a MultiAutoCompleteTextView. Its KpiDropdownAdapter is
     * created only when the view has none. A recycled view keeps its adapter and listeners, which
     * are only repointed at the entity and mode of the row now being bound.
     */
    private void convertView_05(ViewHolder holder, KpiItemEntity kpiEntity, boolean isMultiChoice)
    {
        MultiAutoCompleteTextView multiAutoCompleteTextView = holder.getMultiAutoCompleteTextView(android.R.id.input);
        multiAutoCompleteTextView.setHint(isMultiChoice ? R.string.info_kpi_input_type_hint_multi_choice : R.string.info_kpi_input_type_hint_single_choice);
        if(multiAutoCompleteTextView.getAdapter() == null)
        {
            KpiDropdownAdapter adapter = new KpiDropdownAdapter(mContext);
            adapter.setCurrentViewAndEntity(multiAutoCompleteTextView, kpiEntity, isMultiChoice);
            multiAutoCompleteTextView.setAdapter(adapter);
            // Tapping the field opens the full drop-down without any typing; the adapter, set as
            // item click listener below, handles the picked entry.
            multiAutoCompleteTextView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ((MultiAutoCompleteTextView)v).showDropDown();
                }
            });
            multiAutoCompleteTextView.setOnItemClickListener(adapter);
            // The comma tokenizer lets the text field hold several comma-separated entries.
            multiAutoCompleteTextView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        }
        else
        {
            ((KpiDropdownAdapter)multiAutoCompleteTextView.getAdapter()).setCurrentViewAndEntity(multiAutoCompleteTextView, kpiEntity, isMultiChoice);
        }
    }

    /**
     * Turns the text field into a picker trigger. It can't take focus, so no keyboard opens, and a
     * tap opens DateTimePicker2 seeded with the entity's first value or null. The picked value is
     * written into the field formatted with the pattern, and the text watcher from convertView_01
     * stores it.
     */
    private void convertView_08(final ViewHolder holder, final KpiItemEntity kpiEntity, final DateTimePicker2.DateTimePickerType pickerType)
    {
        holder.getEditTextEx(android.R.id.input).setFocusable(false);
        holder.getEditTextEx(android.R.id.input).setFocusableInTouchMode(false);
        holder.getEditTextEx(android.R.id.input).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                String calendarStringPattern;
                switch (pickerType)
                {
                    case Date:
                        calendarStringPattern = "yyyy-MM-dd";
                        break;
                    case Time:
                        calendarStringPattern = "HH:mm";
                        break;
                    case DateTime:
                        calendarStringPattern = "yyyy-MM-dd HH:mm";
                        break;
                    // Only the three picker types passed in by convertView_WhenTypeIsNonObject
                    // reach this switch; any other value throws.
                    default:
                        throw new RuntimeException();
                }
                new DateTimePicker2(mContext, new DateTimePicker2.OnDateTimePickedListener()
                {
                    @Override
                    public void onDateTimePicked(Calendar selectedNewCalendar, String calendarString)
                    {
                        ((EditText) v).setText(calendarString);
                    }
                }).setCalendarStringValue(kpiEntity.getHadInputOrFirstChoiceValuesOrNull()).setCalendarStringPattern(calendarStringPattern).setPickerType(pickerType).show();
            }
        });
    }

    /**
     * Web popup row: the list view is hidden and the photo button becomes the launcher, with a
     * cloud icon and no photo count. A tap resolves the item's URL and opens WebActivity with it.
     */
    private void convertView_13(ViewHolder holder, final KpiItemEntity kpiEntity)
    {
        holder.getView(android.R.id.list).setVisibility(View.GONE);
        holder.getImageView(R.id.imgTakePhoto).setVisibility(View.VISIBLE);
        holder.getImageView(R.id.imgTakePhoto).setImageResource(R.drawable.ic_click_cloud);
        holder.getView(R.id.txvPhotoCount).setVisibility(View.GONE);
        holder.getView(R.id.btnTakePhoto).setVisibility(View.VISIBLE);
        holder.getView(R.id.btnTakePhoto).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String url = kpiEntity.getUrlFromItemData();
                // A null URL means the item data could not be parsed into an address; the toast
                // shows the raw item data and nothing is opened.
                if(url == null)
                {
                    ToastEx.makeTextAndShowLong("无法正确解析待弹窗网页地址:\n" + kpiEntity.getItemData());
                    return;
                }
                try
                {
                    Intent i = new Intent(mContext, WebActivity.class);
                    // The item URL is first resolved through ServerConfig.getWebServiceUrl, then
                    // passed in the "url" extra.
                    i.putExtra("url", ServerConfig.getWebServiceUrl(mContext, url));
                    mContext.startActivity(i);
                }
                catch (Exception ex)
                {
                    // Any failure while building or starting the activity is logged with the
                    // entity and not rethrown.
                    LogEx.e("网页弹窗其它异常", kpiEntity);
                }
            }
        }));
    }

    /**
     * Embedded web row: loads the resolved URL into the row's WebView with JavaScript on. When the
     * URL can't be parsed, it shows a message containing the raw item data as the page content
     * instead. Setting a plain WebViewClient keeps link navigation inside this WebView instead of
     * passing it to another app.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void convertView_14(ViewHolder holder, final KpiItemEntity kpiEntity)
    {
        String url = kpiEntity.getUrlFromItemData();
        if (url == null)
        {
            holder.getWebView(android.R.id.content).loadData("无法正确解析内嵌网页地址:" + kpiEntity.getItemData(), "text/html; charset=UTF-8", null);
            return;
        }
        try
        {
            holder.getWebView(android.R.id.content).getSettings().setJavaScriptEnabled(true);
            holder.getWebView(android.R.id.content).loadUrl(TextUtils.valueOfNoNull(ServerConfig.getWebServiceUrl(mContext, url)));
            holder.getWebView(android.R.id.content).setWebViewClient(new WebViewClient());
        }
        catch (Exception ex)
        {
            LogEx.e("内嵌网页其它异常", kpiEntity);
        }
    }

    /**
     * Circle number row: the text field only displays the value, and a grid of score buttons
     * builds it. Tapping the field clears it and shows a message; the cleared text reaches the
     * entity through the text watcher below.
     */
    private void convertView_15(ViewHolder holder, final NLevelTreeView.NLevelTreeNode item)
    {
        final KpiItemEntity kpiEntity = ((NLevelTreeNodeEx) item).getKpiEntity();
        holder.getEditTextEx(android.R.id.input).clearAllTextChangedListener();
        holder.getEditTextEx(android.R.id.input).setText(kpiEntity.getHadInputOrChoiceValues().size()>0 ? kpiEntity.getHadInputOrChoiceValues().get(0) : null);
        // TYPE_NULL together with no focus keeps the soft keyboard away, so the value changes only
        // through the buttons or the clearing tap.
        holder.getEditTextEx(android.R.id.input).setInputType(InputType.TYPE_NULL);
        holder.getEditTextEx(android.R.id.input).setMaxLength(9);
        holder.getEditTextEx(android.R.id.input).setFocusable(false);
        holder.getEditTextEx(android.R.id.input).setFocusableInTouchMode(false);
        holder.getEditTextEx(android.R.id.input).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((EditText)v).setText(null);
                ToastEx.show(TextUtils.getString(R.string.p1087));
            }
        });
        // Added after the initial setText, so that fill isn't written back. Every later change,
        // including the button handler's own setText, passes the text to the entity.
        holder.getEditTextEx(android.R.id.input).addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                kpiEntity.setHadInputOrAddOrRemoveChoiceValue(s.toString());
            }
        });

        CM01_LesseeCM.setCprCircleButtonHeightOfGridView(holder.getGridView(android.R.id.list));
        holder.getGridView(android.R.id.list).setVisibility(View.VISIBLE);
        // Buttons come from getChoiceArrayWhenTypeIsCircleNumber; each shows only its Name, while
        // its Score and Symbol drive the arithmetic on tap.
        holder.getGridView(android.R.id.list).setAdapter(new BaseAdapterEx3<CircleNumberItem>(mContext, R.layout.work_cpr_set_list_item_16_select_item_single, kpiEntity.getChoiceArrayWhenTypeIsCircleNumber())
        {
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull CircleNumberItem choice)
            {
                CM01_LesseeCM.setCprCircleButtonHeight(holder.getCheckedTextView(android.R.id.text1));
                holder.getCheckedTextView(android.R.id.text1).setText(choice.Name);
            }
        });
        holder.getGridView(android.R.id.list).setOnItemClickListener(new OnItemClickListenerEx<CircleNumberItem>()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, CircleNumberItem choiceNumber)
            {
                // The tapped Score (0 when it can't be converted) replaces the value when its
                // Symbol is "=" or when the previous tap was an "=" button. Otherwise it is added
                // to the current first value, if any. Example: holding 3 with no "=" flag, a
                // Score-2 button gives 5; a Score-2 "=" button gives 2 and sets the flag, so the
                // next button starts over from its own Score.
                BigDecimal inputSum = Utils.obj2BigDecimal(choiceNumber.Score, 0.0);
                if(choiceNumber.Symbol.equals("="))
                {
                    kpiEntity.isWhenTypeIsCircleNumberAndCurrentIsEqualSymbol = true;
                }
                else if(kpiEntity.isWhenTypeIsCircleNumberAndCurrentIsEqualSymbol)
                {
                    kpiEntity.isWhenTypeIsCircleNumberAndCurrentIsEqualSymbol = false;
                }
                else if(kpiEntity.getHadInputOrChoiceValues().size()>0)
                {
                    inputSum = Utils.obj2BigDecimal(kpiEntity.getHadInputOrChoiceValues().get(0), 0.0).add(inputSum);
                }
                // Control type 15 is formatted with NumberFormatUtils.getInt; the only other type
                // routed here, 18, is formatted with getPrice.
                if(kpiEntity.getControlType() == 15)
                {
                    kpiEntity.setHadInputOrAddOrRemoveChoiceValue(NumberFormatUtils.getInt(inputSum));
                }
                else
                {
                    kpiEntity.setHadInputOrAddOrRemoveChoiceValue(NumberFormatUtils.getPrice(inputSum));
                }
                // The display is read back from the entity's first value: zero or less shows "0",
                // otherwise the value goes through getRoundPoint with 1. This setText fires the
                // watcher above, so the displayed text is passed to the entity again.
                if(Utils.obj2double(kpiEntity.getHadInputOrChoiceValues().get(0), 0.0) <= 0)
                {
                    holder.getEditText(android.R.id.input).setText("0");
                }
                else
                {
                    holder.getEditText(android.R.id.input).setText(NumberFormatUtils.getRoundPoint(kpiEntity.getHadInputOrChoiceValues().get(0),1));
                }
            }
        });
    }
    /**
     * Circle choice row: choices are buttons in a grid with auto-fit columns (-1 is
     * GridView.AUTO_FIT). Checked state and tap handling work as in convertView_02, plus a clean
     * control that drops all held values.
     */
    private void convertView_16(ViewHolder holder, NLevelTreeView.NLevelTreeNode item)
    {
        final KpiItemEntity kpiEntity = ((NLevelTreeNodeEx) item).getKpiEntity();
        CM01_LesseeCM.setCprCircleButtonHeightOfGridView(holder.getGridView(android.R.id.list));
        holder.getGridView(android.R.id.list).setVisibility(View.VISIBLE);
        holder.getGridView(android.R.id.list).setNumColumns(-1);
        holder.getGridView(android.R.id.list).setAdapter(new BaseAdapterEx3<String>(mContext, R.layout.work_cpr_set_list_item_16_select_item_single, kpiEntity.getChoiceArray())
        {
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull String choice)
            {
                CM01_LesseeCM.setCprCircleButtonHeight(holder.getCheckedTextView(android.R.id.text1));
                holder.getCheckedTextView(android.R.id.text1).setText(choice);
                holder.getCheckedTextView(android.R.id.text1).setChecked(kpiEntity.getHadInputOrChoiceValues().contains(choice));
            }
        });
        holder.getGridView(android.R.id.list).setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                kpiEntity.setHadInputOrAddOrRemoveChoiceValue(String.valueOf(parent.getItemAtPosition(position)));
                ((BaseAdapterEx3) parent.getAdapter()).refresh();
            }
        });
        // The clean view's tag carries the grid adapter, so its click handler can refresh that
        // same adapter from the clicked view alone.
        holder.getCheckedTextView(R.id.txvClean).setTag(holder.getGridView(android.R.id.list).getAdapter());
        holder.getCheckedTextView(R.id.txvClean).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each held value is passed back to the same setter the taps use, which can change
                // the entity's list during the loop, so the loop runs over a copy. The refresh
                // then redraws the check marks from the entity.
                ArrayList<String> clone = new ArrayList<>(kpiEntity.getHadInputOrChoiceValues());

                for (String item : clone)
                {
                    kpiEntity.setHadInputOrAddOrRemoveChoiceValue(item);
                }
                ((BaseAdapterEx3) v.getTag()).refresh();
            }
        });
    }

    /**
     * The only request code this adapter uses for the photo panel; onActivityResult reacts to no
     * other.
     */
    private static final int REQUEST_CODE_TAKE_PHOTO = 0;
    /**
     * Sets up photo capture for a row. Items that don't allow capture lose the photo button, and
     * for control type 4, whose grid shows photos, the grid as well. Capturing type 4 items get
     * the photo grid; other capturing types get a camera button with the current photo count.
     */
    private void convertView_InitTakePhotoView(ViewHolder holder, KpiItemEntity kpiEntity, final NLevelTreeView.NLevelTreeNode itemRef)
    {
        if(!kpiEntity.isCapture())
        {
            holder.getView(R.id.btnTakePhoto).setVisibility(View.GONE);
            if(kpiEntity.getControlType() == 4)
            {
                holder.getGridView(android.R.id.list).setVisibility(View.GONE);
            }
            return;
        }
        if(kpiEntity.getControlType() == 4)
        {
            convertView_InitTakePhotoView_WhenTypeIs4None(holder, kpiEntity, itemRef);
        }
        else
        {
            holder.getView(R.id.btnTakePhoto).setVisibility(View.VISIBLE);
            // A tap opens the photo panel for this node. It passes the node GUID as ID, so the
            // result can be matched back, along with the entity's current photos, the image limits
            // from VSfaConfig, and the host's customer name, number, address and distance as
            // watermark entries.
            holder.getView(R.id.btnTakePhoto).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    PhotoPanelArgs args = new PhotoPanelArgs();
                    args.ID = itemRef.getNodeGuid();
                    args.Name = kpiEntity.getItemName();
                    args.MaxPhotoSize = VSfaConfig.getImageMaxSize();
                    args.PhotoQuantity = VSfaConfig.getImageQuantity();
                    args.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount();
                    // The photo directory is the parent folder of the file VSfaConfig builds for
                    // the user's save path.
                    args.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
                    args.PhotoList = kpiEntity.getHadTakedPhotos();
                    args.addWaterMark("03", mWorkFragment.getCustomerName());
                    args.addWaterMark("04", mWorkFragment.getCustomerNumber());
                    args.addWaterMark("05", mWorkFragment.getAddress());
                    args.addWaterMark("DISTANCE", mWorkFragment.getDistance());
                    PhotoPanelActivity.openPhotoPanel(mWorkFragment, REQUEST_CODE_TAKE_PHOTO, args);
                }
            }));
            holder.getImageView(R.id.imgTakePhoto).setVisibility(View.VISIBLE);
            holder.getImageView(R.id.imgTakePhoto).setImageResource(R.drawable.ic_take_photo);
            holder.getTextView(R.id.txvPhotoCount).setVisibility(View.VISIBLE);
            holder.getTextView(R.id.txvPhotoCount).setText(String.valueOf(kpiEntity.getHadTakedPhotos().size()));
        }
    }

    /**
     * 以网格显示已拍照片，未达上限时末尾追加一个添加照片的格子
     */
    private void convertView_InitTakePhotoView_WhenTypeIs4None(ViewHolder holder, KpiItemEntity kpiEntity, final NLevelTreeView.NLevelTreeNode itemRef)
    {
        // The separate button is hidden because the grid cells themselves open the panel.
        holder.getView(R.id.btnTakePhoto).setVisibility(View.GONE);
        holder.getGridView(android.R.id.list).setVisibility(View.VISIBLE);
        holder.getGridView(android.R.id.list).setNumColumns(3);
        // The grid works on a copy, so the placeholder entity added below never enters the
        // entity's own photo list.
        final List<PhotoPanelEntity> photos = new ArrayList<>(kpiEntity.getHadTakedPhotos());
        // Example: with a limit of 3 and 2 photos taken, the grid shows the 2 photos plus an add
        // cell; with 3 photos, no add cell appears.
        if(photos.size() < VSfaConfig.getImageMaxTakeCount())
        {
            photos.add(new PhotoPanelEntity());
        }
        final KpiItemEntity item = kpiEntity;
        holder.getGridView(android.R.id.list).setAdapter(new BaseAdapterEx3<PhotoPanelEntity>(mContext, R.layout.work_cpr_set_list_item_04_only_image, photos)
        {
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull PhotoPanelEntity photo)
            {
                // The placeholder has no original path; both this cell binding and the click
                // handler use that to tell it apart from a real photo.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(photo.getOriginalPath()))
                {
                    holder.getImageView(android.R.id.icon).setImageResource(R.drawable.ic_add_image);
                }
                else
                {
                    ImageUtils.setImageViewBitmap(holder.getView(android.R.id.icon), photo.getOriginalPath());
                }
            }
        });
        holder.getGridView(android.R.id.list).setOnItemClickListener(new OnItemClickListenerEx<PhotoPanelEntity>()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, final long id, final PhotoPanelEntity photo)
            {
                if(TextUtils.isEmptyOrOnlyWhiteSpace(photo.getOriginalPath()))
                {
                    PhotoPanelArgs args = new PhotoPanelArgs();
                    args.ID = itemRef.getNodeGuid();
                    args.Name = item.getItemName();
                    args.MaxPhotoSize = VSfaConfig.getImageMaxSize();
                    args.PhotoQuantity = VSfaConfig.getImageQuantity();
                    args.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount();
                    args.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
                    args.PhotoList = item.getHadTakedPhotos();
                    args.addWaterMark("03", mWorkFragment.getCustomerName());
                    args.addWaterMark("04", mWorkFragment.getCustomerNumber());
                    args.addWaterMark("05", mWorkFragment.getAddress());
                    args.addWaterMark("DISTANCE", mWorkFragment.getDistance());
                    // StartMode 1 is the only argument that differs from the camera-button path in
                    // convertView_InitTakePhotoView.
                    args.StartMode = 1;
                    PhotoPanelActivity.openPhotoPanel(mWorkFragment, REQUEST_CODE_TAKE_PHOTO, args);
                }
                else
                {
                    // A real photo opens a two-entry menu, "view large image" then "delete"; the
                    // case numbers in the switch follow that list order.
                    new AlertDialog.Builder(mContext)
                            .setAdapter(new ArrayAdapter<>(mContext,//context
                                            android.R.layout.simple_list_item_1,//textViewResourceId
                                            Arrays.asList("查看大图","删除")),
                                    new OnNoRepeatDialogClickListener()
                                    {
                                        @Override
                                        public void onClickEx(DialogInterface dialog, int which)
                                        {
                                            switch (which)
                                            {
                                                case 0:
                                                {
                                                    // The viewer gets the grid's list and the tapped
                                                    // position, so it opens at the tapped photo.
                                                    ShowBigPicActivity.showImage(mContext, photos, position,
                                                            new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>()
                                                    {
                                                        @Override
                                                        public String getImagePath(PhotoPanelEntity obj)
                                                        {
                                                            return obj.getOriginalPath();
                                                        }
                                                    });
                                                }
                                                    break;
                                                case 1:
                                                {
                                                    // Deletion removes the photo from the entity's own
                                                    // list rather than the grid copy; refresh then
                                                    // rebinds the rows, so the grid is rebuilt from that
                                                    // list.
                                                    item.getHadTakedPhotos().remove(photo);
                                                    refresh();
                                                }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                            ).show();
                }
            }
        });
    }

    /**
     * Overridden only to mark the returned node as non-null for callers in this class.
     */
    @Override
    @NonNull
    public NLevelTreeView.NLevelTreeNode getItem(int position)
    {
        return super.getItem(position);
    }

    /**
     * Each row's layout comes from its widget type, so group rows and each control type inflate
     * their own layout.
     */
    private int getItemControlLayoutResourceId(int position)
    {
        return getItemWidgetType(getItem(position)).LayoutResourceId;
    }

    /**
     * Must agree with the layout choice in getView, so a recycled view handed back by the list was
     * inflated for the same widget type.
     */
    @Override
    public int getItemViewType(int position)
    {
        return CprWidgetType.getItemViewType(getItemWidgetType(getItem(position)));
    }

    @Override
    public int getViewTypeCount()
    {
        return CprWidgetType.getItemViewTypeCount();
    }

    /**
     * Group nodes have no entity and map to Object. For all others, the control type number is
     * used directly as an index into CprWidgetType.values(), so it must be between 0 and the
     * constant count minus one, or an ArrayIndexOutOfBoundsException is thrown.
     */
    private CprWidgetType getItemWidgetType(NLevelTreeView.NLevelTreeNode item)
    {
        KpiItemEntity kpiEntity = ((NLevelTreeNodeEx) item).getKpiEntity();
        if(kpiEntity==null)
        {
            return CprWidgetType.Object;
        }
        return CprWidgetType.values()[kpiEntity.getControlType()];
    }

    /**
     * Returns a new empty list instead of null, so the recursive store, restore and photo lookups
     * can iterate without null checks.
     */
    @Override
    @NonNull
    public List<NLevelTreeView.NLevelTreeNode> getOriginaItems()
    {
        if(super.getOriginaItems() == null)
        {
            return new ArrayList<>();
        }
        return super.getOriginaItems();
    }

    /**
     * A row view is inflated only when there is none to reuse; binding is then delegated to the
     * superclass's four-argument getView with the node.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        convertView = convertView == null ? mInflater.inflate(getItemControlLayoutResourceId(position), parent, false) : convertView;
        getView(position, convertView, parent, getItem(position));
        return convertView;
    }


    /**
     * The host must call this with the results it receives. Cancelled results and other request
     * codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode != Activity.RESULT_OK)
        {
            return;
        }
        switch (requestCode)
        {
            case REQUEST_CODE_TAKE_PHOTO:
                PhotoPanelArgs args = PhotoPanelActivity.getPhotoPanelArgs(data);
                // A null or empty photo list leaves every item unchanged; otherwise the list goes
                // to the matching item and the rows are refreshed.
                if(args.PhotoList != null && !args.PhotoList.isEmpty())
                {
                    onActivityResult_setPhotos(getOriginaItems(), args);
                    refresh();
                }
                break;
            default:
                break;
        }
    }
    /**
     * Depth-first search for the node whose GUID equals args.ID, recursing only into nodes without
     * an entity. It returns true at the first match, so the rest of the tree isn't searched; false
     * means no item matched and nothing changed.
     */
    private boolean onActivityResult_setPhotos(List<NLevelTreeView.NLevelTreeNode> items, PhotoPanelArgs args)
    {
        for (NLevelTreeView.NLevelTreeNode item : items)
        {
            KpiItemEntity kpiEntity = ((NLevelTreeNodeEx) item).getKpiEntity();
            if (kpiEntity == null)
            {
                if(onActivityResult_setPhotos(item.getChilds(), args))
                {
                    return true;
                }
            }
            else
            {
                if(args.ID.equals(item.getNodeGuid()))
                {
                    // The panel's returned list replaces the entity's photo list as a whole.
                    kpiEntity.setHadTakedPhotos(args.PhotoList);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stores and commits every item through the IStateManager; the Bundle itself is not written.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        kpiState_StoreAll();
    }

    /**
     * Public entry point for an explicit save; performs the same full store and commit as
     * onSaveInstanceState.
     */
    public void onSave()
    {
        kpiState_StoreAll();
    }

    /**
     * Persists one item; the commit follows the puts, so the single change is written right away.
     */
    private void convertView_WhenKpiEntityDataChanged(NLevelTreeView.NLevelTreeNode parentNode)
    {
        IStateManager mgr = getStateManager();
        kpiState_StoreAndNoCommit(mgr, getWorkStepUniqueID(), parentNode);
        mgr.commitNow();
    }

    public String getWorkStepUniqueID()
    {
        return mWorkStepUniqueID;
    }

    public IStateManager getStateManager()
    {
        return mStateManager;
    }

    /**
     * Puts the state of every leaf first, then commits once for the whole tree.
     */
    private void kpiState_StoreAll()
    {
        IStateManager mgr = getStateManager();
        kpiState_StoreAll(mgr, getOriginaItems());
        mgr.commitNow();
    }
    /**
     * Nodes without children are stored and nodes with children are recursed into. Childless group
     * nodes are skipped by kpiState_StoreAndNoCommit because they have no entity.
     */
    private void kpiState_StoreAll(IStateManager mgr, List<NLevelTreeView.NLevelTreeNode> items)
    {
        for (NLevelTreeView.NLevelTreeNode item : items)
        {
            if(item.getChilds().size() == 0)
            {
                kpiState_StoreAndNoCommit(mgr, getWorkStepUniqueID(), item);
            }
            else
            {
                kpiState_StoreAll(mgr,item.getChilds());
            }
        }
    }
    /**
     * Same walk as the store, reading instead of writing; it runs from the constructor, and no
     * commit is needed because nothing is put.
     */
    private void kpiState_RestoreAll()
    {
        kpiState_RestoreAll(getStateManager(),getOriginaItems());
    }
    private void kpiState_RestoreAll(IStateManager mgr,List<NLevelTreeView.NLevelTreeNode> items)
    {
        for (NLevelTreeView.NLevelTreeNode item : items)
        {
            if(item.getChilds().size() == 0)
            {
                kpiState_Restore(mgr, getWorkStepUniqueID(), item);
            }
            else
            {
                kpiState_RestoreAll(mgr,item.getChilds());
            }
        }
    }
    /**
     * Loads photos and values from the item GUID plus ".Photos" and ".Data", the same keys
     * kpiState_StoreAndNoCommit writes.
     */
    public void kpiState_Restore(IStateManager mgr, String workStepUniqueID, NLevelTreeView.NLevelTreeNode item)
    {
        KpiItemEntity kpiEntity = ((NLevelTreeNodeEx) item).getKpiEntity();
        if(kpiEntity==null)//分组节点没有KPI数据
        {
            return;
        }
        String guid = NLevelTreeNodeEx.getKpiItemGuid(workStepUniqueID, item);
        kpiEntity.setHadTakedPhotos(mgr.getHadTakedPhotos(guid + ".Photos"));
        kpiEntity.setHadInputOrChoiceValues(mgr.getHadInputDataStringList(guid + ".Data"));
    }
    /**
     * Writes the entity's photos and values under the item's ".Photos" and ".Data" keys without
     * committing. Callers commit afterwards, so many items can be put before one commitNow.
     */
    public void kpiState_StoreAndNoCommit(IStateManager mgr,String workStepUniqueID, NLevelTreeView.NLevelTreeNode item)
    {
        final KpiItemEntity kpiEntity = ((NLevelTreeNodeEx) item).getKpiEntity();
        if (kpiEntity == null)//分组节点没有KPI数据
        {
            return;
        }
        String guid = NLevelTreeNodeEx.getKpiItemGuid(workStepUniqueID,item);
        mgr.putHadTakedPhotos(guid+".Photos",kpiEntity.getHadTakedPhotos());
        mgr.putHadInputDataStringList(guid + ".Data", kpiEntity.getHadInputOrChoiceValues());
    }

    /**
     * Persistence contract the adapter relies on: photo lists and string value lists are read and
     * written by key, and commitNow is called after each batch of puts.
     */
    public interface IStateManager
    {
        void commitNow();
        List<PhotoPanelEntity> getHadTakedPhotos(String name);
        void putHadTakedPhotos(String name, List<PhotoPanelEntity> photos);
        List<String> getHadInputDataStringList(String name);
        void putHadInputDataStringList(String name, List<String> dataList);
    }
}
