/*
 * Turns the download's status messages into notification updates on the handler's thread, so the
 * fetch thread never touches the notification itself. Code 0 builds the ongoing notification and
 * only then starts the fetch thread. Code 1 rewrites the notification text with a progress
 * percentage. Code 2 moves the finished file into place and then either opens the installer or
 * shows a toast. Code -1 marks failure and deletes the partial file. Both end states switch the
 * notification to auto-cancel and hand off to DownloadTask.finishTask, which posts it and frees
 * the URL.
 */
package com.bravator.sdk.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

final class DownloadHandler extends Handler{
	
	/**
	 * The owning task; its notification fields are written here and read again by later messages,
	 * so code 0 must set them first.
	 */
	private DownloadTask task;
	
	DownloadHandler(DownloadTask task){
		this.task = task;
	}

	@Override
	public final void handleMessage(final Message msg) {
		Bundle data;
		Intent intent;
		String error;
		String tips;
		String info;

		switch (msg.what) {
		// Failure case: the pending intent wraps an empty Intent, so tapping only dismisses the
		// auto-cancel notification; the error text comes from the info key that FetchRunnable
		// sets.
		case -1:
			data = msg.getData();
			error = data.getString("info");
			tips = "下载失败: " + task.fileName;
			task.pendingIntent = PendingIntent.getActivity(DownloadTask.appContext, task.notificationId, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
			task.notification.tickerText = tips;
			task.notification.icon = android.R.drawable.stat_notify_error;
			task.notification.flags = Notification.FLAG_AUTO_CANCEL;
			task.notification.setLatestEventInfo(DownloadTask.appContext, task.fileName, "下载失败: " + error, task.pendingIntent);
			task.tempFile.delete();
			DownloadTask.finishTask(task);
			break;
		case 0:
			// Created before the fetch thread starts, so messages 1, 2 and -1 always find
			// notificationManager and notification set.
			task.notificationManager = (NotificationManager) DownloadTask.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
			long when = System.currentTimeMillis();
			tips = "开始下载: " + task.fileName;
			task.notification = new Notification(android.R.drawable.stat_sys_download, tips, when);
			task.pendingIntent = PendingIntent.getActivity(DownloadTask.appContext, task.notificationId, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
			task.notification.setLatestEventInfo(DownloadTask.appContext, task.fileName, "准备下载...", task.pendingIntent);
			task.notification.flags = Notification.FLAG_ONGOING_EVENT;
			task.notificationManager.notify(task.notificationId, task.notification);
			(new Thread(task.new FetchRunnable())).start();
			break;
		case 1:
			data = msg.getData();
			info = data.getString("info");
			String content = "正在下载: " + info;
			task.notification.setLatestEventInfo(DownloadTask.appContext, task.fileName, content, task.pendingIntent);
			task.notificationManager.notify(task.notificationId, task.notification);
			break;
		case 2:
			tips = "下载完毕: " + task.fileName;
			// The file moves from the temp directory to its final folder before the install intent
			// points at finalFile.
			task.tempFile.renameTo(task.finalFile);
			if (task.fileName.endsWith(".apk")) {
				intent = DownloadTask.buildInstallIntent(task.finalFile);
				DownloadTask.appContext.startActivity(intent);
				task.pendingIntent = PendingIntent.getActivity(DownloadTask.appContext, task.notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				info = "下载完毕: 100%";
			} else {
				task.pendingIntent = PendingIntent.getActivity(DownloadTask.appContext, task.notificationId, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
				info = "下载完毕: " + task.finalFile.getAbsolutePath();
				Toast.makeText(DownloadTask.appContext, info, Toast.LENGTH_LONG).show();
			}
			task.notification.tickerText = tips;
			task.notification.icon = android.R.drawable.stat_sys_download_done;
			task.notification.flags = Notification.FLAG_AUTO_CANCEL;
			task.notification.setLatestEventInfo(DownloadTask.appContext, task.fileName, info, task.pendingIntent);
			DownloadTask.finishTask(task);
		}
	}
}
