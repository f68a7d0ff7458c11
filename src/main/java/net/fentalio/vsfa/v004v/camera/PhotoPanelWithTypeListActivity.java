/*
 * Runs the camera screen for several photo types at once: a caller passes a
 * PhotoPanelArgsWithTypeList, and the built-in camera is started with per-type counts, names and
 * the selected index. When the camera returns, a background task walks index-to-paths and
 * index-to-times maps, makes each type the selected one in turn and hands the paths and times of
 * each consistent type to the inherited save routine. Afterwards the edited args list is put back
 * on the launching intent and returned as the result. The args are read once from the intent and
 * cached in mPhotoPanelArgs, which getArgs and the task share.
 */
package net.fentalio.vsfa.v004v.camera;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;

public class PhotoPanelWithTypeListActivity extends PhotoPanelActivity {
    public static final String EXTRA_KEY_ARGS_WITH_TYPE_LIST = "EXTRA_KEY_ARGS_WITH_TYPE_LIST";

    @NonNull
    public static PhotoPanelArgsWithTypeList getPhotoPanelArgsWithTypeList(Intent intent) {
        return intent.getParcelableExtra(EXTRA_KEY_ARGS_WITH_TYPE_LIST);
    }

    public static void openPhotoPanel(Fragment fragment, int requestCode, @NonNull PhotoPanelArgsWithTypeList photoPanelArgs){
        Intent intent = new Intent();
        intent.setClass(fragment.getContext(), PhotoPanelWithTypeListActivity.class);
        // Calling getSelectedType here forces the selected type's start mode to take-photo-only
        // before it is written under its own key, alongside the whole list.
        intent.putExtra("通过Intent传送参数的KEY", photoPanelArgs.getSelectedType());
        intent.putExtra(EXTRA_KEY_ARGS_WITH_TYPE_LIST, photoPanelArgs);
        fragment.startActivityForResult(intent, requestCode);
    }

    //region 基类方法实现
    protected PhotoPanelArgsWithTypeList getPhotoPanelArgsWithTypeList(){
        // Read from the intent once; later calls, including those from the background save, share
        // this instance, so edits made while saving are what gets returned.
        if(mPhotoPanelArgs == null){
            mPhotoPanelArgs = getPhotoPanelArgsWithTypeList(getIntent());
        }
        return mPhotoPanelArgs;
    }
    protected PhotoPanelArgsWithTypeList mPhotoPanelArgs;
    @Override
    protected PhotoPanelArgs getArgs() {
        // Throws instead of returning null, so callers of getArgs can use the result directly.
        if(getPhotoPanelArgsWithTypeList().getSelectedType() == null){
            throw new RuntimeException("理论上用户至少从一个拍照指标项才能触发此代码,所以不会为Null.");
        }
        return getPhotoPanelArgsWithTypeList().getSelectedType();
    }

    @NonNull
    private List<Integer> getHadTakePhotoCountList() {
        List<Integer> hadTakePhotoCountList = new ArrayList<>();
        for (PhotoPanelArgs photoPanelArgs : getPhotoPanelArgsWithTypeList().getTypeItemList()) {
            // One count per type in list order, 0 when a type has no photo list, so positions line
            // up with the name list and the selected index.
            hadTakePhotoCountList.add(photoPanelArgs.PhotoList == null ? 0 : photoPanelArgs.PhotoList.size());
        }
        return hadTakePhotoCountList;
    }

    private int getSelectedTypeIndex() {
        for (int i = 0; i < getPhotoPanelArgsWithTypeList().getTypeItemList().size(); i++) {
            // IDs match case-insensitively; when none matches, index 0 is used.
            if (getPhotoPanelArgsWithTypeList().getTypeItemList().get(i).ID.equalsIgnoreCase(getArgs().ID)) {
                return i;
            }
        }
        return 0;
    }

    @NonNull
    private List<String> getTypeItemNameList() {
        List<String> typeItemNameList = new ArrayList<>();
        for (PhotoPanelArgs photoPanelArgs : getPhotoPanelArgsWithTypeList().getTypeItemList()) {
            typeItemNameList.add(photoPanelArgs.Name);
        }
        return typeItemNameList;
    }

    @Override
    protected void takePhoto(final int requestCode) {
        // Without the built-in camera the screen cancels and closes before storage or permissions
        // are checked.
        if(!isUseOpenCamera()){
            ToastEx.show(TextUtils.getString(R.string.p1244));
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        if (!Utils.checkIsHasSdcard()) {
            ToastEx.makeTextAndShowLong(net.fentalio.framework.R.string.info_sdcard_unmouonted);
            LogEx.w(getClass().getSimpleName(), "takePhoto", "No SDcard","Environment.getExternalStorageState()=", Environment.getExternalStorageState());
            setResult(RESULT_CANCELED);
            finish();
        } else {
            // Capture starts only from the callback run after camera permission is granted.
            PermissionUtils.showResonTipsThenRequestPermissions(getContext(),
                    this::takePhotoNow//当权限申请通过后，的回调函数
                    , "android.permission.CAMERA");
        }
    }

    @Override
    protected void takePhotoNow() {
        // The file goes in the selected type's SD-card directory under a random name, and its
        // absolute path is stored in the base field before the camera opens.
        File destFile = new File(getArgs().PhotoSdCardDir, RandomUtils.getRandomId("ASIONYETANG") + ".jpg");
        super.mLastTempImagePath = destFile.getAbsolutePath();
        BuiltInCameraStartHelper.takePhotoWithTypeList(this, destFile, 779,
                getArgs().MaxPhotoTakeCount, getHadTakePhotoCountList(), getArgs().DefaultStartFrontCamera,
                getSelectedTypeIndex(), getTypeItemNameList());
    }

     /**
      * Holds the activity weakly so a pending save does not keep a closed screen alive; the result
      * is null for nothing to save, false for inconsistent input or an exception, true otherwise.
      */
     static class OnSaveAsyncTask extends AsyncTask<Intent, Void, Boolean> {
        private WeakReference<PhotoPanelWithTypeListActivity> mActivity;
        private int savedPhotoCount = 0;
         public OnSaveAsyncTask(PhotoPanelWithTypeListActivity activity) {
             mActivity = new WeakReference<>(activity);
         }

         @Override
         protected Boolean doInBackground(Intent... params) {
             PhotoPanelWithTypeListActivity activity = mActivity.get();
             // A collected activity gives null, which onPostExecute treats as nothing to report.
             if(activity == null)return null;
             try {
                 Intent data = params[0];
                 if (null == data) {
                     return null;
                 }
                 //一： 获取照片对应指标索引List
                 SparseArray<ArrayList<String>> indexAndPhotoList = BuiltInCameraStartHelper.getIndexAndTakedPhotoFilePathListMap(data);
                 if(indexAndPhotoList == null || indexAndPhotoList.size() == 0){
                     return null;
                 }
                 //二： 获取照片对应指标的照片时间List
                 SparseArray<ArrayList<String>> indexAndPhotoDateTimeInMillisecondsList = BuiltInCameraStartHelper.getIndexAndTakedPhotoDateTimeListMap(data);
                 if(indexAndPhotoDateTimeInMillisecondsList == null || indexAndPhotoDateTimeInMillisecondsList.size() == 0){
                     LogEx.e(getClass().getSimpleName(), "理论上indexAndPhotoList有值时 indexAndPhotoDateTimeInMillisecondsList 必须也得有值",
                             "indexAndPhotoList.Size=", indexAndPhotoList.size(),
                            "indexAndPhotoDateTimeInMillisecondsList.Size=", (indexAndPhotoDateTimeInMillisecondsList == null ? null : indexAndPhotoDateTimeInMillisecondsList.size()));
                     return false;
                 }
                 // Map keys are type indexes, so both maps need the same number of entries before
                 // they can be paired.
                 if(indexAndPhotoList.size() != indexAndPhotoDateTimeInMillisecondsList.size()){
                     LogEx.e(getClass().getSimpleName(), "理论上应该数量保持一致,这样索引才能正常定位!", "indexAndPhotoList.size() != indexAndPhotoDateTimeInMillisecondsList.size()",
                             "indexAndPhotoList.Size=", indexAndPhotoList.size(),
                            "indexAndPhotoDateTimeInMillisecondsList.Size=", indexAndPhotoDateTimeInMillisecondsList.size());
                     return false;
                 }
                 PhotoPanelArgsWithTypeList photoPanelArgsWithTypeList = activity.getPhotoPanelArgsWithTypeList();
                 int size = photoPanelArgsWithTypeList.getTypeItemList().size();
                 // Type position j is the key into both maps; a type with no photos is skipped,
                 // and a type whose path and time lists differ in length is logged and skipped
                 // without failing the batch.
                 for (int j = 0; j < size; j++) {
                     PhotoPanelArgs iPhotoPanelArgs = photoPanelArgsWithTypeList.getTypeItemList().get(j);
                     // Each type becomes the selected one before its photos are saved, so getArgs
                     // reports that type during the save; the last type in the list stays selected
                     // afterwards.
                     activity.getPhotoPanelArgsWithTypeList().setSelectedType(iPhotoPanelArgs);

                     //一： 获取照片
                     ArrayList<String> photoList = indexAndPhotoList.get(j);
                     if(photoList == null || photoList.isEmpty())continue;

                     //二： 获取照片时间
                     ArrayList<String> photoDateTimeInMillisecondsList = indexAndPhotoDateTimeInMillisecondsList.get(j);
                     if(photoDateTimeInMillisecondsList == null || photoDateTimeInMillisecondsList.isEmpty() || photoList.size() != photoDateTimeInMillisecondsList.size()){
                         LogEx.w(getClass().getSimpleName(), "理论上应该数量保持一致,这样索引才能正常定位!", "photoList.size() != photoDateTimeInMillisecondsList.size()",
                                 "j=", j,
                                 "photoList.Size=", photoList.size(),
                                 "photoDateTimeInMillisecondsList.Size=", (photoDateTimeInMillisecondsList == null ? null : photoDateTimeInMillisecondsList.size()));
                         continue;
                     }

                     for (int i = 0; i < photoList.size(); i++) {
                         // Counts every save call, which decides whether the success toast
                         // appears; types with 2 and 1 photos give 3.
                         savedPhotoCount++;
                         activity.onActivityResult_SaveIt(photoList.get(i), photoDateTimeInMillisecondsList.get(i));
                     }

                 }
                 return true;
             } catch (Throwable ex) {
                 // Any exception ends the whole batch with false, while photos saved before it
                 // stay counted.
                 LogEx.e(getClass().getSimpleName(), "出现未知异常", ex);
                 return false;
             }
         }

         @Override
         protected void onPostExecute(Boolean result) {
             // null shows no toast, false shows the failure text, and true shows success only when
             // at least one photo was saved.
             if(result != null) {
                 if (result == false) {
                     ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.h1014));
                 } else if (savedPhotoCount != 0) {
                     ToastEx.makeTextAndShowShort(R.string.info_TakePictureSuccess);
                 }
             }

             PhotoPanelWithTypeListActivity activity = mActivity.get();
             if(activity != null){
                 // The result reuses the launching intent with the list extra replaced by the
                 // instance edited while saving, and the screen closes with RESULT_OK even after a
                 // failed save.
                 Intent resultIntent = activity.getIntent();
                 resultIntent.putExtra(PhotoPanelWithTypeListActivity.EXTRA_KEY_ARGS_WITH_TYPE_LIST, activity.getPhotoPanelArgsWithTypeList());
                 activity.setResult(RESULT_OK, resultIntent);
                 activity.finish();
             }
         }
     }

    @Override
    protected boolean isUseOpenCamera() {
        return BuiltInCameraStartHelper.isCanUseOpenCamera();
    }

    @Override
    protected void onActivityResultNow(int requestCode, int resultCode, Intent data) {
        // A non-OK result or missing data cancels and closes without saving.
        if (resultCode == RESULT_OK && data != null) {
            new OnSaveAsyncTask(this).execute(data);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
    //endregion
}
