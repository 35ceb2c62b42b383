/*
 * Starts the Track SDK with an id and key read from string resources, and forwards event names
 * from native code to it, always returning an empty string.
 */
package com.welrovo.artemis;

import android.app.NativeActivity;
import android.content.Context;

import it.partytrack.sdk.Track;

public class PartyTrackActivity  {

	protected static void start(final Context context) {
		String id = CommonMethod.getResourceString(context, "party_app_id");
		Track.start(context, Integer.valueOf(id), CommonMethod.getResourceString(context, "party_app_key"));
	}

	static public String sendEvent(NativeActivity nat, String str)
	{
		Track.event(str);
		return "";
	}
}
