/*
 * Starts a camera app that saves a photo to a given file and reports back to the calling activity
 * under a request code. The entry point first reuses a camera stored in CameraState. If none is
 * stored, or the stored one can no longer be found, it queries the apps that handle image capture
 * and keeps only system apps. It then starts the single match or asks the user to pick one.
 * Picking with the "总是" button stores the choice for next time, and errors during the lookup end
 * in a toast.
 */
package net.fentalio.framework.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.AdapterView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseState;
import net.fentalio.framework.R;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;

public class CameraUtils
{
	public static boolean DEBUG;
	
	/**
	 * Shows a single-choice list of cameras. Both buttons act on the checked row, so they stay
	 * disabled until a row is checked.
	 */
	private static void showSelectCameraDialog(final Activity activity, final List<CameraEntity> cameriList, final File photoFileForSave, final int requestCode)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("请选择系统相机");
		builder.setSingleChoiceItems(new MyCamerAdapter(activity, cameriList), -1, new OnNoRepeatDialogClickListener()
				{
					@Override
					protected void onClickEx(DialogInterface dialog, int which)
					{
						((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
						((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
					}
				}
				);
		builder.setPositiveButton("总是", new OnNoRepeatDialogClickListener()
		{
			@Override
			protected void onClickEx(DialogInterface dialog, int which)
			{
				// "总是" saves the package and activity names in CameraState before starting, so
				// later calls skip this dialog.
				int selectedItem = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
				CameraEntity selectedCameria = cameriList.get(selectedItem);
				
				CameraState state = new CameraState();
				state.setSelectedPackageName(selectedCameria.packageName);
				state.setSelectedActivityName(selectedCameria.activityName);
				start(activity, photoFileForSave, requestCode, selectedCameria.packageName, selectedCameria.activityName);
			}
		});
		builder.setNegativeButton("仅此一次", new OnNoRepeatDialogClickListener()
		{
			@Override
			protected void onClickEx(DialogInterface dialog, int which)
			{
				// "仅此一次" starts the chosen camera without saving it.
				int selectedItem = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
				CameraEntity selectedCameria = cameriList.get(selectedItem);
				
				start(activity, photoFileForSave, requestCode, selectedCameria.packageName, selectedCameria.activityName);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		// Runs after show(), once the buttons exist. With no preselected row (the -1 above), both
		// buttons start disabled.
		if(dialog.getListView().getCheckedItemPosition() == AdapterView.INVALID_POSITION)
		{
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
		}
	}
	
	/**
	 * Each adapter row shows a camera's label with its icon drawn to the left.
	 */
	private static class MyCamerAdapter extends BaseAdapterEx3<CameraEntity>
	{
		public MyCamerAdapter(Context context, List<CameraEntity> data)
		{
			super(context, R.layout.camera_listview_item, data);
		}
		
		@Override
		public void convertView(ViewHolder holder, CameraEntity pCameraEntity)
		{
			holder.getCheckedTextView(R.id.ctv_camera).setText(pCameraEntity.appName);
			Drawable d = pCameraEntity.appIcon;
			d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());// 在drawable上设置四个据点
			holder.getCheckedTextView(R.id.ctv_camera).setCompoundDrawables(d, null, null, null);// 画在左边
		}
	}

	/**
	 * Builds an explicit capture Intent for the given component, with EXTRA_OUTPUT set to a Uri
	 * for the file. It grants access to that Uri before launch and then starts the app for a
	 * result. An unknown component throws ActivityNotFoundException to the caller.
	 */
	private static void start(final Activity activity, final File photoFileForCompress, final int requestCode, String packageName, String activityName)
	{
		Uri uriOfFileLocationForSave = UriUtils.fromFile(activity, photoFileForCompress);
		Intent takePictureAct = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takePictureAct.setComponent(new ComponentName(packageName, activityName));
		takePictureAct.putExtra(MediaStore.EXTRA_OUTPUT, uriOfFileLocationForSave);
		
		UriUtils.grantPermission(activity, takePictureAct, uriOfFileLocationForSave);
		
		activity.startActivityForResult(takePictureAct, requestCode);
	}
	
	private static void startSystemDefaultImageCaptureApp(final Activity activity, final File photoFileForCompress, final int requestCode)
	{
		try
		{
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			List<CameraEntity> cameraList = new ArrayList<CameraEntity>();
			PackageManager packageManager = activity.getPackageManager();
			// MATCH_DEFAULT_ONLY limits the list to activities that accept implicit launches.
			List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
			if(resolveInfoList == null || resolveInfoList.isEmpty())
			{
				ToastEx.showLong(R.string.info_CanNotFoundCamera);
				return;
			}
			ActivityInfo activityInfo;
			CameraEntity camera;
			for(ResolveInfo info : resolveInfoList)
			{
				// Only apps flagged FLAG_SYSTEM are offered, so the list can end up empty even
				// when the query found apps.
				if((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) continue;
				activityInfo = info.activityInfo;
				camera = new CameraEntity();
				camera.appName = info.activityInfo.loadLabel(packageManager).toString();
				camera.packageName = activityInfo.packageName;
				camera.activityName = activityInfo.name;
				camera.appIcon = info.loadIcon(packageManager);
				cameraList.add(camera);
			}
			
			int cameraCount = cameraList.size();
			// No system camera shows a toast, exactly one starts directly, and more than one opens
			// the chooser.
			if(cameraCount == 0)
			{
				ToastEx.showLong(R.string.info_CanNotFoundCamera);
			} 
			else if(cameraCount == 1)
			{
				start(activity, photoFileForCompress, requestCode, cameraList.get(0).packageName, cameraList.get(0).activityName);
			}
			else
			{
				showSelectCameraDialog(activity, cameraList, photoFileForCompress, requestCode);
			}
		}
        catch (SecurityException ex)
		{
            ToastEx.showLong(R.string.info_NoCameraPermission);
        }
        catch (ActivityNotFoundException ex)
        {
            ToastEx.showLong(R.string.info_CanNotFoundCamera);
        }
        catch (Exception ex)
        {
			ToastEx.showLong(TextUtils.getString(R.string.info_UnknownCameraError)+ ex.getMessage());
		}
	}
	
	public static void startSystemDefaultImageCaptureAppForResult(final Activity activity, final File photoFileForCompress, final int requestCode)
	{
        // Stops with a toast and a warning log before any camera lookup when
        // Utils.checkIsHasSdcard reports no card.
        if(!Utils.checkIsHasSdcard()){
            ToastEx.makeTextAndShowLong(R.string.info_sdcard_unmouonted);
            LogEx.w("CameraUtils", "startSystemDefaultImageCaptureAppForResult", "No SDcard", "Environment.getExternalStorageState()=", Environment.getExternalStorageState());
            return;
        }
        // A stored activity name means a camera was picked earlier with "总是".
        CameraState state = new CameraState();
        if(state.getSelectedActivityName() == null)
        {
            startSystemDefaultImageCaptureApp(activity, photoFileForCompress, requestCode);
        } 
        else
        {
            try
            {
                start(activity, photoFileForCompress, requestCode, state.getSelectedPackageName(), state.getSelectedActivityName());
            }
            catch (ActivityNotFoundException ex)
            {
                state.setSelectedPackageName(null);
                state.setSelectedActivityName(null);
                startSystemDefaultImageCaptureApp(activity, photoFileForCompress, requestCode);
            }
        } 
	}
	
	/**
	 * Holds the label, icon and component names of one capture activity, filled from its
	 * ResolveInfo.
	 */
	private static class CameraEntity
	{
		String appName;
		Drawable appIcon;
		String packageName;
		String activityName;
	}
	
	/**
	 * Holds the stored camera choice, kept through BaseState under the "CameraState" directory;
	 * clearAll hands that directory to BaseState.clearStateDir.
	 */
	public static class CameraState extends BaseState
	{
		private static String dirName = "CameraState";
		
		public CameraState()
		{
			super(dirName, "CameraConfig");
		}
		
		public static void clearAll(Context context)
		{
			BaseState.clearStateDir(context, dirName);
		}
		
		public String getSelectedActivityName()
		{
			return mPreferences.getString("activityName", null);
		}
		
		public void setSelectedActivityName(String activityName)
		{
			// Each setter commits at once, so the choice is stored before the camera starts.
			mEditor.putString("activityName", activityName).commit();
		}
		
		public String getSelectedPackageName()
		{
			return mPreferences.getString("packageName", null);
		}
		
		public void setSelectedPackageName(String packageName)
		{
			mEditor.putString("packageName", packageName).commit();
		}
		
	}
}
