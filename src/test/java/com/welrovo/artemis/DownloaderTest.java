/*
 * Tests Downloader's static bridge methods against a local HTTP server that serves one fixed
 * random body under several names, each with its own Range behaviour. Each test starts a download
 * and waits through finish for getProcess to settle. It then checks the resulting file in the
 * temporary folder, along with the percent, the CRC or the error code. Several tests first write a
 * name.download part by hand to force a resume.
 */
package com.welrovo.artemis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.NativeActivity;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final NativeActivity act = Robolectric.buildActivity(NativeActivity.class).get();
	/**
	 * Filled in setUp from seed 7, so every run serves the same 300000 bytes and crc() can
	 * recompute their CRC32.
	 */
	private final byte[] body = new byte[300000];
	/**
	 * Holds back held.bin's second half until stoppedDownloadResumesWithRange counts it down.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private String dir;

	@Before
	public void setUp() throws IOException {
		new Random(7).nextBytes(body);
		// Port 0 picks a free port, which is read back for the root URL; the cached pool keeps a
		// stalled held.bin response from blocking other requests.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		dir = tmp.getRoot().getPath();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers 1000 blocks total, free and available; the error test drops this to 10 to get
		// error 4.
		ShadowStatFs.registerStats(dir, 1000, 1000, 1000);
		Downloader.initDownloader(act, "");
		Downloader.setDirectoryPath(act, dir);
		Downloader.setRootUrl(act, "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	// file.bin answers a Range with 206 from its start; held.bin holds after half the body until released;
	// shifted.bin answers any Range from byte 0; whole.bin ignores Range; big.bin is 2 GiB of zeros and the body;
	// any other name is 404.
	private void serve(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring(1);
		String range = name.equals("whole.bin") ? null : ex.getRequestHeaders().getFirst("Range");
		long base = name.equals("big.bin") ? 1L << 31 : 0;
		if (!List.of("file.bin", "held.bin", "shifted.bin", "whole.bin", "big.bin").contains(name)) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		// The offset is the digits of Range less base: bytes=150000- on held.bin gives 150000, and
		// bytes=2147483648- on big.bin gives 0; shifted.bin always starts at 0.
		int from = range == null || name.equals("shifted.bin") ? 0 : (int) (Long.parseLong(range.replaceAll("\\D", "")) - base);
		if (range != null) {
			long end = base + body.length;
			ex.getResponseHeaders().add("Content-Range", "bytes " + (base + from) + "-" + (end - 1) + "/" + end);
		}
		ex.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
		// Only held.bin without Range stops at half, flushes so the client reaches 50 percent,
		// then waits up to 10 seconds on release.
		int held = name.equals("held.bin") && range == null ? body.length / 2 : body.length;
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body, from, held - from);
			if (held < body.length) {
				out.flush();
				release.await(10, TimeUnit.SECONDS);
				out.write(body, held, body.length - held);
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Gives up silently after 500 polls 20 ms apart, about ten seconds, and leaves the caller's
	 * assertion to fail on the last state.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
	}

	private String finish() throws InterruptedException {
		// Waits for 2, 3 or 4, the values the tests expect after a stop, a completed download and
		// a failure.
		waitFor(() -> Downloader.getProcess(act, "").matches("[234]"));
		return Downloader.getProcess(act, "");
	}

	private String crc() {
		CRC32 crc = new CRC32();
		crc.update(body);
		return Long.toHexString(crc.getValue());
	}

	@Test
	public void downloadBringsTheBytesAndTheirCrc() throws Exception {
		Downloader.startDownloader(act, "file.bin");
		assertEquals("3", finish());
		assertEquals("0", Downloader.getError(act, ""));
		assertEquals("100", Downloader.getDownloadPercent(act, ""));
		assertArrayEquals(body, Files.readAllBytes(new File(dir, "file.bin").toPath()));
		assertEquals(crc(), Downloader.getCrcValue(act, ""));

		Downloader.setToUpperCase(act, "true");
		Downloader.startDownloader(act, "file.bin");
		assertEquals("3", finish());
		assertEquals(crc().toUpperCase(Locale.ENGLISH), Downloader.getCrcValue(act, ""));
	}

	@Test
	public void stoppedDownloadResumesWithRange() throws Exception {
		Downloader.startDownloader(act, "held.bin");
		// The stop lands while the server stalls at exactly half, so the part holds the first
		// 150000 bytes.
		waitFor(() -> Integer.parseInt(Downloader.getDownloadPercent(act, "")) >= 50);
		Downloader.stopDownloader(act, "");
		release.countDown();
		assertEquals("2", finish());
		byte[] part = Files.readAllBytes(new File(dir, "held.bin.download").toPath());
		assertArrayEquals(Arrays.copyOf(body, body.length / 2), part);

		// With the part present the restart sends Range, and the CRC is expected to cover the
		// whole body, not just the new half.
		Downloader.startDownloader(act, "held.bin");
		assertEquals("3", finish());
		assertEquals("100", Downloader.getDownloadPercent(act, ""));
		assertArrayEquals(body, Files.readAllBytes(new File(dir, "held.bin").toPath()));
		assertEquals(crc(), Downloader.getCrcValue(act, ""));
	}

	@Test
	public void resumeEndsWithTheWholeFileAndItsCrc() throws Exception {
		// whole.bin ignores Range and sends 200 with the full body, so the 1000-byte part must not
		// be kept in front of it.
		Files.write(tmp.newFile("whole.bin.download").toPath(), Arrays.copyOf(body, 1000));
		Downloader.startDownloader(act, "whole.bin");
		assertEquals("3", finish());
		assertArrayEquals(body, Files.readAllBytes(new File(dir, "whole.bin").toPath()));
		assertEquals(crc(), Downloader.getCrcValue(act, ""));

		// a part that another file's download did not write
		Files.write(tmp.newFile("held.bin.download").toPath(), Arrays.copyOf(body, body.length / 2));
		Downloader.startDownloader(act, "held.bin");
		assertEquals("3", finish());
		assertEquals(crc(), Downloader.getCrcValue(act, ""));

		// A part of 2^31 zeros puts the resume offset past the int range; big.bin's base matches
		// it.
		try (RandomAccessFile part = new RandomAccessFile(tmp.newFile("big.bin.download"), "rw")) {
			part.setLength(1L << 31);
		}
		Downloader.startDownloader(act, "big.bin");
		assertEquals("3", finish());
		assertEquals((1L << 31) + body.length, new File(dir, "big.bin").length());
	}

	@Test
	public void fileSizeIsTheLengthOrMinusOne() throws IOException {
		File file = tmp.newFile("local.bin");
		Files.write(file.toPath(), body);
		assertEquals("300000", Downloader.getFileSize(act, file.getPath()));
		assertEquals("-1", Downloader.getFileSize(act, dir + "/none.bin"));
	}

	private void assertFails(String name, String error) throws InterruptedException {
		Downloader.startDownloader(act, name);
		assertEquals("4", finish());
		assertEquals(error, Downloader.getError(act, ""));
	}

	@Test
	public void errorsEndTheDownloadWithTheirCode() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFails("file.bin", "1");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		File stale = tmp.newFile("missing.bin.download");
		assertFails("missing.bin", "5");
		assertFalse(stale.exists());

		ShadowStatFs.registerStats(dir, 1000, 10, 10);
		assertFails("file.bin", "4");
		ShadowStatFs.registerStats(dir, 1000, 1000, 1000);

		// shifted.bin's Content-Range starts at 0 although the 3-byte part asks to resume at 3.
		Files.write(tmp.newFile("shifted.bin.download").toPath(), new byte[] {1, 2, 3});
		assertFails("shifted.bin", "3");

		// storage full when the last bytes are written
		Files.createSymbolicLink(new File(dir, "file.bin.download").toPath(), Paths.get("/dev/full"));
		assertFails("file.bin", "6");
	}
}
