/*
 * Makes the bridge calls an engine would make under Robolectric and prints each result: the
 * package name, the public key, then one sendEvent for each name in the events property. It then
 * sets Downloader from the dir, root and upper properties. Each name in files is downloaded in
 * turn, polled until it ends, and reported with its error, percent, CRC and size.
 */
package com.welrovo.artemis;

import android.app.NativeActivity;
import android.os.Environment;

import com.welrovo.AppInfoGetter;
import com.welrovo.BootIniReader;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

// The engine's part: the native engine is absent, so this example calls the bridge methods as it would.
// Run it with -Dtest=EngineExample (see README); -Devents, -Droot, -Ddir, -Dfiles and -Dupper set what it does.
@RunWith(RobolectricTestRunner.class)
public class EngineExample {

	private static String[] list(String key) {
		String value = System.getProperty(key, "");
		// An unset or empty property gives no names rather than one empty name.
		return value.isEmpty() ? new String[0] : value.split(",");
	}

	@Test
	public void run() throws Exception {
		NativeActivity act = Robolectric.buildActivity(NativeActivity.class).get();
		System.out.println("package: " + AppInfoGetter.getPackageName(act, ""));
		System.out.println("public key: " + BootIniReader.getPublicKey(act, ""));
		for (String name : list("events")) {
			System.out.println("sendEvent " + name + ": \"" + PartyTrackActivity.sendEvent(act, name) + "\"");
		}

		String dir = System.getProperty("dir", "");
		File folder = new File(dir);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The shadow file system gets the real folder's total, free and usable space in
		// ShadowStatFs blocks, so the downloader's space check sees the actual disk.
		ShadowStatFs.registerStats(dir, (int) (folder.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
				(int) (folder.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (folder.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));

		Downloader.initDownloader(act, "");
		Downloader.setDirectoryPath(act, dir);
		Downloader.setRootUrl(act, System.getProperty("root", ""));
		Downloader.setToUpperCase(act, System.getProperty("upper", "false"));
		for (String name : list("files")) {
			Downloader.startDownloader(act, name);
			String process = Downloader.getProcess(act, "");
			// Unlike finish in DownloaderTest, this loop has no time limit.
			while (!process.equals("3") && !process.equals("4")) {
				Thread.sleep(100);
				process = Downloader.getProcess(act, "");
			}
			System.out.println(name + ": process " + process + ", error " + Downloader.getError(act, "")
					+ ", percent " + Downloader.getDownloadPercent(act, "") + ", crc " + Downloader.getCrcValue(act, "")
					+ ", size " + Downloader.getFileSize(act, dir + "/" + name));
		}
	}
}
