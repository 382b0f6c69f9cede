package renvanix.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * Android helpers shared by the in-app update code.
 */
public class AndroidUtil {
	/** Marker folder in the app's internal cache dir; Android drops it when the app data is cleared. */
	final static String cacheDir = "renvanix";

	public static String getResourceString(Context context, String type, String name) {
		return context.getResources().getString(context.getResources().getIdentifier(name, type, context.getPackageName()));
	}

	public static boolean checkInternalRenvaNixCacheDir(Context context) {
		return new File(context.getCacheDir(), cacheDir).exists();
	}

	public static void makeInternalRenvaNixCacheDir(Context context) {
		new File(context.getCacheDir(), cacheDir).mkdirs();
	}

	public static long getAppLastUpdateTime(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
	}
}
