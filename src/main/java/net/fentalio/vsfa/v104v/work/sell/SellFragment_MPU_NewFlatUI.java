/*
 * Adapts the sell screen to the flat UI. It supplies the flat-UI adapter and search bar, hides the
 * base statistics row, and rebuilds the top statistics area into one card. The card holds the
 * total amount, the AI count, the sell count and, when enabled, a product count.
 * initView_PhotoList_TongJi must run before initView_PhotoList_refresh2Count for the added labels
 * to exist; refresh2Count skips any that are null. Tapping the sell count toggles a detail popup
 * anchored on that card, and mTongJiPopupShowing tracks it so the arrow on the label matches. The
 * photo grid shrinks its thumbnails and scrolls down once a full row is taken.
 */
package net.fentalio.vsfa.v104v.work.sell;

import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v129v.jmlmp.SellCountWithAiCountLimitRatioManager;

public class SellFragment_MPU_NewFlatUI extends SellFragment_MPU {
    /**
     * Created in initView_PhotoList_TongJi as the first child of the statistics card.
     */
    public TextView txvTotalAmount;
    /**
     * The statistics card itself, used as the anchor for the count detail popup.
     */
    public View mTopTongJiBar;
    /**
     * Created only when CM01_LesseeCM enables the product count, so it stays null otherwise.
     */
    public TextView txvPXCount;
    /**
     * True while the count detail popup is open; it selects the up or down arrow on the sell count
     * label.
     */
    public boolean mTongJiPopupShowing;

    @Override
    public SellAdapter_MPU newListAdapter() {
        return new SellAdapter_MPU_NewFlatUI(this, mQianHuo);
    }

    @Override
    public SellFragment_SearchBar_MPU createSearchBar() {
        return new SellFragment_SearchBar_MPU_NewFlatUI(this, m销售清单GroupEntity, mSelectedProductSkuAndStatusList);
    }

    @Override
    public void initView_List(View rootView) {
        super.initView_List(rootView);
        // The base statistics row and bottom line are hidden because the flat UI shows these
        // totals in the top card instead.
        View linearLayoutTongJi  = rootView.findViewById(R.id.linearLayoutTongJi);
        if(linearLayoutTongJi != null){
            linearLayoutTongJi.setVisibility(View.GONE);
        }
        View bottomLine  = rootView.findViewById(R.id.bottomLine);
        if(bottomLine != null){
            bottomLine.setVisibility(View.GONE);
        }
        View btnSort  = rootView.findViewById(R.id.btnSort);
        if(btnSort != null) {
            RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams)btnSort.getLayoutParams();
            // The sort and AI voice buttons are pinned to the parent's bottom instead of sitting
            // above a sibling, whose place is now empty.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.removeRule(RelativeLayout.ABOVE);
        }
        View btnAiVoice  = rootView.findViewById(R.id.btnAiVoice);
        if(btnAiVoice != null) {
            RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams)btnAiVoice.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.removeRule(RelativeLayout.ABOVE);
        }
    }

    @Override
    public void initView_PhotoListNow(View rootView) {
        super.initView_PhotoListNow(rootView);
        ViewGroup parent  = (ViewGroup)rootView;

        // The quarter base unit is used for every margin and padding in the photo area and the
        // statistics card.
        int unitSize = (int) ResourceUtils.getDimension(R.dimen.base_unit_size_quarter);

        ViewUtils.setMargins((View) mPhotoTaker.getParent(), unitSize, unitSize, unitSize, unitSize);

        View layoutPhotoList = parent.findViewById(R.id.layoutPhotoList);
        if (layoutPhotoList != null) {
            layoutPhotoList.setVisibility(View.VISIBLE);
            layoutPhotoList.setBackgroundResource(R.drawable.sell_photo_card_bg);
            // The photo list card gets the same margins as the grid, except for a top margin 2 px
            // larger.
            ViewUtils.setMargins(layoutPhotoList, 0, unitSize + 2, 0, unitSize);
            ((TextView)layoutPhotoList.findViewById(R.id.title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) ResourceUtils.getDimensionFromAttribute(requireContext(), R.attr.text_size_small));
        }
        View layoutTopTongJi = parent.findViewById(R.id.layoutTopTongJi);
        if(layoutTopTongJi != null){
            // The statistics card is built only when the layout contains it, so its labels may
            // stay null.
            initView_PhotoList_TongJi(layoutTopTongJi, unitSize);
        }
    }

    public final void initView_PhotoList_TongJi(View rootView , int unitSize){
        // The view at sibling offset -1 is hidden for the card and for each count label, leaving
        // the count labels without their separate titles.
        View titleView = ViewUtils.getSiblingView(rootView, -1);
        if(titleView != null){
            titleView.setVisibility(View.GONE);
        }
        rootView.setVisibility(View.VISIBLE);
        rootView.setBackgroundResource(R.drawable.sell_photo_card_bg);
        ViewUtils.setMargins(rootView, 0, 0, 0, unitSize);
        rootView.setPadding(0, unitSize, 0, unitSize);
        if(txvTotalBigCountOfAi != null){
            txvTotalBigCountOfAi.setGravity(Gravity.CENTER);
            txvTotalBigCountOfAi.setSingleLine(true);
            // Truncating at the start keeps the end of the text visible when space runs short, so
            // the number and arrow stay readable.
            txvTotalBigCountOfAi.setEllipsize(TextUtils.TruncateAt.START);
            View titleView2 = ViewUtils.getSiblingView(txvTotalBigCountOfAi, -1);
            if(titleView2 != null){
                titleView2.setVisibility(View.GONE);
            }
        }
        if(txvTotalBigCountOfSell != null){
            txvTotalBigCountOfSell.setGravity(Gravity.CENTER);
            txvTotalBigCountOfSell.setSingleLine(true);
            txvTotalBigCountOfSell.setEllipsize(TextUtils.TruncateAt.START);
            View titleView2 = ViewUtils.getSiblingView(txvTotalBigCountOfSell, -1);
            if(titleView2 != null){
                titleView2.setVisibility(View.GONE);
            }
        }
        // The amount label is inserted at index 0 so it comes before the existing count labels,
        // with a left margin of two units.
        txvTotalAmount = new TextView(getContext());
        txvTotalAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) ResourceUtils.getDimensionFromAttribute(requireContext(), R.attr.text_size_small));
        txvTotalAmount.setTextColor(ResourceUtils.getColor(R.color.primary_text));
        txvTotalAmount.setSingleLine(true);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(2 * unitSize, 0, 0, 0);
        ((ViewGroup) rootView).addView(txvTotalAmount, 0, layoutParams);

        if(CM01_LesseeCM.isEnableShowTotalPXCount()){
            txvPXCount = new TextView(getContext());
            txvPXCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) ResourceUtils.getDimensionFromAttribute(requireContext(), R.attr.text_size_small));
            txvPXCount.setTextColor(ResourceUtils.getColor(R.color.primary_text));
            txvPXCount.setGravity(Gravity.RIGHT);
            txvPXCount.setSingleLine(true);
            // The product count label is appended last, right-aligned, with a right margin of two
            // units.
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 2 * unitSize, 0);
            ((ViewGroup) rootView).addView(txvPXCount, layoutParams);
        }

        mTopTongJiBar = rootView;
        OnNoRepeatClickListener.OnClickListener listener = new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View view) {
                initView_TongJiBar_toggleTotalCountDetail();
            }
        };

        // Only the sell count label opens the detail popup.
        if(txvTotalBigCountOfSell != null){
            txvTotalBigCountOfSell.setOnClickListener(listener);
        }
    }


    @Override
    public void initView_PhotoList_refresh2Count() {
        if(txvTotalAmount != null) {
            // Each label shows a grey caption followed by a bold value.
            txvTotalAmount.setText(Html.fromHtml("<font color='#787878'>总价: </font><b>" + NumberUtils.getPrice(mTotalAmount) + "</b>"));
        }
        if(txvTotalBigCountOfAi != null){
            txvTotalBigCountOfAi.setText(Html.fromHtml("<font color='#787878'>举证: </font><b>" + getStateManager().getAiOcrTotalCount() + "</b>箱"));
        }
        if(txvTotalBigCountOfSell != null){
            // The plain sell count and the count used for the limit are compared.
            int value = SellCountWithAiCountLimitRatioManager.totalBigCountOfSell_get(getStateManager());
            int valueLimit = SellCountWithAiCountLimitRatioManager.totalBigCountOfSell_getForLimit(getStateManager());
            String info = mTongJiPopupShowing?" ▲":" ▼";

            // The limit is shown in brackets only when it differs from the plain count and the
            // main-server flag EnableShowSellLimitCount is on.
            if(value != valueLimit
                    && CM01_LesseeCM.getBoolOnlyFromMainServer("EnableShowSellLimitCount")) {
                txvTotalBigCountOfSell.setText(Html.fromHtml("<font color='#787878'>订单: </font><b>" + value + "</b><font color='#787878'>(限" + valueLimit + ")</font>"+info));
            }else{
                txvTotalBigCountOfSell.setText(Html.fromHtml("<font color='#787878'>订单: </font><b>" + value + "</b>"+info));
            }
        }

        if(txvPXCount != null) {
            // The count is the size of the selected product list plus the promotion product set.
            int productCount = mSelectedProductSkuAndStatusList.size() + mSelectedProductSkuAndStatusSetOfPromotion.size();
            txvPXCount.setText(Html.fromHtml("<font color='#787878'>条码: </font><b>" + productCount + "</b>"));
        }
    }

    @Override
    public void initView_PhotoList_refreshImageSize() {
        if (mPhotoTaker == null) {
            return;
        }
        // An auto-fit grid gets a fixed column count from the screen width divided by 56 dp. For
        // example, 1080 px at 168 px per 56 dp gives 6 columns.
        if (mPhotoTaker.getNumColumns() == GridView.AUTO_FIT) {
            mPhotoTaker.setNumColumns(ScreenUtils.getWidthPixels() / ScreenUtils.dip2px(56));
        }
        int count = mPhotoTaker.getTakedPhotoList().size() ;
        int numColumns  = mPhotoTaker.getNumColumns();
        // Once the photos fill at least one row, the grid is switched to 42 dp thumbnails and
        // scrolled to the bottom after 100 ms, with its scrollbar kept visible. With fewer photos
        // it uses 48 dp thumbnails and the scrollbar fades.
        if(count  >= numColumns) {
            mPhotoTaker.postDelayed(()-> ((ScrollView) mPhotoTaker.getParent()).smoothScrollTo(0, Integer.MAX_VALUE),100);
            if (mPhotoTaker.getImageSizeOfDp() != 42) {
                mPhotoTaker.setImageSizeOfDp(42);
            }
            ((ViewGroup) mPhotoTaker.getParent()).setScrollbarFadingEnabled(false);
        }else{
            if (mPhotoTaker.getImageSizeOfDp() != 48) {
                mPhotoTaker.setImageSizeOfDp(48);
            }
            ((ViewGroup) mPhotoTaker.getParent()).setScrollbarFadingEnabled(true);
        }
    }

    @Override
    public void initView_TongJiBar_toggleTotalCountDetail(){
        if(!mTongJiPopupShowing) {
            mTongJiPopupShowing = true;
            mTotalInfo.showTotalCountDetailView(getActivity(), mTopTongJiBar, null, ()->{
                mTongJiPopupShowing = false;
                initView_PhotoList_refresh2Count();
            }, true);
            initView_PhotoList_refresh2Count();
        }else{
            mTongJiPopupShowing = false;
            mTotalInfo.hideTotalCountDetailView();
            initView_PhotoList_refresh2Count();
        }
    }
}
