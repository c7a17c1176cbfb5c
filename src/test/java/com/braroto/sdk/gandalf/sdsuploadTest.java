/*
 * Tests drive sdsupload.tryUpload end to end against a local HTTP server process launched once per
 * class from stubs/CloudStandIn.java, with the JVM's HTTP proxy pointed at it so the SDK's
 * requests land there. A Recorder callback captures the token, the last progress value and every
 * completion message, and a latch lets each test wait for the first completion. Successful uploads
 * are checked by downloading the server's bytes and comparing them with the local file, and
 * refused calls are checked from the return value and the message delivered to the callback.
 */
package com.braroto.sdk.gandalf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 通过stubs/CloudStandIn.java（云端的替身）测试上传
 */
public class sdsuploadTest {
	static final String USER = "test_user";
	static final String KEY = "test_key";
	static final String IP = "127.0.0.1";
	static Process cloud;
	static int port;

	@BeforeClass
	public static void startCloud() throws Exception
	{
		// Port 0 makes the OS pick a free port, and the socket is closed again so the child
		// process can bind that same port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Runs the source file with the current JDK's launcher, using a path relative to the
		// working directory. Stderr is merged so that the first line read below is output from the
		// child either way.
		cloud = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CloudStandIn.java",
				String.valueOf(port), USER, KEY).redirectErrorStream(true).start();
		// Blocks until the child prints its first line, its listening message, so no test sends a
		// request before the server is up.
		new BufferedReader(new InputStreamReader(cloud.getInputStream())).readLine();
		System.setProperty("http.proxyHost", IP);
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	@AfterClass
	public static void stopCloud()
	{
		cloud.destroy();
	}

	/**
	 * The SDK calls back on its own threads, so the fields are volatile and the list is
	 * copy-on-write. The latch opens on the first completion only, and await returns that first
	 * message.
	 */
	static class Recorder implements BlockCallback {
		volatile String token;
		volatile double progress;
		List<String> completes = new CopyOnWriteArrayList<String>();
		CountDownLatch done = new CountDownLatch(1);

		public void handleInit(String strToken) {
			token = strToken;
		}
		public void handleComplete(int code, String message) {
			completes.add(code + ", " + message);
			done.countDown();
		}
		public void handleProgress(double progress, double rate) {
			this.progress = progress;
		}
		String await() throws InterruptedException {
			// Fails the test if handleComplete is not called within 30 seconds.
			assertTrue(done.await(30, TimeUnit.SECONDS));
			return completes.get(0);
		}
	}

	static Path video(int size) throws Exception
	{
		byte[] data = new byte[size];
		// Seeding with the size gives the same bytes for the same size. Size 0 yields the empty
		// file used by the zero-size check.
		new Random(size).nextBytes(data);
		Path file = Files.createTempFile("video", ".mp4");
		file.toFile().deleteOnExit();
		return Files.write(file, data);
	}

	static byte[] download(String url) throws Exception
	{
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void uploadsWholeFile() throws Exception
	{
		Path file = video(300000);
		Recorder cb = new Recorder();
		sdsupload sds = sdsupload.create(USER, KEY);
		// A return of 0 only means the upload was started; its outcome arrives later through
		// handleComplete.
		assertEquals(0, sds.tryUpload(file.toString(), IP, "0", cb));
		assertEquals("0, send success", cb.await());
		assertTrue(cb.token.length() > 0);
		assertEquals(100.0, cb.progress, 0);
		assertTrue(sds.isFinish());
		assertArrayEquals(Files.readAllBytes(file), download(sds.downloadUrl));
		//a name that is not ASCII is signed as the UTF-8 the URL carries (pom.xml runs the tests on ISO-8859-1)
		TreeMap<String, String> args = new TreeMap<String, String>();
		args.put("api", "video.upload.init");
		args.put("video_name", "16年级.wmv");
		// Code 0 shows that the server accepted the sign computed over the UTF-8 value.
		assertTrue(new String(download(sds.handleParam(args))).startsWith("{\"code\":0,"));
	}

	@Test
	public void failuresReachHandleComplete() throws Exception
	{
		Recorder wrongKey = new Recorder();
		// Only the callback is checked here: a wrong key gets the server's 10002, and a directory
		// path ends in a -1 message from the SDK.
		sdsupload.create(USER, "wrong_key").tryUpload(video(1000).toString(), IP, "0", wrongKey);
		assertEquals("10002, sign error", wrongKey.await());
		Recorder unknownToken = new Recorder();
		// Passing a token leads to a video.upload.resume request, and the server answers 10003 for
		// a token it does not hold.
		sdsupload.create(USER, KEY).tryUpload(video(1000).toString(), IP, "0", unknownToken, "no_such_token");
		assertEquals("10003, unknown token", unknownToken.await());
		Path directory = Files.createTempDirectory("video");
		directory.toFile().deleteOnExit();
		Recorder unreadable = new Recorder();
		sdsupload.create(USER, KEY).tryUpload(directory.toString(), IP, "0", unreadable);
		assertTrue(unreadable.await().startsWith("-1, "));
	}

	@Test
	public void stopsAndResumesWithToken() throws Exception
	{
		Path file = video(300000);
		sdsupload first = sdsupload.create(USER, KEY);
		CountDownLatch stopped = new CountDownLatch(1);
		// Stops the upload at the first progress callback, so progress is never recorded for this
		// Recorder.
		Recorder cb = new Recorder() {
			@Override
			public void handleProgress(double progress, double rate) {
				first.stop();
				stopped.countDown();
			}
		};
		first.tryUpload(file.toString(), IP, "0", cb);
		assertTrue(stopped.await(30, TimeUnit.SECONDS));
		// Joining the upload thread ensures it has ended before the test checks that no completion
		// was reported.
		first.threadProducer.join();
		assertTrue(cb.completes.isEmpty());
		//the stand-in stores a post once its connection ends: wait for it, it holds part of the file
		byte[] held = new byte[0];
		// Polls at most 100 times every 50 ms, so about 5 seconds in all.
		for (int i = 0; i < 100 && held.length == 0; i++) {
			Thread.sleep(50);
			held = download("http://" + IP + ":" + port + "/download?token=" + cb.token);
		}
		// The bytes held must be partial: more than 0 and fewer than the 300000 written.
		assertTrue(held.length > 0 && held.length < 300000);

		Recorder resumed = new Recorder();
		sdsupload second = sdsupload.create(USER, KEY);
		// The server appends each new post to what the token already holds. The full-file match
		// below therefore holds only if the SDK sends just the bytes after the reported
		// upload_size.
		second.tryUpload(file.toString(), IP, "0", resumed, cb.token);
		assertEquals("0, send success", resumed.await());
		assertEquals(100.0, resumed.progress, 0);
		assertTrue(second.isFinish());
		assertArrayEquals(Files.readAllBytes(file), download(second.downloadUrl));
	}

	/**
	 * Reads the first message without waiting, which relies on a refused call reaching the
	 * callback before tryUpload returns.
	 */
	static void assertRefused(String first, sdsupload sds, String filePath, String clientIp, String uploadType)
	{
		Recorder cb = new Recorder();
		assertEquals(-1, sds.tryUpload(filePath, clientIp, uploadType, cb));
		assertEquals(first, cb.completes.get(0));
	}

	@Test
	public void checksBeforeAnyRequest() throws Exception
	{
		String file = video(1000).toString();
		String empty = video(0).toString();
		sdsupload sds = sdsupload.create(USER, KEY);
		// With a null callback, only the -1 return value can be checked.
		assertEquals(-1, sds.tryUpload(file, IP, "0", null));
		assertRefused("-1, userUnique and secretKey can't be nil", sdsupload.create("", KEY), file, IP, "0");
		assertRefused("-1, userUnique and secretKey can't be nil", sdsupload.create(USER, ""), file, IP, "0");
		assertRefused("-1, file is not exists", sds, "", IP, "0");
		assertRefused("-1, clientIp can't be nil", sds, file, "", "0");
		assertRefused("-1, file is not exists", sds, file + ".missing", IP, "0");
		assertRefused("-1, file size is zero", sds, empty, IP, "0");
		// An existing non-empty file is still refused with uploadType "1".
		assertRefused("-1, can't read file", sds, file, IP, "1");
	}
}
