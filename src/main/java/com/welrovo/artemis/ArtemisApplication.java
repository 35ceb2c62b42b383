/*
 * Passes the application to PartyTrackActivity.start as soon as the process creates it.
 */
package com.welrovo.artemis;

import android.app.Application;

public class ArtemisApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		PartyTrackActivity.start(this);
	}
}
