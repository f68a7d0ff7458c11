/*
 * Shows one product's detail screen, built from a product record, a list of field configs and the
 * product's picture list. onCreate loads the product by the id in the intent extra. It splits the
 * configs into label/value rows and a flag that decides whether pictures may show. Each resume
 * reloads picture paths into a shared list that feeds the grid adapter and sizes the grid. While
 * the activity is resumed, an image-download broadcast receiver re-binds that list, and onPause
 * unregisters it.
 */
package net.fentalio.vsfa.v040v.review;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;

public class NewProductDetailActivity extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Intent extra key for the product id, read in onCreate to load the product and again on every
     * resume to load its pictures.
     */
    public static final String PRODUCTIDKEY = "详情主键";
    private GridView gridView;

    private final List<String> mGridViewlistPic = new ArrayList<>();

    private ShowDetailImgsAdapter gridViewAdapter;

    /**
     * Rows for the list view; filled in onCreate before initWight, and the row adapter is given
     * this same list instance.
     */
    private List<CM11_BasiceDataConfigEntity> lvShowConfigList = new ArrayList<>();
    private ProductEntity mEntity = null;
    /**
     * True only when the product field config has a ProductImage entry of control type pic. That
     * entry is left out of the rows and instead controls whether the grid shows and whether
     * download broadcasts refresh it.
     */
    private boolean isShowImg;
    private ProductPicEntity.ProductPicEntityDao mProductDao;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnLeft) {
            onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_product_detail);
        ProductEntity.ProductEntityDao productDao = new ProductEntity.ProductEntityDao(this);
        mEntity = productDao.getProductDetail(getIntent().getStringExtra(PRODUCTIDKEY));
        for (CM11_BasiceDataConfigEntity entity : new CM11_BasiceDataConfigEntity.DAO(this).getBaseDataConfig4Product()) {
            if ("ProductImage".equals(entity.getFieldName()) && "pic".equals(entity.getCtlTypeKey())) {
                isShowImg = true;
            } else {
                lvShowConfigList.add(entity);
            }
        }
        mProductDao = new ProductPicEntity.ProductPicEntityDao(this);
        // Runs after the config loop, so the row adapter starts with the complete list and needs
        // no later notify.
        initWight();
    }

    private void initWight() {
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.title_productDetail);
        gridView = ((GridView) findViewById(R.id.gridView1));
        gridViewAdapter = new ShowDetailImgsAdapter(this, mGridViewlistPic);
        gridView.setAdapter(gridViewAdapter);
        gridView.setOnItemClickListener(this);

        ListView listView = findViewById(R.id.lv);
        listView.setAdapter(new ShowDetailAdapter(this, R.layout.show_detail_text_and_img_item, lvShowConfigList));

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter item is a stored picture path; VSfaConfig resolves it to a file whose
        // absolute path is passed to ShowBigPicActivity.
        ShowBigPicActivity.showImage(this
                , net.fentalio.vsfa.v001v.common.VSfaConfig.getImageSDFile((String) parent.getAdapter().getItem(position)).getAbsolutePath());
    }

    @Override
    protected void onPause() {
        // Paired with the registration in onResumeNow, so a receiver is registered only between
        // resume and pause.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onPause();
    }

    @Override
    protected void onResumeNow() {
        // A new receiver is registered on each resume. A broadcast only re-binds the current paths
        // and is ignored when pictures are hidden by config.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!isShowImg) return;
                refresh();
            }
        });

        // Cleared first so repeated resumes reload from the database instead of appending
        // duplicate paths.
        mGridViewlistPic.clear();
        for (ProductPicEntity productPicEntity : mProductDao.getProducPictList(getIntent().getStringExtra(PRODUCTIDKEY))) {
            mGridViewlistPic.add(productPicEntity.getPhotoURL());
        }
        // Hidden when the product has no pictures or the config has no picture entry.
        if (mGridViewlistPic.size() == 0 || !isShowImg) {
            gridView.setVisibility(View.GONE);
        } else {
            gridView.setVisibility(View.VISIBLE);
            // The height allows one row, or two rows when there are more than three pictures, each
            // a third of the screen width, plus 10dp. For example, on a 1080px-wide screen four
            // pictures give 2*360 = 720px + 10dp, and one to three give 360px + 10dp.
            gridView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mGridViewlistPic.size() > 3 ? 2 * (ScreenUtils.getWidthPixels() / 3) + Utils.dip2px(this, 10) : ScreenUtils.getWidthPixels() / 3 + Utils.dip2px(this, 10)));
            gridViewAdapter.refresh();
        }
    }

    private void refresh() {
        // Re-binds the same shared list and redraws without querying the picture table again.
        gridViewAdapter.setOriginalItems(mGridViewlistPic);
        gridViewAdapter.refresh();
    }

    /**
     * Renders one config entry per row: its label plus a colon, then the product's value for that
     * field, reformatted by control type. It is an inner class because it reads mEntity.
     */
    public class ShowDetailAdapter extends BaseAdapterEx2<CM11_BasiceDataConfigEntity> {
        public ShowDetailAdapter(Context context, int itemViewLayoutResID, List<CM11_BasiceDataConfigEntity> originalItems) {
            super(context, itemViewLayoutResID, originalItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent, CM11_BasiceDataConfigEntity itemData) {
            TextView name = convertView.findViewById(R.id.tv_label);
            TextView content = convertView.findViewById(R.id.tv_content);
            ImageView img = convertView.findViewById(R.id.iv_img);
            name.setText(itemData.getLableText() + ":");
            // The raw value is set first and stays as the fallback when a date branch below fails
            // to parse.
            content.setText(mEntity.getValue(itemData.getFieldName()));
            // Picture fields hand the stored value to the image loader and hide the text view; all
            // other types show text.
            if ("pic".equals(itemData.getCtlTypeKey())){
                img.setVisibility(View.VISIBLE);
                content.setVisibility(View.GONE);
                String fileURLs = mEntity.getValue(itemData.getFieldName());
                SyncServiceDwonCustomerImage.setImage(mContext, img, fileURLs);
            }else{
                img.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);
            }
            // These types hold comma-separated codes that are looked up in the category's key map.
            // For example, "1,3" with 1 mapped to Red and 3 to Blue builds "Red,Blue,", drops the
            // trailing comma, and shows Red and Blue on separate lines. Codes with no label or a
            // blank label are skipped, and the text is empty if none match.
            if ("03".equals(itemData.getCtlTypeKey()) || "02".equals(itemData.getCtlTypeKey()) || "05".equals(itemData.getCtlTypeKey()) || "11".equals(itemData.getCtlTypeKey())) {
                Map<String, String> showContent = SCM04_LesseeKey.getKeyValues(itemData.getLesseeCodeCategory());
                String[] arr = TextUtils.valueOfNoNull(mEntity.getValue(itemData.getFieldName())).split(",");
                String valueStr = "";
                for (int i = 0; i < arr.length; i++) {
                    if (!TextUtils.isEmptyOrOnlyWhiteSpace(showContent.get(arr[i]))) {
                        valueStr += showContent.get(arr[i]) + ",";
                    }
                }
                valueStr = TextUtils.isEmptyOrOnlyWhiteSpace(valueStr) ? valueStr : valueStr.substring(0, valueStr.length() - 1);
                content.setText(valueStr.replace(",", "\n"));
            }

            if ("06".equals(itemData.getCtlTypeKey())) {
                // Types 06 and 07 pass the stored value through NumberUtils as an integer or as a
                // price.
                content.setText(NumberUtils.getInt((mEntity.getValue(itemData.getFieldName()))));
            }
            if ("07".equals(itemData.getCtlTypeKey())) {
                content.setText(NumberUtils.getPrice((mEntity.getValue(itemData.getFieldName()))));
            }
            if ("08".equals(itemData.getCtlTypeKey())) {
                try {
                    // Date types expect the stored form yyyy-MM-dd HH:mm:ss SSS: 08 shows a
                    // year-month-day date, 09 only hours and minutes, and 10 both. A
                    // ParseException is logged and the raw text remains.
                    content.setText(DateTimeUtils.getFormatedDateTime("yyyy年MM月dd日", DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", mEntity.getValue(itemData.getFieldName()))));
                } catch (ParseException e) {
                    LogEx.e(this.getClass().getSimpleName(), e);
                }
            }
            if ("09".equals(itemData.getCtlTypeKey())) {
                try {
                    content.setText(DateTimeUtils.getFormatedDateTime("HH:mm", DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", mEntity.getValue(itemData.getFieldName()))));
                } catch (ParseException e) {
                    LogEx.e(this.getClass().getSimpleName(), e);
                }
            }
            if ("10".equals(itemData.getCtlTypeKey())) {
                try {
                    content.setText(DateTimeUtils.getFormatedDateTime("yyyy年MM月dd日 HH:mm", DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", mEntity.getValue(itemData.getFieldName()))));
                } catch (ParseException e) {
                    LogEx.e(this.getClass().getSimpleName(), e);
                }
            }
            // These three types ignore the field value and show the product's category value,
            // belong value or unit instead.
            if ("ProPL".equals(itemData.getCtlTypeKey())) {
                content.setText(mEntity.getProductCategoryValue());
            }
            if ("ProPP".equals(itemData.getCtlTypeKey())) {
                content.setText(mEntity.getProductBelongValue());
            }
            if ("ProDW".equals(itemData.getCtlTypeKey())) {
                content.setText(mEntity.getProductUnit());
            }
            return convertView;
        }
    }
}
