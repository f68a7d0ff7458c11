/*
 * Builds the screen for applying to move a customer up a level. If the customer already has an
 * undeleted MS288_CusLevelUpRecord with AuditStatus '01', only a notice layout is added. Otherwise
 * the screen shows one row of condition buttons per level met before the current one, then a photo
 * grid, or an empty-mode layout when no row was built. Every button row, the photo adapter and the
 * manager share one CustomerLevelUpgradeManagerNeedSaveData, created lazily by getNeedSaveData.
 * onCreateViewEx must call initData before initView because the level walk reads mCustomerLevels.
 */
package net.fentalio.vsfa.v102v.customer.upgrade_level;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelAdapter;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;

public class CustomerLevelUpgradeFragment extends WorkBaseFragment<CustomerLevelUpgradeManager> {
  /**
   * Level key to display name; the key drives the condition query and the stop test, the value
   * becomes the row title, and the map's iteration order decides which levels get rows.
   */
  private Map<String, String> mCustomerLevels;
  /**
   * One adapter per built level row; whether it is empty after the walk picks between the photo
   * grid and the empty layout, and all entries are refreshed together whenever the selection
   * changes.
   */
  private final List<BaseAdapterEx3> mSelectButtonAdapterList = new ArrayList<>();
  /**
   * Created only in initView_PhotoList, so it stays null in the notice and empty modes; the photo
   * callbacks that use it are reachable only from that grid.
   */
  private PhotoPanelAdapter mPhotoPanelAdapter;

  /**
   * Creates the data object on first use and stores it in the state manager, so later calls return
   * the same instance and edits made through it are what check and save see.
   */
  @NonNull
  private CustomerLevelUpgradeManagerNeedSaveData getNeedSaveData() {
    CustomerLevelUpgradeManagerNeedSaveData ret = getStateManager().getNeedSaveData();
    if (ret == null) {
      getStateManager().setNeedSaveData(ret = new CustomerLevelUpgradeManagerNeedSaveData());
    }
    return ret;
  }

  private void initData() {
    mCustomerLevels = CustomerEntity.CustomerDao.getCustomerLevels();
  }

  private void initView() {
    LinearLayout containerLayout = (LinearLayout) getView(android.R.id.list);
    // A pending-record count above 0 means an earlier application still has AuditStatus '01' for
    // this customer, so only the notice is added and no buttons or photo grid are built.
    if (Utils.obj2int(DBHelper.getStringByArgs("select count(tid) from MS288_CusLevelUpRecord where IsDelete=0 and AuditStatus='01' and CustomerID=?1;",
      new String[] { getCustomerID() }), 0) > 0) {
      containerLayout.addView(getLayoutInflater().inflate(R.layout.activity_customer_level_upgrade_had_one, containerLayout, false));
    } else {
      initView_LevelList(containerLayout);
      // Checked after initView_LevelList has filled the list; it is empty when the current level
      // is met first or every earlier level returned no conditions.
      if (mSelectButtonAdapterList.isEmpty()) {
        containerLayout.addView(getLayoutInflater().inflate(R.layout.activity_customer_level_upgrade_empty_mode, containerLayout, false));
      } else {
        initView_PhotoList(containerLayout);
      }
    }
  }

  /**
   * Walks levels in the map's iteration order and stops at the customer's current level, so only
   * levels met before it get a row. The comparison comes before the skip of levels without
   * settings, so a current level with no settings still stops the walk.
   */
  private void initView_LevelList(LinearLayout containerLayout) {
    String currentCustomerLevelKey = TextUtils.valueOfNoNull(getCustomerLevelKey());
    for (Map.Entry<String, String> customerLevelEntry : mCustomerLevels.entrySet()) {
      if (currentCustomerLevelKey.equals(customerLevelEntry.getKey())) {
        break;
      }
      // One database query per level walked; a level with no enabled conditions gets no row.
      List<KeyValueEntity> settingList = CM21_CusLevelUpEntity.DAO.getList(customerLevelEntry.getKey());
      if (settingList.isEmpty()) {
        continue;
      }
      View itemLayout = getLayoutInflater().inflate(R.layout.activity_customer_level_upgrade_select_item, containerLayout, false);
      containerLayout.addView(itemLayout);
      ((TextView) itemLayout.findViewById(R.id.txvName)).setText(customerLevelEntry.getValue());
      InnerAdapterForSelectButton selectButtonAdapter = new InnerAdapterForSelectButton(getActivity()
        , customerLevelEntry.getKey(), settingList);
      ((GridView) itemLayout.findViewById(R.id.gridView1)).setAdapter(selectButtonAdapter);
      mSelectButtonAdapterList.add(selectButtonAdapter);
    }
  }

  private void initView_PhotoList(LinearLayout containerLayout) {
    mPhotoPanelAdapter = new PhotoPanelAdapter(getActivity(), getNeedSaveData().mTakedPhotoList);
    // The add button shows only while fewer photos than the configured maximum are taken; for
    // example, with a maximum of 5 and 5 photos taken it is hidden.
    mPhotoPanelAdapter.setIsNeedShowAddButton(getNeedSaveData().mTakedPhotoList.size() < VSfaConfig.getImageMaxTakeCount());
    // Recomputes the add-button flag on every refresh, so adding or deleting photos shows or hides
    // the button without rebuilding the adapter.
    mPhotoPanelAdapter.registerDataSetObserver(new DataSetObserver() {
      @Override
      public void onChanged() {
        super.onChanged();
        mPhotoPanelAdapter.setIsNeedShowAddButton(getNeedSaveData().mTakedPhotoList.size() < VSfaConfig.getImageMaxTakeCount());
      }

      @Override
      public void onInvalidated() {
        onChanged();
      }
    });
    View itemLayout = getLayoutInflater().inflate(R.layout.activity_customer_level_upgrade_pic_item, containerLayout, false);
    containerLayout.addView(itemLayout);
    GridView gridView = ((GridView) itemLayout.findViewById(R.id.gridView1));
    gridView.setAdapter(mPhotoPanelAdapter);
    gridView.setOnItemClickListener(new OnItemClickListenerEx<PhotoPanelEntity>() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id, PhotoPanelEntity tag) {
        // A tile whose original path is blank opens the camera; any other tile opens the
        // view/delete menu for that photo.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(tag.getOriginalPath())) {
          initView_PhotoList_onTakePhotoClick();
        } else {
          initView_PhotoList_showViewOrDeleteDialog(tag, position);
        }
      }
    });
  }

  private void initView_PhotoList_onTakePhotoClick() {
    PhotoPanelArgs args = new PhotoPanelArgs();
    args.MaxPhotoSize = VSfaConfig.getImageMaxSize();
    args.PhotoQuantity = VSfaConfig.getImageQuantity();
    // Asks only for the remaining quota; for example, a maximum of 5 with 3 taken lets the panel
    // take 2 more.
    args.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount() - getNeedSaveData().mTakedPhotoList.size();
    args.StartMode = 1;
    args.PhotoList = null;
    args.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
    args.addWaterMark("03", getCustomerName());
    args.addWaterMark("04", getCustomerNumber());
    args.addWaterMark("05", getAddress());
    args.addWaterMark("DISTANCE", getDistance());
    PhotoPanelActivity.openPhotoPanel(mFragment, args, new AvoidOnActivityResultListener() {
      @Override
      public void onActivityResult(int resultCode, Intent dataFromResult) {
        // Photos are appended after the existing ones only on RESULT_OK with a non-empty list, so
        // a cancelled or empty result leaves the shared list unchanged.
        if (resultCode == Activity.RESULT_OK && dataFromResult != null) {
          PhotoPanelArgs result = PhotoPanelActivity.getPhotoPanelArgs(dataFromResult);
          if (result.PhotoList != null && !result.PhotoList.isEmpty()) {
            getNeedSaveData().mTakedPhotoList.addAll(result.PhotoList);
            mPhotoPanelAdapter.refresh();
          }
        }
      }
    });
  }

  private void initView_PhotoList_showViewOrDeleteDialog(final PhotoPanelEntity tag, final int position) {
    // The dialog and the image viewer both need an attached activity, so the menu is not shown
    // without one.
    if (getActivity() == null) {
      return;
    }
    new AlertDialog.Builder(getActivity())
      .setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, Arrays.asList("查看大图", "删除"))
        , new OnNoRepeatDialogClickListener() {
          @Override
          public void onClickEx(DialogInterface dialog, int which) {
            // Item 0 opens the viewer over the whole shared list at the tapped position. Item 1
            // removes the photo with List.remove(Object), then refreshes, and the observer
            // re-evaluates the add button.
            switch (which) {
              case 0:
                ShowBigPicActivity.showImage(getActivity(), getNeedSaveData().mTakedPhotoList, position, new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>() {
                  @Override
                  public String getImagePath(PhotoPanelEntity tag) {
                    return tag.getOriginalPath();
                  }
                });
                break;
              case 1:
                getNeedSaveData().mTakedPhotoList.remove(tag);
                mPhotoPanelAdapter.refresh();
                break;
            }
          }
        })
      .show();
  }

  /**
   * Compares only condition keys against the single stored key. When nothing is selected the
   * stored key is null, and String.equals(null) is false, so no button shows as checked.
   */
  private boolean isSelected(String selectButtonKey) {
    return TextUtils.valueOfNoNull(selectButtonKey).equals(getNeedSaveData().mSelectedButtonKey);
  }

  @Override
  public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.activity_customer_level_upgrade, container, false);
    initData();
    initView();
    return rootView;
  }

  @Override
  public void onSave() {
    // Hands the same lazily created object back to the state manager, so check and save read what
    // the user entered even if the fragment never touched it before.
    getStateManager().setNeedSaveData(getNeedSaveData());
  }

  /**
   * Every row is refreshed because selecting a button in one level row must uncheck the previously
   * selected button in another row.
   */
  private void refreshAllSelectButtonAdapter() {
    for (BaseAdapterEx3 adapter : mSelectButtonAdapterList) {
      adapter.refresh();
    }
  }

  /**
   * The level, key and value are always written together, so they describe one button; passing
   * three nulls clears the selection.
   */
  private void setSelected(@Nullable String customerLevelKey, @Nullable String selectButtonKey, @Nullable String selectButtonValue) {
    getNeedSaveData().mSelectedCustomerLevelKey = customerLevelKey;
    getNeedSaveData().mSelectedButtonKey = selectButtonKey;
    getNeedSaveData().mSelectedButtonValue = selectButtonValue;
    refreshAllSelectButtonAdapter();
  }

  /**
   * Adapter for one level's row of condition buttons. It keeps that row's level key so a click
   * records which level the chosen condition belongs to.
   */
  private class InnerAdapterForSelectButton extends BaseAdapterEx3<KeyValueEntity> {
    private final String mCustomerLevelKey;

    public InnerAdapterForSelectButton(Context context, @NonNull String customerLevelKey, @Nullable List<KeyValueEntity> data) {
      super(context, R.layout.activity_customer_level_upgrade_select_btn, data);
      mCustomerLevelKey = customerLevelKey;
    }

    @Override
    public void convertView(@NonNull ViewHolder viewHolder, @NonNull final KeyValueEntity item) {
      viewHolder.getCheckedTextView(android.R.id.text1).setText(item.getValue());
      // The checked state is recomputed from the shared data on every bind, which is why
      // refreshing all adapters is enough to move the check mark.
      viewHolder.getCheckedTextView(android.R.id.text1).setChecked(isSelected(item.getKey()));
      viewHolder.getCheckedTextView(android.R.id.text1).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Clicking the checked button clears the selection; clicking any other button replaces
          // it, so at most one condition is selected across all rows.
          if (isSelected(item.getKey())) {
            setSelected(null, null, null);
          } else {
            setSelected(mCustomerLevelKey, item.getKey(), item.getValue());
          }
        }
      });
    }
  }
}
