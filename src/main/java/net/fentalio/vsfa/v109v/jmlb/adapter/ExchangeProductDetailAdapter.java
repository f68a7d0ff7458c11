/*
 * Binds each chosen gift's name, price, stock, chosen count and first picture into rows managed by
 * BaseAdapterEx3. The count is set into an edit field without any listener for edits. The picture
 * lookup matches ExchangeProductAdapter: it queries sql_get_apply_gift_pics by TID and falls back
 * to the default photo when no URL is found.
 */
package net.fentalio.vsfa.v109v.jmlb.adapter;

import android.content.Context;
import android.widget.ImageView;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v109v.jmlb.table.ApplyGiftEntity;
import net.fentalio.vsfa.v109v.jmlb.table.TS79_GiftPicsEntity;

//商品兑换列表适配器
public class ExchangeProductDetailAdapter extends BaseAdapterEx3<ApplyGiftEntity> {

    public ExchangeProductDetailAdapter(Context context, List<ApplyGiftEntity> objects) {
        super(context, R.layout.jmlcoin_exchangeproduct_detail_listview_item, objects);
    }

    @Override
    public void convertView(ViewHolder viewHolder, ApplyGiftEntity item) {
        //商品名称
        viewHolder.getTextView(R.id.jmlcoin_exProduct_detail_productNam).setText(item.getGiftName());
        //对应币数
        double coin = Utils.obj2double(item.getPrice(), 0);
        // A price that is not a number is shown as 0, formatted by NumberUtils.getPrice.
        viewHolder.getTextView(R.id.jmlcoin_exProduct_detail_coinNum).setText(NumberUtils.getPrice(coin));
        //库存
        viewHolder.getTextView(R.id.jmlcoin_exProduct_detail_inventory).setText(item.getAvaliableStock());
        //兑换数量
        viewHolder.getEditText(R.id.jmlcoin_exProduct_detail_productNum).setText(item.getGiftCount());
        //商品图片
        ImageView img = viewHolder.getImageView(R.id.jmlcoin_exProduct_detail_img);
        List<TS79_GiftPicsEntity> list = new TS79_GiftPicsEntity.DAO(mContext).getListByArgs(R.string.sql_get_apply_gift_pics, item.getTID());
        if(list.size()==0 || TextUtils.isEmpty(list.get(0).getGiftPicURL())) {
            img.setImageResource(R.drawable.ic_default_photo_selector);
        }else{
            SyncServiceDwonCustomerImage.setImage(mContext,img,list.get(0).getGiftPicURL());
        }
    }
}
