/*
 * Runs as an IntentService, so each upload request from UploadActivity is handled on a background
 * worker thread, one intent at a time. onHandleIntent opens the file, reads the extras, creates an
 * upload notification and keeps its id in mNid, then calls ServerAPI.uploadPhoto with the user's
 * uid and key. The ProgressInputStream it passes is given this service as its listener.
 * onProgressInputStreamProgress pushes each reported percentage to the notification identified by
 * mNid, and the server's final message replaces the notification text.
 */
package com.dorvinor.gui.upload;

import android.app.IntentService;
import android.content.Intent;

import com.dorvinor.debug.Logger;
import com.dorvinor.global.GlobalSettings;
import com.dorvinor.server.ServerAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class UploadFileService extends IntentService implements ProgressInputStream.ProgressInputStreamListener {
    // Extra fields
    public static final String EXTRA_FILE_PATH = "ser_f_path";
    public static final String EXTRA_TITLE = "ser_title";
    public static final String EXTRA_TAGS = "ser_tags";
    public static final String EXTRA_DESCR = "ser_descr";
    public static final String EXTRA_ALBUM_ID = "ser_alb";
    public static final String EXTRA_TYPE = "ser_type";
    public static final String EXTRA_VISIBILITY = "ser_vis";

    // current id of the notification
    private int mNid;

    public UploadFileService() {
        // The name passed to super is used for the IntentService worker thread.
        super("dorvinor_upload");
        if (Logger.LOGGER_CLASS_UPLOAD_LOG) {
            Logger.i("Upload", "UploadFileService constructor");
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filePath = intent.getStringExtra(EXTRA_FILE_PATH);
        final File file = new File(filePath);
        if (Logger.LOGGER_CLASS_UPLOAD_LOG) {
            Logger.i("Upload", "UploadFileService onHandleIntent");
        }

        try {
            // The FileInputStream constructor is what throws FileNotFoundException, before any
            // notification exists for this file.
            ProgressInputStream in = new ProgressInputStream(new FileInputStream(file), file.length(), this);
            in.setThreshold(16 * 1024);
            GlobalSettings gs = GlobalSettings.getInstanceGlobalSettings(this);
            String albumId = intent.getStringExtra(EXTRA_ALBUM_ID);
            String title = intent.getStringExtra(EXTRA_TITLE);
            String descr = intent.getStringExtra(EXTRA_DESCR);
            String tags = intent.getStringExtra(EXTRA_TAGS);
            // Missing extras default to type 2 and visibility 1; UploadActivity always sets both.
            int photoType = intent.getIntExtra(EXTRA_TYPE, 2);
            int privacy = intent.getIntExtra(EXTRA_VISIBILITY, 1);
            // creates and shows notification for upload
            NotificationUtils notificationUtils = NotificationUtils.getInstance(getApplicationContext());
            // mNid must be set before uploadPhoto starts, because progress callbacks during the
            // upload use it to find this notification.
            mNid = notificationUtils.createUploadNotification(file.getName());
            // uploads photo to the Web
            final ServerAPI server = ServerAPI.getInstance(this);
            final ServerAPI.ServerData data = server.uploadPhoto(gs.getUserUid(), gs.getUserKey(), in, file.length(),
            		"", photoType, privacy, albumId, title, descr, tags);
            // notifies user that upload is finished
            if (data.asset != null) {
                // A non-null asset marks success. Both outcomes show data.message in the same
                // notification and differ only in the log line.
                if (Logger.LOGGER_CLASS_UPLOAD_LOG) {
                    Logger.i("Upload", "UploadFileService DONE! " + data.message);
                }
                NotificationUtils.getInstance(getApplicationContext()).updateNotificInfo(mNid, data.message, file.getName());
            }
            else {
                if (Logger.LOGGER_CLASS_UPLOAD_LOG) {
                    Logger.i("Upload", "UploadFileService ERROR! " + data.message);
                }
                NotificationUtils.getInstance(getApplicationContext()).updateNotificInfo(mNid,  data.message, file.getName());
            }
        } catch (FileNotFoundException e) {
            // No upload notification exists yet here, so a new one is created just to carry the
            // error message.
            NotificationUtils notificationUtils = NotificationUtils.getInstance(getApplicationContext());
            notificationUtils.updateNotificInfo(notificationUtils.createUploadNotification(file.getName()), e.getMessage(), file.getName());
        }
    }


    @Override
    public void onProgressInputStreamProgress(
            ProgressInputStream stream, long counter, float percent) {
        if (Logger.LOGGER_CLASS_UPLOAD_LOG) {
            Logger.i("Upload", "onProgressInputStreamProgress percent = " + percent + " id = " + mNid);
        }
        // Forwards the reported percent to the notification with id mNid.
        NotificationUtils.getInstance(getApplicationContext()).updateProgress(mNid, percent);
    }

}
