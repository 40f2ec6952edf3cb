/*
 * On the first call to sharedInstance, a background thread checks a stored flag. If the flag is
 * unset, it deletes the contents of the app's storage directories and then sets the flag on the
 * main queue, so later launches skip the wipe.
 */
package com.altero.pugpig.net;

import android.os.Build;

import com.android.internal.util.Predicate;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.UserDefaults;

import java.io.File;

/**
 * Clears the app's stored files once, on the first run after an upgrade.
 */
public class SandboxReset {
    public static SandboxReset sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new SandboxReset();

            new Thread(new Runnable() {
                public void run() {
                    sharedInstance.reset();
                }
            }).start();
        }

        return sharedInstance;
    }

    private void removeDir(File dir){
        removeDir(dir, null);
    }

    /**
     * Deletes each direct child of dir whose name passes canDelete, or every child when canDelete
     * is null; dir itself stays. A null or missing dir, or an unreadable listing, is a no-op, and
     * a failed delete is logged without stopping the loop.
     */
    private void removeDir(File dir, Predicate<String> canDelete){
        if(dir != null && dir.exists()) {
            String[] list = dir.list();
            if(list!=null) {
                for (String item : list) {
                    if(canDelete == null || canDelete.apply(item)) {
                        String path = dir.getAbsolutePath() + "/" + item;
                        Helper.Log("SandboxReset: Clearing %s", path);
                        try {
                            FileManager.removeItemAtPath(path);
                        } catch (Exception ex) {
                            Helper.Log("SandboxReset: Error %s", ex.getMessage());
                        }
                    }
                }
            }
        }
    }

    private void reset() {
        boolean hasClearedSandbox = (new UserDefaults()).boolForKey("KGSandboxClearedOnUpgrade");

        if (!hasClearedSandbox) {
            // Keep "Library" and any entries prefixed with "KG"
            removeDir(Application.context().getFilesDir(), new Predicate<String>() {
                @Override
                public boolean apply(String item) {
                    return !item.equals("Library") && !item.startsWith("KG");
                }
            });
            removeDir(Application.context().getCacheDir());
            removeDir(Application.context().getObbDir());
            // getExternalFilesDir and getExternalCacheDir can return null when external storage is
            // unavailable; removeDir's null check covers that.
            removeDir(Application.context().getExternalFilesDir(null));
            removeDir(Application.context().getExternalCacheDir());

            // getCodeCacheDir and getNoBackupFilesDir exist only from API 21, hence the version
            // checks.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                removeDir(Application.context().getCodeCacheDir());
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                removeDir(Application.context().getNoBackupFilesDir());
            }
            removeDir(new File(Application.context().getApplicationInfo().dataDir + "/lib"));

            // The flag is written only after every removal has been attempted, so a process that
            // dies mid-wipe runs the wipe again on its next launch; synchronize persists the flag.
            Dispatch.mainQueue().post(new Runnable() {
                @Override
                public void run() {
                    UserDefaults ud=new UserDefaults();
                    ud.setBool(true, "KGSandboxClearedOnUpgrade");
                    ud.synchronize();
                }
            });
        }
    }

    private static SandboxReset sharedInstance;
}
