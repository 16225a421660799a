/*
 * Registers a fake installed package with Robolectric's package manager, giving it a label, a
 * version name, a last update time and one activity named packageName + ".Main" that answers MAIN
 * with the LAUNCHER category. That filter is what lets getLaunchIntentForPackage and launcher
 * queries find the package, as the provider's click intent and the app picker need.
 */
package com.cyvirix.minimalclock2;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Installs another app with a launcher activity. */
final class Apps {

	static void install(String packageName, String label, String version, long updated) throws Exception {
		PackageInfo packageInfo = new PackageInfo();
		packageInfo.packageName = packageName;
		packageInfo.versionName = version;
		packageInfo.lastUpdateTime = updated;
		packageInfo.applicationInfo = new ApplicationInfo();
		packageInfo.applicationInfo.packageName = packageName;
		// A plain label, so loading it needs no string resource from the fake package.
		packageInfo.applicationInfo.nonLocalizedLabel = label;
		PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
		ShadowPackageManager shadow = shadowOf(packageManager);
		// The package must be installed before its activity and filter are added to it.
		shadow.installPackage(packageInfo);
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		shadow.addActivityIfNotPresent(main);
		// Without this MAIN/LAUNCHER filter the package would have no launch intent, and a tap on
		// the widget would start nothing.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadow.addIntentFilterForActivity(main, filter);
	}
}
