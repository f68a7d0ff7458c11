/*
 * Runs a three-stage image flow for an activity: a dialog lets the user view an existing picture,
 * take one through PhotoPanelActivity, or pick one with a content chooser, and a taken or picked
 * image is then sent to the system crop action. The crop result hands the final file to a caller
 * callback. Each stage starts with startActivityForResult under one of three private request
 * codes, so the host must forward its onActivityResult here. The output path is carried between
 * stages on the host activity's own Intent under the extra "PickOrTakePhotoHelper.FinalFile",
 * which is written before cropping and read back when the crop returns.
 */
package net.fentalio.vsfa.v004v.camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.R;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.UriUtils;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class PickOrTakePhotoHelper
{
    private static final String TAG = "PickOrTakePhotoHelper";
    /**
     * All three codes arrive in the host activity's onActivityResult, so the host must not use 101
     * to 103 for its own requests.
     */
    private static final int REQUEST_CODE_CUT_IMAGE = 101;
    private static final int REQUEST_CODE_PICK_FROM_GALLERY = 102;
    private static final int REQUEST_CODE_TAKE_PHOTO = 103;

    /**
     * Starts an external crop of srcPath that writes a square JPEG to destSDImageFile. Any failure
     * ends in a toast and is not reported to the caller, so the flow just stops there.
     */
    public static void gotoCropImage(Activity activity,String srcPath,File destSDImageFile)
    {
        try
        {
            Uri source = UriUtils.fromFile(activity, srcPath);

            Intent intent = new Intent("com.android.camera.action.CROP", null);
            intent.setDataAndType(source, "image/*");
            intent.putExtra("crop", "true");
            // A 1:1 aspect ratio with a 640 by 640 output asks the crop app for a square image of
            // fixed size.
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 640);
            intent.putExtra("outputY", 640);
            intent.putExtra("noFaceDetection", true);

            Uri destination = UriUtils.fromFile(activity, destSDImageFile);
            intent.putExtra("scale", true);
            intent.putExtra("scaleUpIfNeeded", true);
            // With return-data false and an output URI, the crop app writes to the destination
            // file instead of putting a bitmap in the result Intent, which is why the crop result
            // is later read from the stored path.
            intent.putExtra("return-data", false);
            intent.putExtra("output", destination);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

            // Both URIs are granted so the external crop app can read the source and write the
            // destination.
            UriUtils.grantPermission(activity, intent, source);
            UriUtils.grantPermission(activity, intent, destination);

            activity.startActivityForResult(intent, REQUEST_CODE_CUT_IMAGE);
        }
        catch (SecurityException ex1)
        {
            ToastEx.showLong(R.string.info_NoCameraPermission);
        }
        catch (ActivityNotFoundException ex)
        {
            ToastEx.makeTextAndShowLong(net.fentalio.vsfa.R.string.info_CanNotFoundCropPicApp);
        }
        catch (Exception ex2)
        {
            // Any other failure is logged and its message is shown; nothing is rethrown.
            LogEx.e("裁剪照片出现未知异常",ex2);
            ToastEx.makeTextAndShowLong("裁剪照片出现未知异常:"+ex2.getMessage());
        }
    }

    /**
     * Any result that is not RESULT_OK is dropped, so cancelling at any stage ends the flow and
     * onGetImageFile is not called. Request codes outside the switch are ignored, so the host can
     * pass every result through.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data,Runnable1<File> onGetImageFile)
    {
        if (resultCode != Activity.RESULT_OK) // 只处理成功返回的消息
            return;

        switch (requestCode)
        {
            case REQUEST_CODE_PICK_FROM_GALLERY:
                // A fresh target file is created, the picked content is copied into it, and it is
                // then cropped in place, with the same file as both source and destination.
                File destSDImageFile = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath());
                // This must be stored before the crop starts, because the crop result Intent does
                // not carry the path.
                activity.getIntent().putExtra("PickOrTakePhotoHelper.FinalFile", destSDImageFile.getAbsolutePath());//为了把输出文件传给onActivityResult

                UriUtils.copyProviderFile2NewPath(activity, data.getData(), destSDImageFile);
                gotoCropImage(activity, destSDImageFile.getAbsolutePath(), destSDImageFile);
                break;
            case REQUEST_CODE_TAKE_PHOTO:
                // Only the first photo is cropped; a null or empty PhotoList ends the flow without
                // a message.
                PhotoPanelArgs args = PhotoPanelActivity.getPhotoPanelArgs(data);
                if (null != args.PhotoList && !args.PhotoList.isEmpty())
                {
                    destSDImageFile = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath());
                    activity.getIntent().putExtra("PickOrTakePhotoHelper.FinalFile", destSDImageFile.getAbsolutePath());//为了把输出文件传给onActivityResult
                    gotoCropImage(activity, args.PhotoList.get(0).getOriginalPath(),destSDImageFile);
                }
                break;
            case REQUEST_CODE_CUT_IMAGE:
            {
                // The callback is only needed at the crop stage, so earlier stages may pass null.
                if(null == onGetImageFile)
                    throw new IllegalArgumentException("onGetImageFile == null");

                String destSDImageFilePath = activity.getIntent().getStringExtra("PickOrTakePhotoHelper.FinalFile");
                // If the stored path is missing, the cropped data URI is copied into a new file
                // instead.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(destSDImageFilePath))
                {
                    LogEx.w(TAG,activity.getClass().getSimpleName(),"get Path From Activity.Intent failed");
                    destSDImageFile = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath());//为了容错，照样进行getImageFile推算
                    UriUtils.copyProviderFile2NewPath(activity,data.getData(),destSDImageFile);
                }
                else
                {
                    destSDImageFile = new File(destSDImageFilePath);
                }

                // If no file exists, the user is shown a toast and the callback is not run.
                if(!destSDImageFile.exists())
                {
                    ToastEx.show(TextUtils.getString(net.fentalio.vsfa.R.string.p1284));
                    LogEx.w(TAG,activity.getClass().getSimpleName(),"找不到指定文件file=",destSDImageFile);
                    break;
                }
                onGetImageFile.run(destSDImageFile);
                break;
            }
        }
    }

    /**
     * ACTION_GET_CONTENT returns a content URI in data.getData(), which onActivityResult copies
     * into a local file before cropping.
     */
    public static void pickPhoto(Activity activity)
    {
        try
        {
            Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
            pickIntent.setType("image/*");
            activity.startActivityForResult(pickIntent, REQUEST_CODE_PICK_FROM_GALLERY);
        }
        catch (ActivityNotFoundException ex)
        {
            ToastEx.showLong(net.fentalio.vsfa.R.string.info_CanNotFoundGallery);
        }
    }

    /**
     * With no existing picture, the dialog offers only the take and pick options.
     */
    public static void showPickOrTakePhotoOptions(final Activity mActivity)
    {
        showPickOrTakePhotoOptions(mActivity, null);
    }

    public static void showPickOrTakePhotoOptions(final Activity mActivity, String imageFilePath)
    {
        List<KeyValueEntity> options = new ArrayList<KeyValueEntity>();
        File picFile = null;
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(imageFilePath))
        {
            // Backslashes become forward slashes before the path is used as a File.
            imageFilePath = imageFilePath.replace("\\","/");
            picFile = new File(TextUtils.valueOfNoNull(imageFilePath));
            // A path that is not an existing file as given is resolved again through
            // VSfaConfig.getImageSDFile.
            if (!picFile.exists() || picFile.isDirectory())
            {
                picFile = VSfaConfig.getImageSDFile(imageFilePath);
            }
            // The view option is added first, and only when the resolved path is an existing
            // regular file.
            if (picFile.exists() && !picFile.isDirectory())
            {
                options.add(new KeyValueEntity("VIEW", TextUtils.getString(net.fentalio.vsfa.R.string.label_MyReview)));
            }
        }
        options.add(new KeyValueEntity("TAKE", TextUtils.getString(net.fentalio.vsfa.R.string.label_TakePhoto)));
        options.add(new KeyValueEntity("PICK", TextUtils.getString(net.fentalio.vsfa.R.string.h1413)));
        final File finalPicFile = picFile;
        MessageUtils.showSingleChoiceListDialog(mActivity, TextUtils.getString(net.fentalio.vsfa.R.string.info_choose),
                options, null, new MessageUtils.OnItemEqualsListener<KeyValueEntity>()
                {
                    @Override
                    public boolean equals(@NonNull KeyValueEntity item1, @NonNull KeyValueEntity item2)
                    {
                        // Items match by key alone, so two entries with equal keys count as the
                        // same choice.
                        String key1 = item1.getKey(), key2 = item2.getKey();
                        return key1.equals(key2);
                    }
                }, new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>()
                {
                    @Override
                    public void OnSingleItemsSelected(@Nullable KeyValueEntity item)
                    {
                        // A null selection does nothing.
                        if(null == item) return;
                        switch (TextUtils.valueOfNoNull(item.getKey()))
                        {
                            case "VIEW":
                                ShowBigPicActivity.showImage(mActivity, finalPicFile == null ? null : finalPicFile.getAbsolutePath());
                                break;
                            case "TAKE":
                                takePhoto(mActivity);
                                break;
                            case "PICK":
                                pickPhoto(mActivity);
                                break;
                        }

                    }
                });
    }

    /**
     * Opens PhotoPanelActivity for exactly one photo; its result comes back under
     * REQUEST_CODE_TAKE_PHOTO and goes on to cropping.
     */
    public static void takePhoto(Activity activity)
    {
        PhotoPanelArgs args = new PhotoPanelArgs();
        args.MaxPhotoSize = VSfaConfig.getImageMaxSize();
        args.PhotoQuantity = VSfaConfig.getImageQuantity();
        args.MaxPhotoTakeCount = 1;
        args.StartMode = 1;
        args.PhotoList = null;
        // The photo folder is the parent of a freshly generated image path, so taken photos land
        // in the same folder as the crop outputs.
        args.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();

        Intent intent = new Intent();
        intent.setClass(activity, PhotoPanelActivity.class);
        intent.putExtra("通过Intent传送参数的KEY", args);

        activity.startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
    }
}
