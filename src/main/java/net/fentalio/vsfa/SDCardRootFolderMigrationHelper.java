/*
 * Moves app data from two older folders at the external storage root into the folder named by
 * VSfaConfig.getSdCardDataDirName. startMigration walks an old folder recursively, moves each file
 * whose target name is free, skips names that already exist, then removes the old folder through
 * FileUtils.deleteQuietly. A migration is logged as successful only when the old folder no longer
 * exists afterwards.
 */
package net.fentalio.vsfa;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;

import androidx.annotation.Nullable;

import java.io.File;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.FileUtils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class SDCardRootFolderMigrationHelper extends IntentService
{
    private static final String TAG = SDCardRootFolderMigrationHelper.class.getSimpleName();
    public SDCardRootFolderMigrationHelper()
    {
        super("SDCardMigration");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent)
    {
        // net.fentalio.sfa is merged first, then jumpton. Existing targets are never overwritten, so
        // if both folders hold a.txt, the net.fentalio.sfa copy is the one kept.
        File newDir = new File(Environment.getExternalStorageDirectory(), VSfaConfig.getSdCardDataDirName());
        File oldDir = new File(Environment.getExternalStorageDirectory(), "net.fentalio.sfa");
        startMigration(oldDir, newDir);
        LogEx.d(TAG, "移动 net.fentalio.sfa 到新路径", "结果=", oldDir.exists() ? "失败" : "成功", "oldDir=", oldDir, "newDir=", newDir);
        oldDir = new File(Environment.getExternalStorageDirectory(), "jumpton");
        startMigration(oldDir, newDir);
        LogEx.d(TAG, "移动 jumpton 到新路径", "结果=", oldDir.exists() ? "失败" : "成功", "oldDir=", oldDir, "newDir=", newDir);
    }

    /**
     * Example: old holds a.txt and sub/b.txt, and new already holds a.txt; a.txt is skipped with a
     * warning, sub is migrated into new/sub, and b.txt ends up at new/sub/b.txt.
     */
    private void startMigration(File oldDir, File newDir)
    {
        try
        {
            // A null, missing, unreadable or empty old folder returns before anything is created
            // or deleted.
            if(oldDir == null || !oldDir.exists())return;
            File[] files = oldDir.listFiles();
            if(files == null || files.length == 0)return;
            // The target is created only once there is something to move; mkdirs failing is not
            // checked here and shows up as move failures below.
            if(!newDir.exists())
            {
                //noinspection ResultOfMethodCallIgnored
                newDir.mkdirs();
            }
            LogEx.d(TAG, "即将迁移旧Dir到新路径", "旧Dir子文件(目录)数量=", files.length , "oldDir=", oldDir, "newDir=", newDir);
            for (File oldFile : files)
            {
                File newFile = new File(newDir, oldFile.getName());
                if(oldFile.isFile())
                {
                    if(!newFile.exists()){
                        FileUtils.moveFile(oldFile, newFile);
                        // The old file still being there after moveFile means the move failed;
                        // this is only logged and the loop goes on with the next entry.
                        if(oldFile.exists())
                        {
                            LogEx.w(TAG, "移动旧File到新路径", "结果=", "失败", "oldFile=", oldFile, "newFile=", newFile);
                        }
                    }
                    else
                    {
                        LogEx.w(TAG, "放弃移动,因为目标位置已经有同名文件", "oldFile=", oldFile, "newFile=", newFile);
                    }
                }
                else if(oldFile.isDirectory())
                {
                    // Recursion creates the matching subfolder under newDir and moves its contents
                    // the same way.
                    startMigration(oldFile, newFile);
                    if(oldFile.exists())
                    {
                        LogEx.w(TAG, "移动旧Dir到新路径", "结果=", "失败", "oldFile=", oldFile, "newFile=", newFile);
                    }
                }
                else
                {
                    LogEx.d(TAG, "居然碰到既不是File也不是Dir的File对象", oldFile);
                }
            }
            // Runs after the loop; the caller reports the result from oldDir.exists() afterwards.
            FileUtils.deleteQuietly(oldDir);
        }
        catch (Exception ex)
        {
            // An exception stops this folder level only; anything already moved stays at the new
            // path.
            LogEx.e(TAG, "startMigration", ex);
        }
    }
}
