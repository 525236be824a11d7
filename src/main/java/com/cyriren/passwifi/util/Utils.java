/*
 * Static helpers shared across the app: logging under one tag, a package-installed check,
 * dp-to-pixel conversion, and kilobyte amounts formatted as KB, MB, GB or TB text. getSmallIcon is
 * the only instance method and needs a Utils built with a Context. It turns a speed into a
 * drawable name and resolves that name through getImageResource, which uses the stored context.
 */
package com.cyriren.passwifi.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.util.TypedValue;

import com.vmb.wifipassword.view2017.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class Utils {
	public static boolean isDebugging = false;

	public static int timeDefaultRunningBoost = 500, timeRandomRunningBoost = 500;
	public static String
		PREF_KEY_ONLY_STATUS_BAR = "pref_key_only_status_bar",
		PREF_KEY_ROOTED = "pref_key_rooted",
		PREF_KEY_DATA_USAGE_MOBILE = "pref_key_data_usage_mobile",
		PREF_KEY_DATA_USAGE_MOBILE_ISGB = "pref_key_data_usage_mobile_isgb";
	public static String TAG = "LamVien";
	/**
	 * Set by the constructor and read only by getImageResource, so getSmallIcon needs a Utils
	 * built with a non-null context.
	 */
	Context context;

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void v(String msg) {
		Log.v(TAG, msg);
	}

	public Utils(Context context) {
		this.context = context;
	}

	/**
	 * Values under 1000 map to wkb plus the truncated value padded to three digits, e.g. 7.9 gives
	 * wkb007 and 45 gives wkb045. From 1000 up, the value is divided by 1024 and mapped to wmb
	 * names.
	 */
	public int getSmallIcon(double speedTong) {
		int imageResource;
		if (speedTong < 1000) { // wkb
			int speedTong1000 = (int) (speedTong);
			String name = speedTong1000 + "";
			if (speedTong1000 < 10) {
				name = "wkb00" + name;
			} else if (speedTong1000 < 100) {
				name = "wkb0" + name;
			} else {
				name = "wkb" + name;
			}
			imageResource = getImageResource(name);
		} else {
			// wmb
			double d = speedTong / 1024;
			// Every quotient of 201 or more shares wmb291.
			if (d >= 201) {
				imageResource = getImageResource("wmb291");
			} else if (d >= 10) {
				/*
				 * index = 100 + (int) d - 10
				 */
				int tempTong = ((int) d) + 100 - 10;
				// For example, d = 25.3 gives 25 + 90 = 115, so wmb115, and d = 200.9 gives
				// wmb290.
				imageResource = getImageResource("wmb" + tempTong);
			} else if (d < 1) { // < 1MB
				// Inputs from 1000 to just under 1024 land here, since dividing by 1024 leaves
				// them below 1.
				imageResource = getImageResource("wmb010");
			} else {
				/*
				 * ex. d = 5.678. myPos = 56
				 */
				int tempTong = (int) (d * 10);
				// Here d is from 1 to under 10, so d * 10 has two digits: d = 2.5 gives wmb025.
				imageResource = getImageResource("wmb0" + tempTong);
			}
		}
		return imageResource;
	}
	/**
	 * Any exception from the lookup, including the one thrown for an unknown package, counts as
	 * not installed.
	 */
	public static boolean isInstalled(Context context, String packageName) {
		boolean result = true;
		try {
			context.getPackageManager()
					.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch (Exception e) {
			result = false;
		}
		return result;
	}
	/**
	 * getIdentifier returns 0 for a name with no matching drawable rather than throwing, so the
	 * launcher-icon fallback applies only when the lookup itself throws.
	 */
	private int getImageResource(String name) {
		int result;
		try {
			result = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		} catch (Exception e) {
			Log.e(TAG, "error get image resource: " + e.getMessage());
			result = R.drawable.ic_launcher;
		}
		return result;
	}

	/**
	 * applyDimension scales dp by the display density and the cast truncates. If that yields 0, dp
	 * * 4 is used instead, which is still 0 when dp is 0.
	 */
	public static int genpx(Context context, int dp) {
		int pxTemp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
		if (pxTemp == 0) pxTemp = (dp*4);
		return pxTemp;
	}
	/**
	 * The input is in kilobytes and is divided by 1024 until it is under 1024. It is printed with
	 * two decimals and a dot separator whatever the device locale, e.g. 1536 gives 1.50 MB. From
	 * 1024 TB up the result is N/A.
	 */
	public static String getStringData(float numberKilo) {
		final String result;
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US); // --> Force using dot as decimal-separator
		NumberFormat numberFormat = new DecimalFormat("0.00", otherSymbols);

		if ( numberKilo < 1024 ) {
			result = numberFormat.format ( numberKilo ) + " KB";
		}
		else {
			final float numberMega = numberKilo / 1024;
			if ( numberMega < 1024 ) {
				result = numberFormat.format ( numberMega ) + " MB";
			} else {
				final float numberGiga = numberMega / 1024;
				if ( numberGiga < 1024 ) {
					result = numberFormat.format ( numberGiga ) + " GB";
				}
				else {
					final float numberTera = numberGiga / 1024;
					if ( numberTera < 1024 ) {
						result = numberFormat.format ( numberTera ) + " TB";
					} else {
						result = "N/A";
					}
				}
			}
		}
		return result;
	}
	/**
	 * Same scaling and N/A limit as getStringData, but the unit is joined with an underscore, e.g.
	 * 1536 gives 1.50_MB.
	 */
	public static String getStringDataExtend(float numberKilo) {
		final String result;
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US); // --> Force using dot as decimal-separator
		NumberFormat numberFormat = new DecimalFormat("0.00", otherSymbols);

		if ( numberKilo < 1024 ) {
			result = numberFormat.format ( numberKilo ) + "_KB";
		}
		else {
			final float numberMega = numberKilo / 1024;
			if ( numberMega < 1024 ) {
				result = numberFormat.format ( numberMega ) + "_MB";
			} else {
				final float numberGiga = numberMega / 1024;
				if ( numberGiga < 1024 ) {
					result = numberFormat.format ( numberGiga ) + "_GB";
				}
				else {
					final float numberTera = numberGiga / 1024;
					if ( numberTera < 1024 ) {
						result = numberFormat.format ( numberTera ) + "_TB";
					} else {
						result = "N/A";
					}
				}
			}
		}
		return result;
	}
}
