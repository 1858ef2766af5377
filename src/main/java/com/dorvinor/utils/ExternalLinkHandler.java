/*
 * Turns a dorvinor.com link into the matching screen. openUrlPage shows a progress dialog and
 * picks image, album or profile by the URL prefix, and each route ends by dismissing that dialog.
 * Album ids open at once, while image ids and user nicks are first resolved on the server by an
 * AsyncTask. That task's onPostExecute, on the UI thread, calls openImage, openUser or errorData.
 * Each opener sets the current activity's intent action to MAIN and starts the target activity
 * with its parameters packed in a Bundle.
 */
package com.dorvinor.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.dorvinor.R;
import com.dorvinor.global.CustomDialog;
import com.dorvinor.gui.albums.ShowAlbumActivity;
import com.dorvinor.gui.fullscreen.FullScreenActivity;
import com.dorvinor.gui.profile.ProfileActivity;
import com.dorvinor.server.ServerAPI;
import com.dorvinor.server.ServerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Opens an image, album or user profile from a dorvinor.com link. The context has to be an Activity,
 * since every path casts it to one.
 */
public class ExternalLinkHandler {
	private Context mContext;
	/**
	 * Created in openUrlPage and dismissed by every opener and by errorData, so those may only run
	 * after openUrlPage.
	 */
	private ProgressDialog mDialog;
	private String mUrl;

	public ExternalLinkHandler(Context ctx, String url) {
		mContext = ctx;
		mUrl = url;

	}

	public void openUrlPage() {

		mDialog = ProgressDialog.show(mContext, "", mContext.getResources()
				.getString(R.string.loading), false);

		if (mUrl.contains("http://dorvinor.com/image/")) {
			// открывает изображение
			String imageId = mUrl.substring("http://dorvinor.com/image/".length());

			ImageInfoDownloader infoLoader = new ImageInfoDownloader();
			infoLoader.execute(imageId);
		} else if (mUrl.contains("http://dorvinor.com/album/")) {
			// открывает альбом

			String albumId = mUrl.substring("http://dorvinor.com/album/".length());

			openAlbum(albumId);
		} else if (mUrl.contains("http://dorvinor.com/")) {
			// открывает профиль пользователя

			String userNick = mUrl.substring("http://dorvinor.com/".length());

			UserIdDownloader idDownloader = new UserIdDownloader();
			idDownloader.execute(userNick);
		} else {
			// Links outside the site just close the progress dialog and open nothing.
			mDialog.dismiss();
		}
	}

	private void openImage(List<Map<String, String>> list) {
		mDialog.dismiss();

		((Activity) mContext).getIntent().setAction("android.intent.action.MAIN");

		Bundle bdl = new Bundle();
		FullScreenActivity.setParams(0, list, null, bdl);

		Intent i = new Intent(mContext, FullScreenActivity.class);
		i.putExtra("start_id_fs", bdl);
		mContext.startActivity(i);
	}

	private void openAlbum(String albumId) {
		mDialog.dismiss();
		((Activity) mContext).getIntent().setAction("android.intent.action.MAIN");
	
		Bundle bdl = new Bundle();
		// The album id fills both of the first two parameters, and the other two are empty
		// strings.
		ShowAlbumActivity.setParams(albumId, albumId, "", "", bdl);

		Intent i = new Intent(mContext, ShowAlbumActivity.class);
		i.putExtra("start_id_album", bdl);
		mContext.startActivity(i);

	}

	private void openUser(String userId) {
		mDialog.dismiss();
		((Activity) mContext).getIntent().setAction("android.intent.action.MAIN");
		
		Bundle bdl = new Bundle();
		ProfileActivity.setParams(userId, bdl);

		Intent i = new Intent(mContext, ProfileActivity.class);
		i.putExtra("start_id_profile", bdl);
		mContext.startActivity(i);
	}

	private void errorData(String msg) {
		mDialog.dismiss();
		// The second button gets an empty label and no listener; OK again sets the activity
		// intent's action to MAIN.
		CustomDialog cDialog = new CustomDialog(mContext, mContext
				.getResources().getString(R.string.error_title), msg, "OK", "",
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((Activity) mContext).getIntent().setAction(
								"android.intent.action.MAIN");
					}
				}, null);
		cDialog.setCancelable(false);
		cDialog.show();

	}

	private class ImageInfoDownloader extends
			AsyncTask<String, Void, List<Map<String, String>>> {
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the write visible
		 * on the UI thread.
		 */
		private String mErrorMessage;

		@Override
		protected List<Map<String, String>> doInBackground(String... params) {

			ServerAPI server = ServerAPI.getInstance(mContext);

			ServerAPI.ServerData sData = server.downloadPicsStream(
					ServerUtils.getOnePhotoStreamById(params[0], mContext), 0,
					1);

			// A null result marks failure for onPostExecute. A success with zero images gives an
			// empty, non-null list that still goes to openImage.
			if (sData.status.equals("ERR")) {

				mErrorMessage = sData.message;
				return null;
			} else {

				List<Map<String, String>> arrayMap = null;
				ServerAPI.ServerDataImageInfo[] images = (ServerAPI.ServerDataImageInfo[]) sData.asset;
				arrayMap = new ArrayList<Map<String, String>>();

				for (int i = 0; i < images.length; i++) {

					// Flattens one image into string values: counts by string concatenation,
					// is_liked as "1" or "0", and created, taken as seconds, times 1000 into the
					// millisecond form that getDate formats.
					Map<String, String> rowMap = new HashMap<String, String>();

					rowMap.put("id", images[i].id);
					rowMap.put("title", images[i].title);
					rowMap.put("views", "" + images[i].views);
					rowMap.put("likes", "" + images[i].likes);
					rowMap.put("like",
							(images[i].is_liked ? "1" : "0"));
					rowMap.put("privacy", "" + images[i].privacy);
					rowMap.put("u_name", images[i].user.name);
					rowMap.put(
							"created",
							Utils.getDate(images[i].created * 1000L,
									mContext));
					rowMap.put("tags", images[i].tags);
					rowMap.put("u_id", images[i].user.id);
					rowMap.put("categor", images[i].categories);
					rowMap.put("awards", images[i].awards);
					rowMap.put("descript", images[i].description);
					rowMap.put("comments", "" + images[i].commentsCount);

					arrayMap.add(rowMap);
				}
				return arrayMap;
			}

		}

		@Override
		protected void onPostExecute(List<Map<String, String>> arrayMap) {
			if (arrayMap != null) {
				openImage(arrayMap);
			} else {
				errorData(mErrorMessage);
			}

		}

	}

	private class UserIdDownloader extends AsyncTask<String, Void, String> {
		private String mErrorMessage;

		@Override
		protected String doInBackground(String... params) {
			ServerAPI server = ServerAPI.getInstance(mContext);

			ServerAPI.ServerData sData = server.downloadUserInfoByNick(params[0]);

			// Same contract as the image task: null sends the stored server message to errorData,
			// otherwise the nick resolves to the user id that openUser needs.
			if (sData.status.equals("ERR")) {
				// возвращаеть ошибку
				mErrorMessage = sData.message;
				return null;
			} else {

				ServerAPI.ServerDataFullUserInfo data = (ServerAPI.ServerDataFullUserInfo) sData.asset;

				return data.id;
			}
		}

		@Override
		protected void onPostExecute(String userId) {

			if (userId != null) {
				openUser(userId);
			} else {
				errorData(mErrorMessage);
			}

		}
	}

}
