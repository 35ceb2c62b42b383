// Stand-in for the PartyTrack ad-measurement SDK, which no registry serves here:
// only the members that the app calls; it logs what it is given and sends nothing.
package it.partytrack.sdk;

import android.content.Context;
import android.util.Log;

public class Track {

	private static final String TAG = "Track";

	public static void start(Context context, int appId, String appKey) {
		Log.i(TAG, "start " + appId + " " + appKey);
	}

	public static void event(String name) {
		Log.i(TAG, "event " + name);
	}
}
