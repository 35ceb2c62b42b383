/*
 * Checks, through Robolectric's captured log under the Track tag, what PartyTrackActivity hands to
 * Track: the app id and key at application start, and each event name given to sendEvent.
 */
package com.welrovo.artemis;

import static org.junit.Assert.assertEquals;

import android.app.NativeActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PartyTrackActivityTest {

	private static List<String> trackLogs() {
		List<String> msgs = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Track")) {
			msgs.add(item.msg);
		}
		return msgs;
	}

	@Test
	public void appStartGivesTrackTheIdAndKey() {
		// The start entry comes from ArtemisApplication.onCreate, which Robolectric runs before
		// each test.
		assertEquals(List.of("start 1234 placeholder_app_key"), trackLogs());
	}

	@Test
	public void sendEventPassesEachNameOn() {
		NativeActivity act = Robolectric.buildActivity(NativeActivity.class).get();
		// sendEvent is expected to return an empty string.
		assertEquals("", PartyTrackActivity.sendEvent(act, "level_up"));
		assertEquals("", PartyTrackActivity.sendEvent(act, "tutorial_complete"));
		assertEquals(List.of("start 1234 placeholder_app_key", "event level_up", "event tutorial_complete"), trackLogs());
	}
}
