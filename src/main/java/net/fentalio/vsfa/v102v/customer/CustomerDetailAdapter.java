/*
 * Builds the rows of a customer detail screen, one per field-configuration entry, turning the
 * customer's stored raw value into display text according to the entry's control type. convertView
 * first handles numeric control keys (code lookups and date formats), then maps text keys to an
 * internal number and dispatches to tree paths, an image, coordinates, level and type
 * dictionaries, a route query, block, payment type or a background dealer-name fetch. All rows
 * read the shared customer in mEntity. The dealer name is fetched at most once per adapter,
 * cached, and shown by re-binding every row. Blank results fall back to the raw field value at the
 * end of binding.
 */
package net.fentalio.vsfa.v102v.customer;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParseException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;
import net.fentalio.vsfa.v002v.entity.MS03_OrganizationEntity;
import net.fentalio.vsfa.v002v.entity.MS95_CustomerBlock;
import net.fentalio.vsfa.v002v.entity.SCM03_SystemKey;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeKey;
import net.fentalio.vsfa.v002v.entity.StateRegionTreeEntityV2;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;

import org.json.JSONObject;

/**
 * Each list item describes one field (label, field name, control type key, code category); the
 * customer supplies the values shown.
 */
public class CustomerDetailAdapter extends BaseAdapterEx3<CM11_BasiceDataConfigEntity> {
    private CustomerEntity mEntity;

    public CustomerDetailAdapter(Context context, List<CM11_BasiceDataConfigEntity> list, @Nullable CustomerEntity entity) {
        // The list is withheld when no customer is given, since convertView reads mEntity without
        // null checks; setEntity later replaces the customer but does not supply a list.
        super(context, R.layout.show_detail_text_and_img_item, entity == null ? null : list);
        mEntity = entity;
    }

    @Nullable
    public static CharSequence getFullTreeNodePathDisplayString(CM11_BasiceDataConfigEntity item, CustomerEntity entity) {
        // Unpacks the configuration entry and delegates to the overload below.
        return getFullTreeNodePathDisplayString(item.getCtlTypeKey(), item.getFieldName(), item.getLesseeCodeCategory(), entity);
    }
    @Nullable
    public static CharSequence getFullTreeNodePathDisplayString(String ctlTypeKey,
                                                                String fieldName,
                                                                String lesseeCodeCategory,
                                                                CustomerEntity entity)
    {
        // A String switch on null would throw, so a null key is normalised first and ends in
        // default. Fixed category codes serve the built-in tree types, "tree" uses the entry's own
        // category, "ORG" ignores fieldName and resolves the customer's org ID, and "XZQY" uses
        // the region tree. Any other key returns null, which leaves the row blank until the
        // raw-value fallback in convertView.
        switch (TextUtils.valueOfNoNull(ctlTypeKey))
        {
            case "CusJYFW":
                return SCM05_LesseeTreeKey.getFullTreeNodePathDisplayString("C414",entity.getValue(fieldName));
            case "tree":
                return SCM05_LesseeTreeKey.getFullTreeNodePathDisplayString(lesseeCodeCategory,entity.getValue(fieldName));
            case "CusScene":
                return SCM05_LesseeTreeKey.getFullTreeNodePathDisplayString("C406",entity.getValue(fieldName));
            case "ORG":
                return MS03_OrganizationEntity.DAO.getFullTreeNodePathDisplayString(entity.getOrgID());
            case "CusQD":
                return SCM05_LesseeTreeKey.getFullTreeNodePathDisplayString("C403",entity.getValue(fieldName));
            case "CusLS":
                return SCM05_LesseeTreeKey.getFullTreeNodePathDisplayString("C404",entity.getValue(fieldName));
            case "XZQY":
                return StateRegionTreeEntityV2.getFullTreeNodePathDisplayString(entity.getValue(fieldName));
            default:
                return null;
        }
    }
    @Override
    public void convertView(@NonNull final ViewHolder viewHolder, @NonNull final CM11_BasiceDataConfigEntity item)
    {
        // Group header rows get the group background so sections stand out from field rows.
        viewHolder.convertView.setBackgroundColor("HeadGroupLine".equals(item.getCtlTypeKey()) ? ResourceUtils.getColor(R.color.groups_bg_color) : ResourceUtils.getColor(R.color.items_bg_color));
        // Views are recycled, so visibility is reset on every bind; only the picture type shows
        // the image and hides the text.
        viewHolder.getImageView(R.id.iv_img).setVisibility(View.GONE);
        viewHolder.getTextView(R.id.tv_content).setVisibility(View.VISIBLE);
        // Only phone, telephone and fax fields with a non-blank value get the dial icon and a
        // click handler. Every other path clears the listener so a recycled row cannot keep
        // dialling a previous row's number.
        if ("ContactorPhone".equals(item.getFieldName()) || "ContactorTel".equals(item.getFieldName()) || "Fax".equals(item.getFieldName()))
        {
            if(!TextUtils.isEmptyOrOnlyWhiteSpace(mEntity.getValue(item.getFieldName()))) {
                viewHolder.getView(R.id.iv_phone_img).setVisibility(View.VISIBLE);
                viewHolder.convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dials the text shown at click time, not the raw value read during
                        // binding.
                        Utils.makeDial(viewHolder.getTextView(R.id.tv_content).getText().toString());
                    }
                });
            }
            else
            {
                viewHolder.getView(R.id.iv_phone_img).setVisibility(View.GONE);
                viewHolder.convertView.setOnClickListener(null);
            }
        }else {
            viewHolder.getView(R.id.iv_phone_img).setVisibility(View.GONE);
            viewHolder.convertView.setOnClickListener(null);
        }
        viewHolder.getTextView(R.id.tv_label).setText(String.format("%s:", item.getLableText()));//文本标签(LabelText)
        //控件类型(CtlType)
        int ctlType = -1;
        // Numeric control keys are handled directly. Any other result, including the -1 default,
        // drops into the text-key mapping under default.
        switch (Utils.obj2int(item.getCtlTypeKey(),-1)){
            case 2:
            case 3:
            case 5:
            case 11:
                // The stored value is a comma-separated list of codes, each looked up in the
                // lessee code map for the entry's category; unknown or blank entries are dropped.
                // Example: value "A,B,Z" with A→Red and B→Blue builds "Red,Blue,", the trailing
                // comma is cut, and commas become line breaks, giving "Red" and "Blue" on two
                // lines. A comma inside a label also becomes a line break.
                Map<String,String> systemKeyMap = SCM04_LesseeKey.getKeyValues(item.getLesseeCodeCategory());
                String [] keyStrings = TextUtils.valueOfNoNull(mEntity.getValue(item.getFieldName())).split(",");
                StringBuilder builder = new StringBuilder();
                for (String keyString : keyStrings) {
                    if(!TextUtils.isEmptyOrOnlyWhiteSpace(systemKeyMap.get(keyString))) {
                        builder.append(systemKeyMap.get(keyString));
                        builder.append(',');
                    }
                }
                // The last character is cut only when something was appended, so an all-unknown
                // value stays empty instead of failing on substring.
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(builder.toString())){
                    builder = new StringBuilder(builder.substring(0, builder.length() - 1));
                }
                viewHolder.getTextView(R.id.tv_content).setText(builder.toString().replace(",","\n"));
                break;
            case 6:
            case 7:
                // These two numeric types show the raw value unchanged.
                viewHolder.getTextView(R.id.tv_content).setText(mEntity.getValueNoNull(item.getFieldName()));
                break;
            case 8:
                try {
                    String text = mEntity.getValue(item.getFieldName());
                    // A blank value clears the text rather than reaching the parser.
                    if(TextUtils.isEmptyOrOnlyWhiteSpace(text)){
                        viewHolder.getTextView(R.id.tv_content).setText(null);
                    }else {
                        // Stored timestamps carry milliseconds; only the date part is shown, with
                        // Chinese year, month and day markers.
                        Calendar calendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", text);
                        viewHolder.getTextView(R.id.tv_content).setText(DateTimeUtils.getFormatedDateTime("yyyy年MM月dd日", calendar));
                    }
                }catch (Exception e){
                    LogEx.e(this.getClass().getSimpleName(),e);
                    viewHolder.getTextView(R.id.tv_content).setText(null);
                }
                break;
            case 9:
                try {
                    // Shows hours and minutes only. There is no blank check here, so a parse
                    // failure clears the text and the final fallback then restores the raw value.
                    Calendar calendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", mEntity.getValue(item.getFieldName()));
                    viewHolder.getTextView(R.id.tv_content).setText(DateTimeUtils.getFormatedDateTime("HH:mm",calendar));
                } catch (ParseException e) {
                    LogEx.e(this.getClass().getSimpleName(),e);
                    viewHolder.getTextView(R.id.tv_content).setText(null);
                }
                break;
            case 10:
                try {
                    Calendar calendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", mEntity.getValue(item.getFieldName()));
                    // Date plus hours and minutes, parsed from the same stored format as the two
                    // cases above.
                    viewHolder.getTextView(R.id.tv_content).setText(DateTimeUtils.getFormatedDateTime("yyyy年MM月dd日 HH:mm",calendar));
                } catch (ParseException e) {
                    LogEx.e(this.getClass().getSimpleName(),e);
                    viewHolder.getTextView(R.id.tv_content).setText(null);
                }
                break;
            default:
                // 非数字的控件类型先映射成内部编号
                switch (TextUtils.valueOfNoNull(item.getCtlTypeKey())) {
                    case "oneLineText":
                        ctlType = 1;
                        break;
                    case "multiLineText":
                        ctlType = 2;
                        break;
                    case "CusJYZZ":
                        ctlType = 3;
                        break;
                    case "pic":
                        ctlType = 4;
                        break;
                    case "map":
                        ctlType = 5;
                        break;
                    case "ORG":
                        ctlType = 6;
                        break;
                    case "XZQY":
                        ctlType = 7;
                        break;
                    case "CusLS":
                        ctlType = 8;
                        break;
                    case "CusQD":
                        ctlType = 9;
                        break;
                    case "CusScene":
                        ctlType = 10;
                        break;
                    case "CusJYFW":
                        ctlType = 11;
                        break;
                    case "tree":
                        ctlType = 12;
                        break;
                    case "CusDJ":
                        ctlType = 13;
                        break;
                    case "DealerDJ":
                        ctlType = 14;
                        break;
                    case "CusLX":
                        ctlType = 15;
                        break;
                    case "DealerLX":
                        ctlType = 16;
                        break;
                    case "CusJXS":
                        ctlType = 17;
                        break;
                    case "MultiCusJXS":
                        ctlType = 18;
                        break;
                    case "CusRoute":
                        ctlType = 19;
                        break;
                    case "CusRouteSingle":
                        ctlType = 20;
                        break;
                    case "CusBlockID":
                        ctlType = 21;
                        break;
                    case "CusPaymentType":
                        ctlType = 22;
                        break;
                    default:
                        break;
                }
                switch (ctlType) {
                    case 4://图片(pic)
                        viewHolder.getImageView(R.id.iv_img).setVisibility(View.VISIBLE);
                        viewHolder.getTextView(R.id.tv_content).setVisibility(View.GONE);
                        // The field value is handed to the image loader as the picture reference.
                        String picUrl = mEntity.getValue(item.getFieldName());
                        SyncServiceDwonCustomerImage.setImage(mContext, viewHolder.getImageView(R.id.iv_img), picUrl);
                        break;
                    case 5://经纬度(map)
                        // Coordinates come from the customer's own LAT and LNG, not from the
                        // configured field; both must be present. The format receives longitude
                        // first, then latitude.
                        if(!TextUtils.isEmptyOrOnlyWhiteSpace(mEntity.getLAT()) && !TextUtils.isEmptyOrOnlyWhiteSpace(mEntity.getLNG())){//如果判断经纬度不为空
                            viewHolder.getTextView(R.id.tv_content).setText(String.format(TextUtils.getString(R.string.label_LatitudeAndLongitude), mEntity.getLNG(),mEntity.getLAT()));
                        }else{
                            viewHolder.getTextView(R.id.tv_content).setText("");
                        }
                        break;
                    case 6://组织架构(ORG)
                    case 7://行政区域(XZQY)
                    case 8://CusLS
                    case 9://CusQD
                    case 10://CusScene
                    case 11://CusJYFW
                    case 12://树结构
                        // All tree-like types share one helper, which switches on the original
                        // text key rather than on this internal number. A null path leaves the row
                        // blank for the final fallback.
                        viewHolder.getTextView(R.id.tv_content).setText(getFullTreeNodePathDisplayString(item,mEntity));
                        break;
                    case 13://客户级别
                        // The four dictionary cases read the customer's level or type key
                        // regardless of fieldName; a missing key gives null and so falls back to
                        // the raw field value.
                        viewHolder.getTextView(R.id.tv_content).setText(CustomerEntity.CustomerDao.getCustomerLevels().get(mEntity.getCustomerLevelKey()));
                        break;
                    case 14://经销商级别
                        viewHolder.getTextView(R.id.tv_content).setText(CustomerEntity.CustomerDao.getDealerLevels().get(mEntity.getCustomerLevelKey()));
                        break;
                    case 15://客户类型
                        viewHolder.getTextView(R.id.tv_content).setText(CustomerEntity.CustomerDao.getCustomerType().get(mEntity.getCustomerTypeKey()));
                        break;
                    case 16://经销商类型
                        viewHolder.getTextView(R.id.tv_content).setText(CustomerEntity.CustomerDao.getDealerType().get(mEntity.getCustomerTypeKey()));
                        break;
                    case 17://经销商
                    case 18://多个经销商
                        // Dealer names may need a database or network call, so they are filled in
                        // asynchronously.
                        requestDealerName(mEntity,viewHolder.getTextView(R.id.tv_content));
                        break;
                    case 19://路线
                    case 20://路线(单选)
                        // Route names are loaded by the customer's TID on every bind and joined in
                        // the map's iteration order, skipping blank names.
                        Map<String, String> dic = DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_routeName_by_id, new Object[] { mEntity.getTID() }));
                        StringBuilder routeNames = new StringBuilder();
                        for (Map.Entry<String, String> entry : dic.entrySet()) {
                            if(!TextUtils.isEmptyOrOnlyWhiteSpace(entry.getValue())) {
                                routeNames.append(entry.getValue());
                                routeNames.append(",");
                            }
                        }
                        if(!TextUtils.isEmpty(routeNames.toString())){
                            // Cuts at the last comma, which is the trailing separator added in the
                            // loop.
                            routeNames = new StringBuilder(routeNames.subSequence(0, routeNames.toString().lastIndexOf(",")));
                        }
                        viewHolder.getTextView(R.id.tv_content).setText(routeNames.toString());
                        break;
                    case 21://区块
                        // A fresh Dao is built on each bind, and the block is found by the
                        // customer's BlockID; an unknown block shows an empty string.
                        MS95_CustomerBlock customerBlock = new MS95_CustomerBlock.Dao(VSfaApplication.getInstance()).getCustomerBlockOptions().get(mEntity.getBlockID());
                        viewHolder.getTextView(R.id.tv_content).setText(customerBlock == null ? "" : customerBlock.getBlockName());
                        break;
                    case 22://支付方式
                        // Payment types are resolved from system key category C102.
                        Map<String,String> keyValues = SCM03_SystemKey.getKeyValues("C102");
                        viewHolder.getTextView(R.id.tv_content).setText(keyValues.get(mEntity.getPaymentType()));
                        break;
                    case 1://OneLineText
                    default:
                        // Plain text shows the raw value, or the entry's preset input value when
                        // the raw value is blank.
                        viewHolder.getTextView(R.id.tv_content).setText(TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault(mEntity.getValueNoNull(item.getFieldName()), item.getHadInputValue()));
                        break;
                }
                break;
        }

        // The visitor field is overwritten after the switch with the customer's persons in charge,
        // joined by commas.
        if("Visitor".equalsIgnoreCase(item.getFieldName())){//拜访人员
            viewHolder.getTextView(R.id.tv_content).setText(mEntity.PersonInCharge == null || mEntity.PersonInCharge.length ==0 ? "" : android.text.TextUtils.join(",", mEntity.PersonInCharge));
        }
        // Final fallback: whatever path left the text blank, the raw field value is shown instead.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(viewHolder.getTextView(R.id.tv_content).getText())){
            viewHolder.getTextView(R.id.tv_content).setText(mEntity.getValueNoNull(item.getFieldName()));
        }
    }

    /**
     * Both fields live for the adapter's lifetime and are never reset, including by setEntity.
     */
    private AsyncTask<String, Void,String> mDealerNameRequester;
    private String mDealerNameListString;
    private void requestDealerName(final CustomerEntity entity, final TextView textView) {
        // Once a result is cached, every dealer row shows it directly. While the task is still
        // running this call sets no text.
        if(mDealerNameListString != null) {
            textView.setText(mDealerNameListString);
        }else {
            // Only one task is ever started, and it captures the customer and TID from its first
            // call.
            if(mDealerNameRequester == null) {
                mDealerNameRequester = new ParallelAsyncTask<String, Void, String>() {
                    @Override
                    protected String doInBackground(String[] params) {
                        // When the business version is "02", the customer's own Dealer field is
                        // preferred and only a blank value triggers the online call. Otherwise,
                        // unless the build flag is set, the local dealer list is tried first, and
                        // the network is used only when that returns nothing.
                        if ("02".equals(CM01_LesseeCM.getBuVersion())) {
                            String dealerName = entity.getValue("Dealer");
                            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(dealerName)) {
                                return dealerName;
                            } else {
                                return requestOnline(params[0]);
                            }
                        } else if (!BuildConfig.IS_DEV_FOR_JMLMP) {
                            String fromDB = requestFromDB(params[0]);
                            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(fromDB)) {
                                return fromDB;
                            }
                        }
                        return requestOnline(params[0]);
                    }

                    @Override
                    protected void onPostExecute(String dealerName) {
                        // Runs on the UI thread. The result is cached, and because failures return
                        // "" rather than null no further request is made. refresh() then re-binds
                        // every row through the cached branch.
                        mDealerNameListString = dealerName;
                        refresh();
                    }
                    private String requestFromDB(String customerID) {
                        List<String> entity = CustomerEntity.CustomerDao.getCustomerDealerNameList(customerID);
                        // An empty list returns null so the caller falls through to the online
                        // call.
                        return entity.size() > 0 ? android.text.TextUtils.join(",", entity) : null;
                    }

                    private String requestOnline(String customerID) {
                        String customerInfo = null;
                        try {
                            // Calls the remote action with the customer ID. The response carries
                            // CustomerInfo as a JSON string, from which the Dealer property is
                            // read.
                            AsyncBaseEntity<CustomerDetailDownloadActivity.CustomerDetailResponse> asyncEntity = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<CustomerDetailDownloadActivity.RepeatChild>()
                                    .setActionName("BaseData.Customer.GetCustomerInfoByID")
                                    .addRequestParams("CustomerID", customerID)
                                    .request(CustomerDetailDownloadActivity.RepeatChild.class);
                            if (asyncEntity != null && asyncEntity.Data != null && !TextUtils.isEmptyOrOnlyWhiteSpace(asyncEntity.Data.CustomerInfo)) {
                                customerInfo = asyncEntity.Data.CustomerInfo;
                                JSONObject customerInfoJson = new JSONObject(customerInfo);
                                // getString throws when Dealer is absent, which the catch below
                                // turns into an empty result.
                                String dealerName = customerInfoJson.getString("Dealer");
                                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(dealerName)) {
                                    LogEx.i("requestDealerNameOnline", "成功拿到经销商名称=", dealerName, customerID);
                                    return dealerName;

                                } else {
                                    LogEx.w("requestDealerNameOnline", "截取不到经销商名称", asyncEntity.Data.CustomerInfo);
                                    return "";
                                }

                            } else {
                                LogEx.w("requestDealerName", "下不是异常,但是却得到空的数据!");
                                return "";
                            }
                        } catch (Exception e) {
                            // Any failure, whether in the request or in JSON parsing, is logged
                            // and yields "" so the row just shows no dealer.
                            LogEx.w("requestDealerNameOnline", "获取经销商名称时出现未知异常", customerID, customerInfo, e);
                            return "";
                        }
                    }
                }.execute(entity.getTID());
            }
        }
    }
    /**
     * Swaps the customer and re-binds all rows. The cached dealer name from the previous customer
     * is kept.
     */
    public void setEntity(CustomerEntity customerEntity) {
        mEntity = customerEntity;
        refresh();
    }
}
