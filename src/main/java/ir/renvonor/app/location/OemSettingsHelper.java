/*
 * Static helpers that detect the device manufacturer and open the settings screens that keep the
 * location service from being stopped in the background. manufacturer() normalizes
 * Build.MANUFACTURER, and both manufacturer checks and instructions() depend on it. Each open
 * method returns true once startActivity returns without throwing. openBatterySettings falls back
 * to openAutoStartSettings, which falls back to the app-details page.
 */
package ir.renvonor.app.location;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * راهنما و میانبرهای تنظیمات سازندهٔ گوشی برای جلوگیری از kill شدن سرویس موقعیت در پس‌زمینه.
 */
public final class OemSettingsHelper {
	/**
	 * Private constructor, so the class is used only through its static methods.
	 */
	private OemSettingsHelper() {}

	public static String manufacturer() {
		// A null MANUFACTURER becomes "", so every contains check returns false and the generic
		// branches apply. Lowercasing makes the matching case-insensitive.
		return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
	}

	public static boolean isXiaomi() {
		final String m = manufacturer();
		// Substring matching, so a value such as "xiaomi inc" also counts.
		return m.contains("xiaomi") || m.contains("redmi") || m.contains("poco");
	}

	public static boolean isSamsung() {
		return manufacturer().contains("samsung");
	}

	/** صفحهٔ Autostart شیائومی / مدیریت برنامه سامسونگ؛ اگر نشد، تنظیمات برنامهٔ خود برنامه. */
	public static boolean openAutoStartSettings(Context context) {
		final String packageName = context.getPackageName();
		try {
			Intent intent;
			// All three branches build the same app-details intent; only the isXiaomi() branch
			// first tries the vendor autostart action.
			if (isXiaomi()) {
				// MIUI Autostart screen; falls back to app details if it cannot be resolved
				Intent autoStartIntent = new Intent("miui.intent.action.OP_AUTO_START");
				autoStartIntent.addCategory("android.intent.category.DEFAULT");
				// Checking resolution first avoids starting an action the device has no screen
				// for.
				if (canResolve(context, autoStartIntent)) {
					context.startActivity(autoStartIntent);
					return true;
				}
				intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
			} else if (isSamsung()) {
				intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
			} else {
				intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			// Any failure above gets one more try with the plain app-details intent; false is
			// returned only if that also throws.
			try {
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				return true;
			} catch (Exception ignored) {
				return false;
			}
		}
	}

	/** «No restrictions / Unrestricted» برای باتری. ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS سراسری است. */
	public static boolean openBatterySettings(Context context) {
		try {
			Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			// The global battery optimization list failed to open, so the autostart chain is used
			// instead.
			return openAutoStartSettings(context);
		}
	}

	/** صفحهٔ مشخصات برنامه (برای گرفتن Allow all the time، مصرف باتری و …). */
	public static boolean openAppDetails(Context context) {
		try {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static String instructions() {
		// Checked in the same order as the dialog title, isXiaomi() first, so the title and the
		// text match.
		if (isXiaomi()) {
			return "شیائومی/ردمی/پوکو: Location را روی Allow all the time بگذارید؛ Battery را روی No restrictions قرار دهید؛ در Security > Autostart، اجرای خودکار برنامه را روشن کنید؛ برنامه را در Recent Apps قفل کنید. اگر گزینه Battery Saver برای برنامه وجود دارد، آن را خاموش کنید.";
		}
		if (isSamsung()) {
			return "سامسونگ: Location را روی Allow all the time بگذارید؛ در Settings > Apps > برنامه > Battery، گزینه Unrestricted را انتخاب کنید؛ برنامه را در Sleeping apps / Deep sleeping apps قرار ندهید؛ Power saving را برای تست خاموش کنید.";
		}
		return "Android: Location را روی Allow all the time بگذارید و Battery را روی Unrestricted/Don't optimize قرار دهید. Power saving را برای تست خاموش کنید.";
	}

	/**
	 * With flags 0, resolveActivity returns null when no activity handles the intent.
	 */
	private static boolean canResolve(Context context, Intent intent) {
		return context.getPackageManager().resolveActivity(intent, 0) != null;
	}
}
