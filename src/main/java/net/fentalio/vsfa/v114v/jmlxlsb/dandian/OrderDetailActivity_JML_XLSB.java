/*
 * Shows one saved order read-only, with its detail lines folded into one row per SKU and a
 * commission figure per row and in total. The order arrives as a parcelable intent extra and its
 * lines are loaded from the database by the order's TID, both on first use. initData, run once in
 * onCreate before the layout is set, merges each SKU's small-unit and big-unit lines, looks up
 * rates for the order's dealer org, and fills the row list and mTotalFenCheng that the views and
 * InnerAdapter show. The update button hands the order to OrderModifyActivity_JML_XLSB only when
 * modification is allowed and the status key is "01".
 */
package net.fentalio.vsfa.v114v.jmlxlsb.dandian;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.ProductImageHelper;
import net.fentalio.vsfa.v002v.entity.MS03_OrganizationEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public final class OrderDetailActivity_JML_XLSB extends VSfaBaseActivity
{
    /**
     * Intent keys: the first carries the MS30_Order parcelable, the second a boolean that
     * onEditClick treats as true when absent.
     */
    public static final String INTENT_EXTRA_KEY_ORDER_ENTITY = "用于Intent传递的ORDER_ENTITY";
    public static final String INTENT_EXTRA_KEY_ORDER_ENABLE_MODIFY = "用于Intent传递的ORDER_ISENABLEMODIFY";

    private MS30_Order mOrderEntity;
    private List<TS08_OrderDetailEntity> mOrderDetailEntityList;
    /**
     * Rows built by initData in order of each SKU's first appearance among the detail lines; the
     * adapter displays this same list.
     */
    private final List<InnerItemViewEntity> mOrderDetailItemViewEntityList = new ArrayList<>();
    /**
     * Running sum of every row's commission; initData adds to it without resetting, so it must run
     * only once per screen.
     */
    private BigDecimal mTotalFenCheng = BigDecimal.ZERO;

    @NonNull
    private List<TS08_OrderDetailEntity> getOrderDetailEntityList()
    {
        // Loaded once by the order's TID and cached for the screen's life.
        if(mOrderDetailEntityList == null)
        {
            mOrderDetailEntityList = new TS08_OrderDetailEntity.OrderDetailEntityDao(this).getListDetailByOrderID(getOrderEntity().getTID());
        }
        return mOrderDetailEntityList;
    }
    @NonNull
    private List<InnerItemViewEntity> getOrderDetailItemViewEntityList() { return mOrderDetailItemViewEntityList; }
    @NonNull
    private MS30_Order getOrderEntity()
    {
        if(mOrderEntity == null)
        {
            mOrderEntity = getIntent().getParcelableExtra(INTENT_EXTRA_KEY_ORDER_ENTITY);
        }
        return mOrderEntity;
    }

    /**
     * The order's dealer ID serves as the org both for rate lookups and for the displayed dealer
     * name.
     */
    @NonNull
    private String getSelectedOrgId()
    {
        return getOrderEntity().getDealerID();
    }
    @NonNull
    private String getSelectedOrgName()
    {
        return MS03_OrganizationEntity.DAO.getSelectedOrgName(getSelectedOrgId());
    }

    private void initData()
    {
        Map<String,InnerItemViewEntity> sku2InnerItemViewEntityMap = new HashMap<>();
        for(TS08_OrderDetailEntity orderDetailEntity : getOrderDetailEntityList())
        {
            String productId = orderDetailEntity.getProductID();
            String sku = initData_getSKU(productId);
            // a product that is its own SKU is the small unit; any other is a big unit of that SKU
            if(productId.toLowerCase().equals(sku.toLowerCase()))
            {
                // Small line: reuses a row a big line may already have created, and its product
                // name replaces the name set there. A second small line for the same SKU
                // overwrites the first one's count, price and unit.
                InnerItemViewEntity innerItemViewEntity = sku2InnerItemViewEntityMap.get(sku);
                if(innerItemViewEntity == null)
                {
                    innerItemViewEntity = new InnerItemViewEntity();
                    mOrderDetailItemViewEntityList.add(innerItemViewEntity);
                }
                innerItemViewEntity.SKU = sku;
                innerItemViewEntity.Name = orderDetailEntity.getProductName();
                innerItemViewEntity.isHadSmall = true;
                innerItemViewEntity.SmallCount = NumberUtils.getInt(orderDetailEntity.getCount());
                innerItemViewEntity.SmallPrice = NumberUtils.getPrice(orderDetailEntity.getPrice());
                innerItemViewEntity.SmallUnit = orderDetailEntity.getProductUnit();
                sku2InnerItemViewEntityMap.put(sku, innerItemViewEntity);
            }
            else
            {
                // Big line: a new row takes this product's name, which a later small line
                // overwrites; BigId keeps the big product's own ID for its rate lookup.
                InnerItemViewEntity innerItemViewEntity = sku2InnerItemViewEntityMap.get(sku);
                if(innerItemViewEntity == null)
                {
                    innerItemViewEntity = new InnerItemViewEntity();
                    innerItemViewEntity.SKU = sku;
                    innerItemViewEntity.Name = orderDetailEntity.getProductName();
                    mOrderDetailItemViewEntityList.add(innerItemViewEntity);
                    sku2InnerItemViewEntityMap.put(sku, innerItemViewEntity);
                }
                innerItemViewEntity.isHadBig = true;
                innerItemViewEntity.BigId = orderDetailEntity.getProductID();
                innerItemViewEntity.BigCount = NumberUtils.getInt(orderDetailEntity.getCount());
                innerItemViewEntity.BigPrice = NumberUtils.getPrice(orderDetailEntity.getPrice());
                innerItemViewEntity.BigUnit = orderDetailEntity.getProductUnit();
            }

        }

        // Commission per row is count times rate for each unit present, skipping non-positive
        // counts and rates. Example: small count 3 at rate 0.5 and big count 2 at rate 6 gives 1.5
        // + 12 = 13.5.
        for(InnerItemViewEntity entity : getOrderDetailItemViewEntityList())
        {
            BigDecimal fenCheng = BigDecimal.ZERO;
            if(entity.isHadSmall)
            {
                BigDecimal count = Utils.obj2BigDecimal(entity.SmallCount,0);
                if(count.compareTo(BigDecimal.ZERO)>0)
                {
                    // The small unit's rate is looked up by SKU, which equals the small product's
                    // ID; the big unit uses BigId.
                    BigDecimal rate = initData_getRate(entity.SKU);
                    if(rate.compareTo(BigDecimal.ZERO)>0)
                    {
                        fenCheng = count.multiply(rate);
                    }
                }
            }
            if(entity.isHadBig)
            {
                BigDecimal count = Utils.obj2BigDecimal(entity.BigCount,0);
                if(count.compareTo(BigDecimal.ZERO)>0)
                {
                    BigDecimal rate = initData_getRate(entity.BigId);
                    if(rate.compareTo(BigDecimal.ZERO)>0)
                    {
                        fenCheng = fenCheng.add(count.multiply(rate));
                    }
                }
            }
            if(fenCheng.compareTo(BigDecimal.ZERO)<0)
            {
                fenCheng = BigDecimal.ZERO;
            }
            entity.TiCheng = NumberUtils.getPrice(fenCheng);
            mTotalFenCheng = mTotalFenCheng.add(fenCheng);
        }
    }

    @NonNull
    private BigDecimal initData_getRate(String productId)
    {
        // ?1 binds the product ID and ?2 the dealer org from the args array, so ?1 is used in both
        // branches: a non-deleted org-specific rate from MS211_SalePutRate and the product's F16
        // column from MS06_Product.
        String stringByArgs = DBHelper.getStringByArgs("" +
                "SELECT\n" +
                "	*\n" +
                "FROM\n" +
                "	(\n" +
                "		SELECT\n" +
                "			Rate\n" +
                "		FROM\n" +
                "			MS211_SalePutRate\n" +
                "		WHERE\n" +
                "			IsDelete = 0\n" +
                "		AND OrgID = ?2\n" +
                "		AND ProductID = ?1\n" +
                "		UNION ALL\n" +
                "			SELECT\n" +
                "				F16\n" +
                "			FROM\n" +
                "				MS06_Product\n" +
                "			WHERE\n" +
                "				TID = ?1\n" +
                "	)",new String[]{productId, getSelectedOrgId()});
        // No row or a non-numeric value turns into 0, which initData treats as no rate.
        return Utils.obj2BigDecimal(stringByArgs, 0);
    }

    @NonNull
    private String initData_getSKU(String productId)
    {
        // The SKU returned here decides in initData whether a line is a small or a big unit.
        String stringByArgs = DBHelper.getStringByArgs("SELECT SKU FROM MS06_Product WHERE TID = ?1",new String[]{productId});
        return TextUtils.valueOfNoNull(stringByArgs);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // initData runs before the views are filled, since the total and the row list must exist
        // when the header texts and the adapter are set.
        initData();
        setContentView(R.layout.jml_xlsb_order_detail);
        ((TextView)findViewById(R.id.txvTitle)).setText(R.string.label_orderlist);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });
        Button btnRight = findViewById(R.id.btnRight);
        btnRight.setText(R.string.label_update);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                onEditClick();
            }
        });
        getTextView(R.id.txvCustomerName).setText(getOrderEntity().getCustomerName());
        getTextView(R.id.txvOrderNumber).setText(getOrderEntity().getOrderNumber());
        getTextView(R.id.txvDealerName).setText(getSelectedOrgName());
        getTextView(R.id.txvStatus).setText(getOrderEntity().getOrderStatusValue());
        getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice(getOrderEntity().getTotalSum()));
        getTextView(R.id.txvFenChengAmount).setText(NumberUtils.getPrice(mTotalFenCheng));
        getListView(android.R.id.list).setAdapter(new InnerAdapter(this, getOrderDetailItemViewEntityList()));
    }

    private void onEditClick()
    {
        // Modification must be allowed by the extra and the status key must be "01"; otherwise a
        // toast explains why nothing opens.
        if(getIntent().getBooleanExtra(INTENT_EXTRA_KEY_ORDER_ENABLE_MODIFY,true))
        {
            if(!"01".equals(getOrderEntity().getOrderStatusKey()))
            {
                ToastEx.makeTextAndShowLong(getString(R.string.info_OrderStatusError,getOrderEntity().getOrderStatusValue()));
            }
            else
            {
                // This screen finishes after opening the modify screen, so going back from there
                // does not land here.
                OrderModifyActivity_JML_XLSB.start(this, getOrderEntity());
                finish();
            }
        }
        else
        {
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1430));
        }
    }

    /**
     * One display row per SKU: Small fields come from the line whose product ID equals the SKU,
     * Big fields from another product with that SKU; counts, prices and TiCheng are preformatted
     * strings.
     */
    public static class InnerItemViewEntity
    {
        public String SKU;
        public String Name;
        public boolean isHadSmall;
        public String SmallCount;
        public String SmallPrice;
        public String SmallUnit;
        public boolean isHadBig;
        public String BigId;
        public String BigCount;
        public String BigPrice;
        public String BigUnit;
        public String TiCheng;
    }
    /**
     * Reuses the add screen's row layout in read-only form: delete and plus/minus buttons are
     * hidden and the count and price fields are disabled.
     */
    public static final class InnerAdapter extends BaseAdapterEx3<InnerItemViewEntity>
    {

        public InnerAdapter(Context context, List<InnerItemViewEntity> list)
        {
            super(context, R.layout.jml_xlsb_add_list_item, list);

        }

        @Override
        public void convertView(BaseAdapterEx3.ViewHolder holder, InnerItemViewEntity innerItemViewEntity)
        {
            ProductImageHelper.showProductImage(innerItemViewEntity.SKU, holder.getImageView(R.id.imgProductImage));
            ((TextView)holder.getView(R.id.tvProductName)).setText(innerItemViewEntity.Name);
            holder.getTextView(R.id.tvTotalFenCheng).setText(String.format(TextUtils.getString(R.string.z1109), innerItemViewEntity.TiCheng));

            holder.getView(R.id.ivDelete).setVisibility(View.GONE);
            // Each branch sets visibility both ways because a recycled row view may still carry
            // the other state from an earlier row.
            if(!innerItemViewEntity.isHadSmall)
            {
                holder.getView(R.id.llSmallprice).setVisibility(View.GONE);
            }
            else
            {
                holder.getView(R.id.llSmallprice).setVisibility(View.VISIBLE);
                holder.getTextView(R.id.tv_Small_unit).setText(innerItemViewEntity.SmallUnit);
                // The unit label is hidden when the unit text is blank.
                holder.getTextView(R.id.tv_Small_unit).setVisibility(TextUtils.isEmptyOrOnlyWhiteSpace(holder.getTextView(R.id.tv_Small_unit).getText())? View.GONE:View.VISIBLE);
                holder.getEditTextEx(R.id.edt_Small_price).setEnabled(false);
                holder.getEditTextEx(R.id.edt_Small_price).setText(innerItemViewEntity.SmallPrice);
                holder.getView(R.id.btn_Small_count_minus).setVisibility(View.GONE);
                holder.getView(R.id.btn_Small_count_plus).setVisibility(View.GONE);
                holder.getEditTextEx(R.id.edt_Small_count).setEnabled(false);
                holder.getEditTextEx(R.id.edt_Small_count).setText(innerItemViewEntity.SmallCount);
            }

            if(!innerItemViewEntity.isHadBig)
            {
                holder.getView(R.id.llBigprice).setVisibility(View.GONE);
            }
            else
            {
                holder.getView(R.id.llBigprice).setVisibility(View.VISIBLE);
                holder.getTextView(R.id.tv_big_unit).setText(innerItemViewEntity.BigUnit);
                holder.getTextView(R.id.tv_big_unit).setVisibility(TextUtils.isEmptyOrOnlyWhiteSpace(holder.getTextView(R.id.tv_big_unit).getText())? View.GONE:View.VISIBLE);
                holder.getEditTextEx(R.id.edt_big_price).setEnabled(false);
                holder.getEditTextEx(R.id.edt_big_price).setText(innerItemViewEntity.BigPrice);
                holder.getView(R.id.btn_big_count_minus).setVisibility(View.GONE);
                holder.getView(R.id.btn_big_count_plus).setVisibility(View.GONE);
                holder.getEditTextEx(R.id.edt_big_count).setEnabled(false);
                holder.getEditTextEx(R.id.edt_big_count).setText(innerItemViewEntity.BigCount);
            }
        }
    }

}
