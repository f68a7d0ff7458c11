/*
 * Builds the stack of report cards inside one container. refreshCardList clears the container,
 * adds the personal info card when the lessee setting asks for it, and then adds one card for each
 * card-type menu entry of the current role. getCardConfigList turns menu entries into configs,
 * getCardViewHolder reuses or creates a holder for each config, and bindView adds each card's view
 * with an alternating background level. Holders are cached in a map for the adapter's lifetime,
 * and the info card holder is kept in its own field.
 */
package net.fentalio.vsfa.v105v.report;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseFragment;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MenuConfig;
import net.fentalio.vsfa.v105v.report.distributor.DistributorInfoCardViewHolder;
import net.fentalio.vsfa.v105v.report.master.MasterAttendCardViewHolder;
import net.fentalio.vsfa.v105v.report.master.MasterDeliveryCardViewHolder;
import net.fentalio.vsfa.v105v.report.master.MasterSaleCardViewHolder;
import net.fentalio.vsfa.v105v.report.master.MasterVisitCardViewHolder;
import net.fentalio.vsfa.v105v.report.personal.PersonalCustomerBalanceCardViewHolder;
import net.fentalio.vsfa.v105v.report.personal.PersonalIncomeInfoCardViewHolder;
import net.fentalio.vsfa.v105v.report.personal.PersonalMyCommentCardViewHolder;
import net.fentalio.vsfa.v105v.report.personal.PersonalMyInfoCardViewHolder;
import net.fentalio.vsfa.v105v.report.personal.PersonalMyWatchingCustomerCardViewHolder;
import net.fentalio.vsfa.v105v.report.personal.PersonalSaleInfoCardViewHolder;
import net.fentalio.vsfa.v105v.report.personal.PersonalVistInfoCardViewHolder;

public class CardViewAdapter {
    /**
     * Cache of created holders; as a HashMap it matches keys by MenuConfig's equals and hashCode,
     * so whether a refreshed config reuses its holder depends on them.
     */
    private final Map<MenuConfig,BaseReportCardViewHolder> mCardConfigAndViewHolderMap = new HashMap<>();
    private final Context mContext;
    private final ViewGroup mLayoutCardParentContainer;
    private PersonalMyInfoCardViewHolder mMyInfoCardView;

    public CardViewAdapter(BaseFragment fragment, ViewGroup layoutCardParentContainer) {
        mContext = fragment.getContext();
        mLayoutCardParentContainer = layoutCardParentContainer;
    }

    /**
     * The background level is read after addView, so the child count already includes this card:
     * the first card gets level 1, the second 0, and so on alternately.
     */
    private void bindView(View mMyInfoCardView) {
        mLayoutCardParentContainer.addView(mMyInfoCardView);
        mMyInfoCardView.getBackground().setLevel(getCount()%2);
    }

    /**
     * Chooses the holder class by menu code, and any unknown code falls back to a
     * SimpleCardViewHolder given that code and the menu name as its title. Each constructor
     * inflates its card and may start loading data, and the new holder is cached before it is
     * returned.
     */
    private BaseReportCardViewHolder createCardViewHolder(MenuConfig menuConfig) {
        BaseReportCardViewHolder viewHolder;
        switch (menuConfig.getMenuUrl()){
            case "MNZGJH":
                viewHolder = new PersonalMyWatchingCustomerCardViewHolder(mContext,mLayoutCardParentContainer);
                break;
            case "YWYBFXX":
                viewHolder = new PersonalVistInfoCardViewHolder(mContext,mLayoutCardParentContainer);
                break;
            case "YWYKHQK":
                viewHolder = new PersonalCustomerBalanceCardViewHolder(mContext,mLayoutCardParentContainer);
                break;
            case "YWYXSXX":
                viewHolder = new PersonalSaleInfoCardViewHolder(mContext,mLayoutCardParentContainer);
                break;
            case "WDPJ":
                viewHolder = new PersonalMyCommentCardViewHolder(mContext,mLayoutCardParentContainer);
                break;

            case "PSYPSXX":
                viewHolder = new DistributorInfoCardViewHolder(mContext,mLayoutCardParentContainer);
                break;
            case "PSYSRQK":
                viewHolder = new PersonalIncomeInfoCardViewHolder(mContext,mLayoutCardParentContainer);
                break;
            case "ZGBFXX":
                viewHolder = new MasterVisitCardViewHolder(mContext,mLayoutCardParentContainer);
                break;
            case "ZGKQXX":
                viewHolder = new MasterAttendCardViewHolder(mContext,mLayoutCardParentContainer);
                break;
            case "ZGPSXX":
                viewHolder = new MasterDeliveryCardViewHolder(mContext,mLayoutCardParentContainer);
                break;
            case "ZGXSXX":
                viewHolder = new MasterSaleCardViewHolder(mContext,mLayoutCardParentContainer);
                break;
            default:
                viewHolder = new SimpleCardViewHolder(mContext,mLayoutCardParentContainer,menuConfig.getMenuUrl());
                ((SimpleCardViewHolder)viewHolder).setCardTitle(menuConfig.getMenuName());
                break;
        }
        mCardConfigAndViewHolderMap.put(menuConfig,viewHolder);
        return viewHolder;
    }

    /**
     * A menu URL of the form "Card;CODE" yields a new config carrying CODE as its URL and the same
     * name; for example "Card;ZGXSXX" becomes "ZGXSXX" and maps to MasterSaleCardViewHolder. An
     * entry whose URL starts with "MNZGJH" is passed through unchanged, and all other entries are
     * skipped.
     */
    @NonNull
    private List<MenuConfig> getCardConfigList() {
        List<MenuConfig> list = new ArrayList<>();
        for (MenuConfig config : MenuPermissionConfig.getAllMenusForCurrentRole()) {
            String[] menuUrlStartFlagArr= config.getMenuUrl().split(";");
            if (menuUrlStartFlagArr[0].equals("Card")) {//格式:menuUrl=Card;DQMMXX；menuName=团队当前月明细信息
                MenuConfig mMenuConfig=new MenuConfig();
                mMenuConfig.setMenuName(config.getMenuName());
                mMenuConfig.setMenuUrl(menuUrlStartFlagArr[1]);
                list.add(mMenuConfig);
            }
            if (menuUrlStartFlagArr[0].equals("MNZGJH")) {//我管理的终端Card View 格式:menuUrl=MNZGJH；menuName=我管理的终端总数
                list.add(config);
            }
        }
        return list;
    }

    /**
     * Returns the cached holder for this config or creates and caches one, so each distinct config
     * is built once.
     */
    @NonNull
    public BaseReportCardViewHolder getCardViewHolder(MenuConfig menuConfig) {
        BaseReportCardViewHolder baseReportCardViewHolder = mCardConfigAndViewHolderMap.get(menuConfig);
        if( baseReportCardViewHolder == null){
            baseReportCardViewHolder =  createCardViewHolder(menuConfig);
        }
        return baseReportCardViewHolder;
    }

    /**
     * Counts the card views currently attached, not the cached holders.
     */
    public int getCount() {
        return mLayoutCardParentContainer.getChildCount();
    }

    public View getItem(int position) {
        return mLayoutCardParentContainer.getChildAt(position);
    }

    public void refreshCardList() {
        // Clearing first matters because each card view is added again below, and adding a view
        // that still has a parent throws.
        mLayoutCardParentContainer.removeAllViews();
        //个人信息卡片
        if (CM01_LesseeCM.MainTabOfMyInfo_isNeedShowMyInfoBar()) {
            // The info card is built once and its constructor loads data, so only later refreshes
            // call refreshViewData.
            if(mMyInfoCardView == null){
               mMyInfoCardView = new PersonalMyInfoCardViewHolder(mContext,mLayoutCardParentContainer);
            }else {
                mMyInfoCardView.refreshViewData();
            }
            bindView(mMyInfoCardView.getContentView());
        }
        //动态卡片
        for (MenuConfig cardConfig : getCardConfigList()) {
            // Cached dynamic holders are re-attached as they are, without refreshViewData.
            bindView(getCardViewHolder(cardConfig).getContentView());
        }
    }
}
