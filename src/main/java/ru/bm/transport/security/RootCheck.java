package ru.bm.transport.security;

import android.os.Build;

import java.io.File;

public class RootCheck
{
    private static String TAG = RootCheck.class.getName();
	/**
	 * True on test-keys build tags, on /system/app/Superuser.apk, or on any non-null output from
	 * the su-binary shell check.
	 */
	public static boolean isRooted()
	{
		String buildTags = Build.TAGS;
		
		if ((buildTags != null && buildTags.contains("test-keys")) || hasSuperuserApk())
            return true;
		
        ShellRunner runner = new ShellRunner();
        String s = runner.runCommand(ShellCommand.check_su_binary);
        if (s != null)
        	return true;
        
        return false;	
	}
	
    /**
     * Checks the existence of known APK associated with root access
     * (Superuser).
     * 
     * @return True if a known superuser APK is on the system
     */
    private static boolean hasSuperuserApk() {

        boolean result = false;

        // Any exception while probing the file leaves the result false, so a failed check reads as
        // not rooted.
        try {
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) {
                result = true;
            }

        } catch (Exception e) {
        }

        return result;
    }
}
