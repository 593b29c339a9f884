/*
 * Manual run harness rather than an assertion test: it downloads the URL from the url system
 * property into the file named by name. It drives Robolectric's paused main looper by hand so
 * posted callbacks run, and prints each notification change. At the end it prints the last toast,
 * any started activity, and the saved file's size and first line.
 */
package com.bravator.sdk.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * 下载示例: mvn -q test -Dtest=DownloadExample -Durl=URL -Dname=NAME
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

	@Test
	public void download() throws Exception {
		String url = System.getProperty("url");
		String name = System.getProperty("name");
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		DownloadTask.enqueue(app, url, name);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Holds the last printed line, so a notification is printed again only when it differs
		// from the line printed just before it.
		String shown = "";
		// Runs up to 6000 rounds of at least 10 ms each, roughly a minute of waiting, and stops
		// early once the URL leaves the pending set.
		for (int i = 0; i < 6000 && DownloadTask.pendingUrls.contains(url); i++) {
			while (!looper.isIdle()) {
				looper.runOneTask();
				for (Notification n : shadowOf(manager).getAllNotifications()) {
					String line = "通知: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
					if (!line.equals(shown)) {
						System.out.println(line);
						shown = line;
					}
				}
			}
			Thread.sleep(10);
		}
		System.out.println("提示: " + ShadowToast.getTextOfLatestToast());
		Intent started = shadowOf(app).getNextStartedActivity();
		if (started != null) {
			System.out.println("启动: " + started.getAction() + " " + started.getData() + " " + started.getType());
		}
		// Names ending in .apk are looked for in the apps directory; everything else is looked for
		// in the download directory.
		File file = new File(name.endsWith(".apk") ? FileUtils.appsDir : FileUtils.downloadDir, name);
		System.out.println("文件: " + file.getAbsolutePath() + " (" + (file.exists() ? file.length() + " 字节" : "不存在") + ")");
		System.out.println("第一行: " + FileUtils.readFirstLine(file.getAbsolutePath()));
	}
}
