/*
 * Shows one product's fixed detail fields and a grid of its pictures. onCreate binds the views,
 * loads the product named by the intent extra, and fills name, spec, number, price, price range,
 * unit, bar code, category and belong values. Each resume reloads the picture paths into a list
 * shared with the grid adapter and sizes the grid. While the activity is resumed, an
 * image-download receiver re-binds that list, and onPause unregisters it.
 */
package net.fentalio.vsfa.v040v.review;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;

public class ProductDetailActivity extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Intent extra key for the product id, used for both the product record and its picture list.
     */
    public static final String PRODUCTIDKEY = "详情主键";
    private GridView gridView;
    private TextView txvProductName;
    private TextView txvProductSpec, txvProductPrice, txvProductMMPrices, txvProductUnit;
    private TextView txvProductNumber;
    private TextView txvProductBarCode;

    private TextView txvPinLei, txvPinPaiXiLieFenLei;

    private final List<String> mGridViewlistPic = new ArrayList<>();

    private InnerGridViewAdapter gridViewAdapter;
    private ProductPicEntity.ProductPicEntityDao mProductDao;
    private ProductEntity mEntity = null;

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
        setContentView(R.layout.product_detail);
        ProductEntity.ProductEntityDao productDao = new ProductEntity.ProductEntityDao(VSfaApplication.getInstance());
        mProductDao = new ProductPicEntity.ProductPicEntityDao(this);
        // Views are looked up before the product loads because the block below writes into them
        // directly.
        initWight();
        mEntity = productDao.getProductDetail(getIntent().getStringExtra(PRODUCTIDKEY));
        // Without a matching product every text view keeps its layout default.
        if (mEntity != null) {
            txvProductName.setText(mEntity.getProductName());
            txvProductSpec.setText(mEntity.getSpec());
            txvProductNumber.setText(mEntity.getProductNumber());

            txvProductPrice.setText(mEntity.getNewPrice() + TextUtils.getString(R.string.label_Money_unit));
            // An empty min or max falls back to the current price, so the range line is written
            // only when the two differ. For example, min 5 and max 8 give "5", the separator
            // string, "8" and the money unit, while an empty min and a max equal to the price
            // leave the line blank.
            String tempNewMinPrice = TextUtils.isEmpty(mEntity.getNewMinPrice()) ? mEntity.getNewPrice() : mEntity.getNewMinPrice();
            String tempNewMaxPrice = TextUtils.isEmpty(mEntity.getNewMaxPrice()) ? mEntity.getNewPrice() : mEntity.getNewMaxPrice();
            if (!tempNewMinPrice.equals(tempNewMaxPrice)) {
                txvProductMMPrices.setText(tempNewMinPrice + TextUtils.getString(R.string.z6102) + tempNewMaxPrice + TextUtils.getString(R.string.label_Money_unit));
            }
            txvProductUnit.setText(mEntity.getProductUnit());
            txvProductBarCode.setText(mEntity.getBarCode());

            txvPinLei.setText(mEntity.getProductCategoryValue());
            txvPinPaiXiLieFenLei.setText(mEntity.getProductBelongValue());
        }
    }

    private void initWight() {
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.title_productDetail);
        gridView = ((GridView) findViewById(R.id.gridView1));

        txvProductName = ((TextView) findViewById(R.id.txvProductName));
        txvProductSpec = ((TextView) findViewById(R.id.txvProductSpec));
        txvProductNumber = ((TextView) findViewById(R.id.txvProductNumber));

        txvProductPrice = ((TextView) findViewById(R.id.txvProductPrice));
        txvProductMMPrices = ((TextView) findViewById(R.id.txvProductMMPrices));

        txvProductUnit = ((TextView) findViewById(R.id.txvProductUnit));
        txvProductBarCode = ((TextView) findViewById(R.id.txvProductBarCode));

        txvPinLei = ((TextView) findViewById(R.id.txvPinLei));
        txvPinPaiXiLieFenLei = ((TextView) findViewById(R.id.txvPinPaiXiLieFenLei));

        gridViewAdapter = new InnerGridViewAdapter(this, R.layout.item_view_only_image, mGridViewlistPic);
        gridView.setAdapter(gridViewAdapter);
        gridView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is a picture path, resolved through VSfaConfig to a file whose absolute path
        // opens in ShowBigPicActivity.
        ShowBigPicActivity.showImage(this, VSfaConfig.getImageSDFile((String) parent.getAdapter().getItem(position)).getAbsolutePath());
    }

    @Override
    protected void onPause() {
        // Paired with the registration in onResumeNow.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onPause();
    }

    @Override
    protected void onResumeNow() {
        // Registered on every resume; each download broadcast re-binds the current paths, skipped
        // while no adapter exists.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (gridViewAdapter == null) return;
                refresh();
            }
        });

        // Cleared first so each resume reloads the paths rather than appending duplicates.
        mGridViewlistPic.clear();
        for (ProductPicEntity productPicEntity : mProductDao.getProducPictList(getIntent().getStringExtra(PRODUCTIDKEY))) {
            mGridViewlistPic.add(productPicEntity.getPhotoURL());
        }
        if (mGridViewlistPic.size() == 0) {
            gridView.setVisibility(View.GONE);
        } else {
            gridView.setVisibility(View.VISIBLE);
            // Grid height covers one row, or two rows past three pictures, of the cell height set
            // in InnerGridViewAdapter plus 10dp. For example, on a 1080px-wide screen this is
            // 720px + 10dp for four pictures and 360px + 10dp for up to three.
            gridView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mGridViewlistPic.size() > 3 ? 2 * (ScreenUtils.getWidthPixels() / 3) + Utils.dip2px(this, 10) : ScreenUtils.getWidthPixels() / 3 + Utils.dip2px(this, 10)));
            gridViewAdapter.refresh();
        }
    }

    private void refresh() {
        // Re-binds the same shared list and redraws without another database query.
        gridViewAdapter.setOriginalItems(mGridViewlistPic);
        gridViewAdapter.refresh();
    }

    /**
     * Static, so it keeps its own context for the image loader. Each cell is forced to a height of
     * a third of the screen width, the row height the grid sizing in onResumeNow assumes, and
     * loads its image from the path string.
     */
    public static class InnerGridViewAdapter extends BaseAdapterEx2<String> {
        private final Context mContext;

        public InnerGridViewAdapter(Context context, int itemViewLayoutResID, List<String> originalItems) {
            super(context, itemViewLayoutResID, originalItems);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent, String itemData) {
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.getWidthPixels() / 3));
            ImageView imgPic = (ImageView) convertView.findViewById(R.id.imageView);
            SyncServiceDwonCustomerImage.setImage(mContext, imgPic, itemData);
            return convertView;
        }
    }
}
