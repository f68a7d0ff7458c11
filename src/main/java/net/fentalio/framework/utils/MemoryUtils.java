/*
 * Reports process heap and device memory figures, turned into readable size strings by Formatter.
 * Every method except init reads the Application context stored by init, so init must run first.
 * Device-wide values come from a fresh ActivityManager.MemoryInfo snapshot on each call, while
 * heap values come from Runtime.
 */
package net.fentalio.framework.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.text.format.Formatter;

public class MemoryUtils
{
       private static Application mContext;

       public static void init(Application context)
       {
           synchronized (MemoryUtils.class){
               // Only the first Application passed in is kept; later calls return without changing
               // it.
               if(mContext != null) return;
               mContext = context;
           }
       }

       public static ActivityManager.MemoryInfo displayBriefMemory()
       {
           // A new MemoryInfo is filled by getMemoryInfo on every call, so each caller gets its
           // own current snapshot.
           ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
           getActivityManager().getMemoryInfo(info);
           return info;
       }

       private static ActivityManager getActivityManager()
       {
           return (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
       }

       public static String getAppUseMemory()
       {
           // Stays -1 if reading the Runtime figures throws, and that value is still passed to the
           // formatter.
           long mem = -1;
           try
           {
               Runtime rt = Runtime.getRuntime();
               // Heap in use is the allocated heap minus its free part, e.g. 64 MB total and 20 MB
               // free give 44 MB.
               mem = rt.totalMemory() - rt.freeMemory();
           }
           catch (Exception ex)
           {
              ex.printStackTrace();
           }
           return Formatter.formatFileSize(mContext, mem);
       }

       public static String getAvailMem(){
           ActivityManager.MemoryInfo mi = MemoryUtils.displayBriefMemory();
           return Formatter.formatFileSize(mContext,mi.availMem);
       }

       /**
        * @return 可用内存
        */
       public static String getFreeMemory()
       {
           // Counts only free space inside the heap allocated so far, not the room left up to
           // maxMemory.
           return Formatter.formatFileSize(mContext, Runtime.getRuntime().freeMemory());
       }

       /**
        * @return 虚拟机最大内存
        */
       public static String getMaxMemory()
       {
           long maxMemory = Runtime.getRuntime().maxMemory();
           return Formatter.formatFileSize(mContext, maxMemory);
       }

       public static String getLowMemoryRunThreshold()
       {
           ActivityManager.MemoryInfo mi = MemoryUtils.displayBriefMemory();
           // The system treats memory as low once availMem drops to this threshold, which is what
           // sets lowMemory.
           return Formatter.formatFileSize(mContext, mi.threshold);
       }

    public static boolean isInLowMemory() {
        ActivityManager.MemoryInfo mi = MemoryUtils.displayBriefMemory();
        return mi.lowMemory;
    }
}
