// Stand-in for the forecast SDK's ApplicationContextManager, which no registry serves: hands out the
// running application's context.
package com.baronweather.forecastsdk.controllers;

import android.app.ActivityThread;
import android.content.Context;

public class ApplicationContextManager {

	private static final ApplicationContextManager instance=new ApplicationContextManager();

	public static ApplicationContextManager getInstance() {
		return instance;
	}

	public Context getAppContext() {
		return ActivityThread.currentApplication();
	}
}
