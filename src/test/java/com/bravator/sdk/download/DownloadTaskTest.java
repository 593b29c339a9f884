/*
 * Tests the download queue end to end against a loopback HTTP server that is started before each
 * test and stopped after it. Each test enqueues through DownloadTask.enqueue, then waits in
 * awaitDone until the URL leaves DownloadTask.pendingUrls, idling the main looper so posted work
 * runs. It then checks the saved file, the notification found by its title, and the latest toast
 * or the started activity.
 */
package com.bravator.sdk.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below into base, so no fixed
		// port is needed.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Every path gets a two-line body that echoes the path, e.g. /file.txt yields served
			// /file.txt then second line, which the success test compares byte for byte.
			byte[] body = ("served " + path + "\nsecond line\n").getBytes("UTF-8");
			if (path.contains("missing")) {
				// Any path containing missing answers 404 with length -1, meaning no body, which
				// drives the failure path.
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Idles the main looper until the download of url is over. */
	static void awaitDone(String url) throws InterruptedException {
		// Gives up after 1000 rounds of about 10 ms; each round runs whatever the download has
		// posted to the main looper before the pending set is checked again, and the assertion
		// fails if the URL is still there.
		for (int i = 0; i < 1000 && DownloadTask.pendingUrls.contains(url); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertFalse("still downloading " + url, DownloadTask.pendingUrls.contains(url));
	}

	/**
	 * Returns the first posted notification whose title equals the file name, or null when none
	 * matches.
	 */
	private Notification notificationOf(String fileName) {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			if (fileName.equals(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())) {
				return n;
			}
		}
		return null;
	}

	@Test
	public void downloadsFileWithNotificationAndToast() throws Exception {
		DownloadTask.enqueue(app, base + "file.txt", "file.txt");
		awaitDone(base + "file.txt");

		File saved = new File(FileUtils.downloadDir, "file.txt");
		assertEquals("served /file.txt\nsecond line\n", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		Notification done = notificationOf("file.txt");
		assertEquals("下载完毕: " + saved.getAbsolutePath(), done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Compared with equals, so the flags must be exactly auto-cancel with no other bit set.
		assertEquals(Notification.FLAG_AUTO_CANCEL, done.flags);
		assertEquals("下载完毕: " + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedDownloadNotifiesAndRemovesTempFile() throws Exception {
		DownloadTask.enqueue(app, base + "missing.txt", "missing.txt");
		awaitDone(base + "missing.txt");

		Notification failed = notificationOf("missing.txt");
		assertEquals("下载失败: request failed...", failed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Neither the temp copy nor a final file may be left behind after a 404.
		assertFalse(new File(FileUtils.tempDir, "missing.txt").exists());
		assertFalse(new File(FileUtils.downloadDir, "missing.txt").exists());
	}

	@Test
	public void refusesDuplicateExistingAndOverfullQueue() throws Exception {
		DownloadTask.enqueue(app, base + "twice.txt", "twice.txt");
		// The second call arrives while the first URL is still pending, so it is refused with an
		// in-progress toast instead of starting again.
		DownloadTask.enqueue(app, base + "twice.txt", "twice.txt");
		assertEquals("twice.txt正在下载...", ShadowToast.getTextOfLatestToast());
		awaitDone(base + "twice.txt");

		File existing = new File(FileUtils.downloadDir, "there.txt");
		// A file already in the download directory makes enqueue refuse at once, without adding
		// the URL to the pending set.
		Files.write(existing.toPath(), "old".getBytes("UTF-8"));
		DownloadTask.enqueue(app, base + "there.txt", "there.txt");
		assertEquals("there.txt已存在:" + FileUtils.downloadDir + " 目录下", ShadowToast.getTextOfLatestToast());
		assertFalse(DownloadTask.pendingUrls.contains(base + "there.txt"));

		// Enqueues 31 downloads, queue0 to queue30, without idling, so the next call below is
		// refused as over the queue limit; all 31 are awaited at the end so the test ends only
		// once each has finished.
		for (int i = 0; i <= 30; i++) {
			DownloadTask.enqueue(app, base + "queue" + i + ".txt", "queue" + i + ".txt");
		}
		DownloadTask.enqueue(app, base + "one-more.txt", "one-more.txt");
		assertEquals("当前下载队列过多,请稍后再试!", ShadowToast.getTextOfLatestToast());
		assertFalse(DownloadTask.pendingUrls.contains(base + "one-more.txt"));
		for (int i = 0; i <= 30; i++) {
			awaitDone(base + "queue" + i + ".txt");
		}
	}

	@Test
	public void downloadedApkGoesToInstaller() throws Exception {
		DownloadTask.enqueue(app, base + "game.apk", "game.apk");
		awaitDone(base + "game.apk");

		Uri apk = Uri.fromFile(new File(FileUtils.appsDir, "game.apk"));
		// Once the apk is saved in the apps directory, an ACTION_VIEW intent with the
		// package-archive type is started for its file Uri, and the notification's content intent
		// carries the same Uri.
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(apk, installer.getData());
		assertEquals(apk, shadowOf(notificationOf("game.apk").contentIntent).getSavedIntent().getData());

		// Enqueuing an apk that already exists opens the installer again rather than downloading,
		// and nothing is added to the pending set.
		DownloadTask.enqueue(app, base + "game.apk", "game.apk");
		assertEquals(apk, shadowOf(app).getNextStartedActivity().getData());
		assertFalse(DownloadTask.pendingUrls.contains(base + "game.apk"));
	}
}
