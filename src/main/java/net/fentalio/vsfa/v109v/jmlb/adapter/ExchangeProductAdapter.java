/*
 * List adapter for choosing gifts to exchange. Each row shows the gift's name, coin price, stock
 * and first picture, plus an AmountView for the requested count. Changing a count writes it back
 * into the ApplyGiftEntity at that position and then calls the registered OnDataChangeListener, so
 * the caller can react to the new count in the same list it passed in. Row views are reused
 * through a ViewHoder kept in each row's tag.
 */
package net.fentalio.vsfa.v109v.jmlb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v109v.jmlb.table.ApplyGiftEntity;
import net.fentalio.vsfa.v109v.jmlb.table.TS79_GiftPicsEntity;
import net.fentalio.vsfa.v003v.component.AmountView;

//兑换商品列表适配器
public class ExchangeProductAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * This is the caller's own list, not a copy, so counts entered in rows are written straight
     * into its entities.
     */
    private final List<ApplyGiftEntity> objects;
    private final LayoutInflater mInflater;
    private OnDataChangeListener mListener;

    public ExchangeProductAdapter(Context mContext, List<ApplyGiftEntity> mData) {
        this.mContext = mContext;
        this.objects = mData;
        this.mInflater = LayoutInflater.from(mContext);
    }

    public int getCount() {
        return this.objects.size();
    }

    public Object getItem(int position) {
        return this.objects.get(position);
    }

    public long getItemId(int position) {
        // Always returns 0, so row ids carry no meaning.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHoder viewHoder=null;
        // A new row inflates the layout and caches its five child views in a holder that is set as
        // the tag. A recycled row takes the holder back from the tag.
        if(convertView==null){
            viewHoder=new ViewHoder();
            convertView=mInflater.inflate(R.layout.jmlcoin_exchangeproduct_listview_item,parent,false);
            viewHoder.detail_productNam = convertView.findViewById(R.id.jmlcoin_exProduct_detail_productNam);   //商品名称
            viewHoder.detail_coinNum = convertView.findViewById(R.id.jmlcoin_exProduct_detail_coinNum); //对应币数
            viewHoder.detail_inventory = convertView.findViewById(R.id.jmlcoin_exProduct_detail_inventory); //库存
            viewHoder.detail_img = convertView.findViewById(R.id.jmlcoin_exProduct_detail_img);
            viewHoder.detail_productNum = convertView.findViewById(R.id.jmlcoin_exProduct_detail_productNum);   //兑换数量
            convertView.setTag(viewHoder);
        }else {
            viewHoder = (ViewHoder)convertView.getTag();
        }
        //获取商品名称
        viewHoder.detail_productNam.setText(objects.get(position).getGiftName());
        //获取JML币
        double coin = Utils.obj2double(objects.get(position).getPrice(), 0);
        viewHoder.detail_coinNum.setText(NumberUtils.getPrice(coin));
        //获取库存
        viewHoder.detail_inventory.setText(objects.get(position).getAvaliableStock());
        //获取商品图片
        List<TS79_GiftPicsEntity> list = new TS79_GiftPicsEntity.DAO(mContext).getListByArgs(R.string.sql_get_apply_gift_pics, objects.get(position).getTID());
        ImageView img = viewHoder.detail_img;
        if(list.size()==0 || TextUtils.isEmpty(list.get(0).getGiftPicURL())) {
            img.setImageResource(R.drawable.ic_default_photo_selector);
        }else{
            SyncServiceDwonCustomerImage.setImage(mContext,img,list.get(0).getGiftPicURL());
        }
        //获取兑换数量
        final AmountView amountView = viewHoder.detail_productNum;
        // Dropped first, so showing this item's count does not write it into the previous item.
        amountView.setOnAmountChangeListener(null);
        // The upper limit is the available stock parsed as an int. When the stock text is not a
        // number it falls back to 9999.
        amountView.setGoods_storage(Utils.obj2int(objects.get(position).getAvaliableStock(), 9999));
        amountView.setText(objects.get(position).getGiftCount());
        amountView.setOnAmountChangeListener(new AmountView.OnAmountChangeListener() {
            @Override
            public void onAmountChange(View view, int amount) {
                // The new count is read back from the view's text rather than from amount. The
                // position is the one captured when this row was bound.
                objects.get(position).setGiftCount(amountView.getText());
                if(mListener != null){
                    mListener.onDataChange();
                }
            }
        });
        return convertView;
    }

    /**
     * Only one listener is kept: a later call replaces the earlier one, and null turns
     * notifications off.
     */
    public void setOnDataChangeListener (OnDataChangeListener mListener){
        this.mListener = mListener;
    }

    public interface OnDataChangeListener {
        public void onDataChange ();

    }

    private static class ViewHoder{
        //商品名称
        TextView detail_productNam;
        //对应币数
        TextView detail_coinNum;
        //库存
        TextView detail_inventory;
        //商品图片
        ImageView detail_img;
        //兑换数量文本框
        AmountView detail_productNum;
    }
}
