// Stand-in for the forecast SDK's Logger, which no registry serves: writes to android.util.Log.
package com.baronweather.forecastsdk.utils;

import android.content.Context;
import android.util.Log;

public class Logger {

	public static void dLog(String tag, String message, Context context) {
		Log.d(tag,message);
	}

	public static void wLog(String tag, String message, Context context) {
		Log.w(tag,message);
	}
}
