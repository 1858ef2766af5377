/*
 * Keeps one process-wide helper that posts and updates upload notifications with a custom progress
 * layout. createUploadNotification posts an ongoing notification and returns its id.
 * updateProgress redraws the bar for that id. updateNotificInfo replaces it with a finished,
 * dismissible notification that opens the user's profile. Notifications are kept in a map by id so
 * that later calls can modify the same RemoteViews.
 */
package com.dorvinor.gui.upload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.dorvinor.R;
import com.dorvinor.global.GlobalSettings;
import com.dorvinor.gui.profile.ProfileActivity;

import java.util.HashMap;

public class NotificationUtils {
	private static Context context;
	private NotificationManager manager;
	private static NotificationUtils instance;
	private HashMap<Integer, Notification> notifications;

	/**
	 * Next notification id; each created upload takes the current value and then advances it by
	 * one, so ids run 44, 45, 46 and so on.
	 */
	private int lastId = 44;

	/**
	 * Returns the single instance, creating it on the first call; later calls only replace the
	 * stored context, while the notification manager stays the one obtained from the first
	 * context.
	 */
	public static NotificationUtils getInstance(Context con) {
		if (instance == null) {
			instance = new NotificationUtils(con);
		}else{
			context = con;
		}
		return instance;
	}

	private NotificationUtils(Context con) {
		context = con;
		manager = (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications = new HashMap<Integer, Notification>();
	}

	public int createUploadNotification(String fileName) {
		Notification notification = new Notification(R.drawable.ic_dorvinor_launcher, context.getResources().getString(R.string.photo_uploading), System.currentTimeMillis());

		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_upload_lay);
		contentView.setProgressBar(R.id.notific_progressBar1, 100, 0, false);
		contentView.setTextViewText(R.id.notific_textView1, fileName);
		contentView.setTextViewText(R.id.notific_textView2, "");
		contentView.setImageViewResource(R.id.notific_imageView1, R.drawable.ic_dorvinor_launcher);

		notification.contentView = contentView;
		// No-clear and ongoing keep the upload notification from being swiped away while the
		// transfer runs; alert-once keeps progress re-posts silent.
		notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_ONGOING_EVENT;

		Intent notificationIntent = new Intent("");
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		notification.contentIntent = contentIntent;

		manager.notify(lastId, notification);
		notifications.put(lastId, notification);
		return lastId++;
	}

	public void updateProgress(int mNid, float percent) {
		// The id must come from createUploadNotification and still be in the map; otherwise the
		// lookup yields null and the next line throws.
		Notification notific = notifications.get(mNid);
		// The percent is truncated to an int on a 0 to 100 scale, so 42.9 shows as 42.
		notific.contentView.setProgressBar(R.id.notific_progressBar1, 100, (int) percent, false);
		manager.notify(mNid, notific);
	}

	public void updateNotificInfo(int mNid, String info, String fileName) {
		// The old entry is cancelled and a new notification is posted under the same id, with the
		// bar full and the info text shown.
		notifications.remove(mNid);
		manager.cancel(mNid);

		Notification notification = new Notification(R.drawable.ic_dorvinor_launcher, fileName + " " + info, System.currentTimeMillis());

		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_upload_lay);
		contentView.setProgressBar(R.id.notific_progressBar1, 100, 100, false);
		contentView.setTextViewText(R.id.notific_textView1, fileName);
		contentView.setTextViewText(R.id.notific_textView2, info);
		notification.contentView = contentView;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		Intent notificationIntent = new Intent(context, ProfileActivity.class);
		Bundle bdl = new Bundle();
		ProfileActivity.setParams(GlobalSettings.getInstanceGlobalSettings(context).getUserUid(), bdl);
		notificationIntent.putExtra("start_id_profile", bdl);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		notification.contentIntent = contentIntent;

		manager.notify(mNid, notification);
		notifications.put(mNid, notification);
	}
}
