/*
 * Renders one customer's details as a list of label-and-value rows, one row per field
 * configuration entry, reading each value from the held customer entity by the entry's field name.
 * The entry's control-type key decides how the raw value becomes text: lookups in key tables or
 * DAO maps, date and time reformatting, coordinate text, joined route names, or an image loaded
 * from local storage and downloaded in the background when the file is missing. Phone-like fields
 * that hold a value become tappable to dial. Replacing the entity through setEntity refreshes the
 * list so the rows are redrawn from the new data.
 */
package net.fentalio.vsfa.v102v.customer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;
import net.fentalio.vsfa.v002v.entity.MS95_CustomerBlock;
import net.fentalio.vsfa.v002v.entity.SCM03_SystemKey;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;

public class ShowCustomerDetailAdapter extends BaseAdapterEx2<CM11_BasiceDataConfigEntity>{
    private CustomerEntity mEntity;
    /**
     * Created once per adapter and reused for the type, level, dealer, chain and channel lookups.
     */
    private CustomerEntity.CustomerDao dao;
    public ShowCustomerDetailAdapter(Context context, int layout, List<CM11_BasiceDataConfigEntity> data,CustomerEntity entity) {
        super(context, layout, data);
        dao = new CustomerEntity.CustomerDao(context);
        this.mEntity = entity;
    }

    /**
     * convertView is used without a null check, so the base adapter must supply an inflated view;
     * recycled views keep earlier state, which is why visibility and the click listener are set
     * again on each call.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent, CM11_BasiceDataConfigEntity item) {


        final TextView tv_label = (TextView)convertView.findViewById(R.id.tv_label);/*标题*/
        final TextView tv_content = (TextView)convertView.findViewById(R.id.tv_content);/*内容*/
        ImageView iv_img = (ImageView) convertView.findViewById(R.id.iv_img);
        //联系人电话 联系电话 传真号码 有值时可点击拨号
        if(("ContactorPhone".equals(item.getFieldName())||"ContactorTel".equals(item.getFieldName())||"Fax".equals(item.getFieldName()))&&!TextUtils.isEmptyOrOnlyWhiteSpace(mEntity.getValue(item.getFieldName()))){
            convertView.findViewById(R.id.iv_img).setVisibility(View.VISIBLE);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the shown text at click time; for these three fields no branch below
                    // replaces it, so it is the raw value.
                    Utils.makeDial(tv_content.getText().toString());
                }
            });
        }else{
            convertView.findViewById(R.id.iv_img).setVisibility(View.INVISIBLE);
            convertView.setOnClickListener(null);
        }

        // The content defaults to the raw value; the control-type branches below overwrite it when
        // their key matches, and unknown keys keep it.
        tv_label.setText(item.getLableText()+":");
        String value = mEntity.getValue(item.getFieldName());
        tv_content.setText(value);
        // Image rows return early, so none of the formatting branches run for them.
        if("pic".equals(item.getCtlTypeKey())) {//图片
            iv_img.setVisibility(View.VISIBLE);
            tv_content.setVisibility(View.GONE);
            String imgPath = mEntity.getValue(item.getFieldName());
            if (TextUtils.isEmptyOrOnlyWhiteSpace(imgPath)) {
                iv_img.setImageResource(R.drawable.ic_default_photo_selector);
            } else {
                File f = VSfaConfig.getImageSDFile(imgPath);
                if (f.exists()) {
                    if (!ImageUtils.setImageViewBitmap(iv_img, f.getAbsolutePath())) {
                        iv_img.setImageResource(R.drawable.ic_default_photo_selector);
                    }
                } else {
                    iv_img.setImageResource(R.drawable.ic_default_photo_selector);
                    // A missing file shows the placeholder and starts a background download with
                    // backslashes turned into forward slashes; this call does not update the view
                    // once the download ends.
                    SyncServiceDwonCustomerImage.startDownloadImage(mContext,imgPath.replace("\\", "/"));
                }
            }
            return convertView;
        }else {
            iv_img.setVisibility(View.GONE);
            tv_content.setVisibility(View.VISIBLE);
        }
        /*SCM04 多选键值*/
        if("03".equals(item.getCtlTypeKey())||"02".equals(item.getCtlTypeKey())||"05".equals(item.getCtlTypeKey())||"11".equals(item.getCtlTypeKey())){
            // Multi-choice values are comma-separated keys translated through the lessee key
            // table; blank or unknown keys are dropped and labels are shown one per line, for
            // example "A,X,B" with labels only for A and B gives the label of A, a line break,
            // then the label of B.
            Map<String, String> kv = SCM04_LesseeKey.getKeyValues(item.getLesseeCodeCategory());
            String[] ss = TextUtils.valueOfNoNull(mEntity.getValue(item.getFieldName())).split(",");
            String content = "";
            for(int i=0;i<ss.length;i++){
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(kv.get(ss[i]))){
                    content+=kv.get(ss[i])+",";
                }
            }
            // Cuts the trailing comma left by the loop.
            if(!TextUtils.isEmptyOrOnlyWhiteSpace(content)){
                content = content.substring(0,content.length()-1);
            }
            tv_content.setText(content.replace(",","\n"));
        }else if("06".equals(item.getCtlTypeKey())){//时间
            tv_content.setText(mEntity.getValueNoNull(item.getFieldName()));
        }else if("07".equals(item.getCtlTypeKey())){//普通数值
            tv_content.setText(mEntity.getValueNoNull(item.getFieldName()));
        }else if("08".equals(item.getCtlTypeKey())){//日期
            // Both a blank value and any exception while parsing clear the text, since the catch
            // takes every exception.
            try {
                String dateVal = mEntity.getValue(item.getFieldName());
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(dateVal)) {
                    tv_content.setText(DateTimeUtils.getFormatedDateTime("yyyy年MM月dd日", DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", dateVal)));
                }else{
                    tv_content.setText(null);
                }
            }catch (Exception e){
                LogEx.e(getClass().getSimpleName(),e);
                tv_content.setText(null);
            }
        }else if("09".equals(item.getCtlTypeKey())){//时间
            // Unlike date rows, there is no blank check here, and a parse failure is only logged,
            // so the raw value set earlier stays shown.
            try {
                String dateVal = mEntity.getValue(item.getFieldName());
                tv_content.setText(DateTimeUtils.getFormatedDateTime("HH:mm", DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", dateVal)));
            } catch (ParseException e) {
                LogEx.e(this.getClass().getSimpleName(),e);
            }
        }else if("10".equals(item.getCtlTypeKey())){//日期时间
            try {
                String dateVal = mEntity.getValue(item.getFieldName());
                tv_content.setText(DateTimeUtils.getFormatedDateTime("yyyy年MM月dd日 HH:mm", DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", dateVal)));
            } catch (ParseException e) {
                LogEx.e(this.getClass().getSimpleName(),e);
            }
        } else if("CusLX".equals(item.getCtlTypeKey())){/*客户类型*/
            // Type and level come from dedicated entity getters rather than from the configured
            // field name.
            String key = mEntity.getCustomerTypeKey();
            tv_content.setText(dao.getkeyValueBykey(key));

        }else if("CusDJ".equals(item.getCtlTypeKey())){/*客户等级*/
            String key = mEntity.getCustomerLevelKey();
            tv_content.setText(dao.getkeyValueBykey(key));
        }else if("CusPaymentType".equals(item.getCtlTypeKey())){/*回款方式*/
            // Payment type text is looked up in the system key values of the C102 category; a
            // missing key shows empty text.
            tv_content.setText(SCM03_SystemKey.getKeyValues("C102").get(mEntity.getPaymentType()));
        }else if("CusBlockID".equals(item.getCtlTypeKey())){/*客户片区*/
            // A new block DAO is built and its options map loaded on each such row; an unknown
            // block ID shows empty text.
            MS95_CustomerBlock.Dao dao = new MS95_CustomerBlock.Dao(VSfaApplication.getInstance());
            Map<String, MS95_CustomerBlock> customerBlockOptions = dao.getCustomerBlockOptions();
            MS95_CustomerBlock bean = customerBlockOptions.get(mEntity.getBlockID());
            tv_content.setText((bean != null ? bean.getBlockName() : ""));
        }else if("XZQY".equals(item.getCtlTypeKey())){/*行政区域*/
            tv_content.setText(StateRegionTreeEntity.Dao.getStateRegionName(mEntity.getValue(item.getFieldName())));
        }else if("map".equals(item.getCtlTypeKey())){/*坐标*/
            // Both coordinates must be non-blank; longitude is shown first, then latitude on the
            // next line.
            if(!TextUtils.isEmptyOrOnlyWhiteSpace(mEntity.getLAT())&&!TextUtils.isEmptyOrOnlyWhiteSpace(mEntity.getLNG())){
                tv_content.setText("经度:"+mEntity.getLNG()+"\n"+"纬度:"+mEntity.getLAT());
            }else{
                tv_content.setText("");
            }
        }else if("ORG".equals(item.getCtlTypeKey())){//组织
            tv_content.setText(mEntity.getOrgName());
        }else if("CusJXS".equals(item.getCtlTypeKey())){/*客户经销商*/
            tv_content.setText(dao.getCustomerDealer(mEntity.getTID()));
        }else if("CusLS".equals(item.getCtlTypeKey())){/*连锁级别*/
            Map<String,String> map = dao.getChainStore();
            tv_content.setText(map.get(mEntity.getValue(item.getFieldName())));
        }else if("CusQD".equals(item.getCtlTypeKey())){/*渠道*/
            Map<String,String> Chanel = dao.getChannel();
            tv_content.setText(Chanel.get(mEntity.getValue(item.getFieldName())));
        }else if("CusRoute".equals(item.getCtlTypeKey())){/*配送线路*/
            // The customer's route names are joined with commas, skipping blank names, and the
            // last comma is cut off, so names A and B give "A,B" in the map's iteration order.
            Map<String,String> routeNameMap = DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_routeName_by_id,mEntity.getTID()));
            StringBuilder builder = new StringBuilder();
            for(Map.Entry<String,String> entry:routeNameMap.entrySet()) {
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(entry.getValue())) {
                    builder.append(entry.getValue())
                            .append(",");
                }
            }
            if (!TextUtils.isEmpty(builder.toString())) {
                builder = new StringBuilder(builder.subSequence(0, builder.toString().lastIndexOf(",")));
            }
            tv_content.setText(builder.toString());
        }
        return convertView;
    }
    /**
     * Replaces the customer being shown and refreshes so every row is rebuilt from it.
     */
    public void setEntity(CustomerEntity mEntity){
        this.mEntity = mEntity;
        refresh();
    }
}
