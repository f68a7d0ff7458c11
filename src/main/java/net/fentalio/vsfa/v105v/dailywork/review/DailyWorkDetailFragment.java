/*
 * Renders one tab page of the daily work detail. It reads DailyWorkID and RS32_TID from its
 * arguments and asks the DAO whether the tab has first-level and second-level objects. From that
 * it picks one of three list modes and builds the matching expandable list adapter. initData must
 * run before initView, because initView switches on the mode that initData sets.
 */
package net.fentalio.vsfa.v105v.dailywork.review;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment;

/**
 * @function: 日常工作详细分组列表
 */

public class DailyWorkDetailFragment extends VSfaBaseFragment {

    private ExpandableListView mListView;
    private ExpandableListAdapter adapter;
    private String mDailyWorkID;
    private String tabId;
    /**
     * Decided once in initData. Mode0 is a flat item list, Mode1 has one grouping level and Mode2
     * has two.
     */
    private ListMode mListMode;

    public enum ListMode{
        Mode0,Mode1,Mode2;
    }

    private void initAdapter0(){
        List<DailyWorkEntity> obj1List =new DailyWorkEntity.DailyWorkEntityDao(getActivity()).getTabDetailList(mDailyWorkID, tabId);
        // Uses only the first tab-detail row. Its MS60_TID is the collect id for
        // getDailyWorkInfoList, and the resulting items are shown with the group indicator hidden.
        DailyWorkEntity entity =obj1List.get(0);
        List<DailyWorkDetailEntity> list =new  DailyWorkDetailEntity.DailyWorkDetailEntityDao(getActivity()).getDailyWorkInfoList(entity.getMS60_TID());
        adapter = new DailyWorkExpandableListAdapter0(list, getActivity());
        mListView.setAdapter(adapter);
        mListView.setGroupIndicator(null);
    }

    private void initAdapter1(){
        List<DailyWorkEntity> obj1List =new DailyWorkEntity.DailyWorkEntityDao(getActivity()).getTabDetailList(mDailyWorkID, tabId);
        List<List<DailyWorkDetailEntity>> list =new  ArrayList<List<DailyWorkDetailEntity>>();
        // Runs one item query per tab-detail row, so child list i belongs to group obj1List.get(i)
        // in the adapter.
        for (int i = 0; i <obj1List.size() ; i++) {
            list.add(new  DailyWorkDetailEntity.DailyWorkDetailEntityDao(getActivity()).getDailyWorkInfoList(obj1List.get(i).getMS60_TID()));
        }
        adapter = new DailyWorkExpandableListAdapter1(obj1List, list, getActivity());
        mListView.setAdapter(adapter);
    }

    private void initAdapter2(){
        List<DailyWorkEntity> obj1NameList = new DailyWorkEntity.DailyWorkEntityDao(getActivity()).getObj1NameList(mDailyWorkID, tabId);
        // Builds second-level rows for each first-level row, keyed by that row's Obj1ID and
        // RS32_TID within this DailyWorkID.
        ArrayList<List<DailyWorkEntity>> obj2NameList = new DailyWorkEntity.DailyWorkEntityDao(getActivity()).getObj2NameList(obj1NameList, mDailyWorkID);
        adapter = new DailyWorkExpandableListAdapter2(obj1NameList, obj2NameList, getActivity());
        mListView.setAdapter(adapter);
    }

    private void initData(){
        mDailyWorkID=getArguments().getString("DailyWorkID");
        tabId=getArguments().getString("RS32_TID");
        boolean haveObj1 =new DailyWorkEntity.DailyWorkEntityDao(getActivity()).getHaveObj1(mDailyWorkID, tabId);
        boolean haveObj2 =new DailyWorkEntity.DailyWorkEntityDao(getActivity()).getHaveObj2(mDailyWorkID, tabId);
        // If both levels exist the mode is Mode2, if exactly one exists it is Mode1, and if
        // neither exists it is Mode0. Every branch assigns mListMode, so initView always finds a
        // mode.
        if (haveObj1&&haveObj2){//有第一级 有第二级
            mListMode=ListMode.Mode2;
        }else if (haveObj1||haveObj2){//有一级 没有第二级
            mListMode=ListMode.Mode1;
        }else {//没有一级
            mListMode=ListMode.Mode0;
        }
    }

    private void initView(View view){
        mListView = (ExpandableListView) view.findViewById(R.id.listView);
        switch (mListMode){
            case Mode0:
                initAdapter0();
                break;
            case Mode1:
                initAdapter1();
                break;
            case Mode2:
                initAdapter2();
                break;
        }
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initData();

        // Inflated with no parent, so root layout params from the XML are not applied against a
        // container.
        View v = inflater.inflate(R.layout.review_dailywork_detail_fragment, null);
        initView(v);
        return v;
    }
}
