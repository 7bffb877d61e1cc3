/*
 * Tells whether the calling process is the app's main process. It finds its own pid among the
 * running processes and compares that process's name.
 */
package vip.qfq.component.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

public class QfqSystemUtil {

    /**
     * 是否主进程：本进程的名字与包名相同
     */
    public static boolean isMainProcess(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == Process.myPid()) {
                    return context.getPackageName().equals(process.processName);
                }
            }
        }
        // A null process list, or no entry for this pid, counts as not the main process.
        return false;
    }
}
