/*
 * Runs one HTTP file download per task, with a static registry of in-progress URLs shared by all
 * tasks. enqueue filters out repeated URLs, files already on disk and requests beyond the queue
 * limit. For the rest, the private constructor records the URL and posts code 0 to its handler.
 * The handler starts FetchRunnable on a new thread, which writes into a temp file via download and
 * reports progress, success or failure back through the same handler. finishTask then posts the
 * notification and frees the URL so it can be enqueued again.
 */
package com.bravator.sdk.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public final class DownloadTask{
	/**
	 * Created with no Looper argument, so it is bound to the thread that constructs the task, and
	 * that thread must have a Looper.
	 */
	private Handler handler = new DownloadHandler(this);
	
	/**
	 * Incremented for each task and used as the notification id, so each task gets its own
	 * notification slot.
	 */
	private static int taskCount = 0;
	
	static Context appContext = null;
	
	static Vector<String> pendingUrls = new Vector<String>();
	
	File finalFile = null;
	File tempFile = null;
	String url = "";
	String fileName= "";
	int notificationId = 0;
	NotificationManager notificationManager = null;
	Notification notification = null;
	PendingIntent pendingIntent = null;
	
	private DownloadTask(Context context, String url, String fileName) {
		DownloadTask.appContext = context.getApplicationContext();
		String parentDir = fileName.endsWith(".apk") ? FileUtils.appsDir : FileUtils.downloadDir;
		taskCount++;
		this.url = url;
		this.notificationId = taskCount;
		this.fileName = fileName;
		this.finalFile = new File(parentDir, this.fileName);
		this.tempFile = new File(FileUtils.tempDir, this.fileName);
		
		pendingUrls.add(this.url);
		Message msg = handler.obtainMessage();
		msg.what = 0;
		handler.sendMessage(msg);
	}
	
	public synchronized static void enqueue(final Context context,final String url, final String fileName) {
		if(pendingUrls.contains(url)){
			Toast.makeText(context, fileName + "正在下载...", Toast.LENGTH_LONG).show();
			return;
		}
		String parentDir = fileName.endsWith(".apk") ? FileUtils.appsDir : FileUtils.downloadDir;
		File file = new File(parentDir, fileName);
		if (file.exists()) {
			if (fileName.endsWith(".apk")) {
				context.startActivity(buildInstallIntent(file));
			} else {
				Toast.makeText(context, fileName + "已存在:" + FileUtils.downloadDir + " 目录下", Toast.LENGTH_LONG).show();
			}
		} else if(pendingUrls.size() > 30){
			Toast.makeText(context, "当前下载队列过多,请稍后再试!", Toast.LENGTH_LONG).show();
		} else {
			new DownloadTask(context, url, fileName);
		}
	}

	static Intent buildInstallIntent(File file) {
		Uri uri = Uri.fromFile(file);
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		return intent;
	}

	final class FetchRunnable implements Runnable {

		/**
		 * Obtained when the runnable is built; what defaults to 2 (success) and is switched to -1
		 * on either failure path.
		 */
		private Message message = handler.obtainMessage();
		
		@Override
		public final void run() {

			this.message.what = 2;
			Bundle data = new Bundle();
			
			try { 
				tempFile.getParentFile().mkdirs();
				finalFile.getParentFile().mkdirs();
				if (!tempFile.exists()) {
					tempFile.createNewFile();
				}
			} catch (Exception e) {
				e.printStackTrace();
				this.message.what = -1;
				data.putString("info", "请检查储存卡!");
				this.message.setData(data);
				handler.sendMessage(this.message);
				return;
			}
			
			try {
				long total = download(url, tempFile);
				// A download that wrote zero bytes becomes an exception with no message, which is
				// reported as "failed".
				if (total > 0L) {
					this.message.setData(data);
					handler.sendMessage(this.message);
				} else {
					throw new Exception();
				}
			} catch (Exception e) {
				e.printStackTrace();
				String error = e.getMessage() == null ? "failed" : e.getMessage();
				this.message.what = -1;
				data.putString("info", error);
				this.message.setData(data);
				handler.sendMessage(this.message);
			}
		}
	}
	
	private long download(String urlString, File file) throws Exception {

		URL url = null;
		HttpURLConnection urlConn = null;
		InputStream in = null;
		FileOutputStream out = null;
		
		try {
			url = new URL(urlString);
			urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setRequestProperty("User-Agent", "PacificHttpClient");
			long startPos = 0L;
			if (startPos > 0L) {
				urlConn.setRequestProperty("RANGE", "bytes=" + startPos + "-");
			}
			urlConn.setConnectTimeout(10000);
			urlConn.setReadTimeout(20000);
			
			long total = urlConn.getContentLength();
			int responseCode = urlConn.getResponseCode();
			
			if (responseCode == 404) {
				throw new Exception("request failed...");
			}
			
			long currentAmountSum = 0L;
			long sumStep = 0L;
			in = urlConn.getInputStream();
			
			// append is false, so any content left in the temp file is overwritten.
			out = new FileOutputStream(file, false);
			byte[] buffer = new byte[4096];
			
			int size = 0;
			// 首次循环在读取前先报告一次进度
			do {
				out.write(buffer, 0, size);
				currentAmountSum += size;
				// Reports on the first pass and then about every five percent: after 0% sumStep is
				// 5, so the next report needs a percentage above 10 (11%); then sumStep is 10 and
				// the next report needs a percentage above 15.
				if (sumStep == 0 || 100L * currentAmountSum / total - 5L > sumStep) {
					sumStep += 5L;
					String percent = 100L * currentAmountSum / total + "%";
					Message msg = handler.obtainMessage();
					msg.what = 1;
					Bundle data = new Bundle();
					data.putString("info", percent);
					msg.setData(data);
					handler.sendMessage(msg);
				}
				size = in.read(buffer);
			} while (size > 0);

			return currentAmountSum;
		} finally {
			if (urlConn != null) {
				urlConn.disconnect();
			}
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}

		}
	}
	
	static void finishTask(DownloadTask task) {
		// Posts the final notification state the handler set, then removes the URL so enqueue
		// accepts it again.
		task.notificationManager.notify(task.notificationId, task.notification);
		DownloadTask.pendingUrls.remove(task.url);
	}
}
