/*
 * Shows an album list for picking an upload target and lets the signed-in user create a new album.
 * The caller passes the author id in a bundle extra. On each resume the activity compares that id
 * with the signed-in user to choose between the user's own album stream and that author's stream.
 * The album fragment lives under one fixed tag, which refresh and showAlbumFragment both look up.
 * Album creation runs as an AsyncTask that reports through toasts and refreshes the list on
 * success, and finishWithResult hands a picked album id and name back to the caller.
 */
package com.dorvinor.gui.upload;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvinor.R;
import com.dorvinor.global.GlobalSettings;
import com.dorvinor.gui.albums.AlbumsFragment;
import com.dorvinor.gui.main.BaseFragment;
import com.dorvinor.server.ServerAPI;
import com.dorvinor.server.ServerUtils;
import com.dorvinor.utils.Utils;

import java.util.Map;

public class ShowAlbumsActivity extends SherlockFragmentActivity {
	
	public final static String ALBUMS_ACTIVITY_FRAGMENT_TAG = "_albums_tag";

	public final static String PARAMS_BUNDLE_NAME = "start_id_albums";
	public final static String EXTRA_AUTHOR_ID = "author_id";
	
	/**
	 * Fills the bundle that a caller must attach under PARAMS_BUNDLE_NAME; getAuthorId reads it
	 * back.
	 */
	public static void setParams(String authorId, Bundle outBundle){
		outBundle.putString(EXTRA_AUTHOR_ID, authorId);
	}
	
	private String getAuthorId(){
		// Requires the launching intent to carry that bundle; without it, the chain throws on a
		// null bundle.
		return getIntent().getBundleExtra(PARAMS_BUNDLE_NAME).getString(EXTRA_AUTHOR_ID);
	}
	
	private ImageLoader imageLoader;
	
	public void refresh(){
		FragmentManager fm = getSupportFragmentManager();
		// The tag is "albums_" plus the tag constant, the same string showAlbumFragment uses when
		// adding the fragment; if no such fragment exists yet, nothing is refreshed.
		final BaseFragment albums_fr = (BaseFragment)fm.findFragmentByTag("albums_" + ALBUMS_ACTIVITY_FRAGMENT_TAG);
		if (albums_fr != null){
			albums_fr.refresh();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_lay);
		setTitle(getResources().getString(R.string.upload_to_album));
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Drawable d = getResources().getDrawable(R.drawable.action_bar_bg);
		getSupportActionBar().setBackgroundDrawable(d);
	}
	
	@Override
	protected void onResume() {
		// The image loader is set up on every resume, and its memory cache is cleared on every
		// pause.
		imageLoader = Utils.setupImageLoader(this);
		GlobalSettings gs = GlobalSettings.getInstanceGlobalSettings(this);
		// Own albums are shown only when a user is signed in and their uid equals the requested
		// author; otherwise the author's album stream is used.
		if (gs.isLogin() && gs.getUserUid().equals(getAuthorId()))
			showAlbumFragment(true);
		else showAlbumFragment(false);
		super.onResume();
	};
	
	@Override
	protected void onPause() {
		imageLoader.clearMemoryCache();
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//inflate menu
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.albums, menu);
        return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		//handle item clicks
        if (item.getItemId() == R.id.refresh_button) {
        	refresh();
        } else if (item.getItemId() == android.R.id.home) {
        	finish();
        } else if (item.getItemId() == R.id.add_new_album_button) {
        	Map<String, String> hitParameters = MapBuilder
    	    .createEvent("Clicks",                   // category
    	                 "Upload activity clicks",                // action
    	                 "UA: Create new album",             // label
    	                 null)            // value
    	   .build();
    	    EasyTracker.getInstance(getBaseContext()).send(hitParameters);
    	    addNewAlbum();
        } else {
        	res = super.onOptionsItemSelected(item);
        }
        return res;
	}
	
	private void addNewAlbum() {
		AlertDialog.Builder editalert = new AlertDialog.Builder(this);
		editalert.setTitle(getResources().getString(R.string.create_new_album));
		editalert.setMessage(getResources().getString(R.string.album_title));
		// Create input field
		final EditText input = new EditText(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		input.setLayoutParams(lp);
		editalert.setView(input);

		editalert.setPositiveButton(getResources().getString(R.string.create_album_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String title = input.getText().toString();
	    		// An empty title only shows a hint toast; the dialog closes without creating
	    		// anything.
	    		if (title.length() == 0)
					Toast.makeText(ShowAlbumsActivity.this.getBaseContext(), getResources().getString(R.string.create_album_input_name), Toast.LENGTH_SHORT).show();
	    		else {
	    			CreateNewAlbum cna = new CreateNewAlbum();
					cna.execute(title);
				}
			}
		});
		editalert.setNegativeButton(getResources().getString(R.string.create_album_button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		editalert.show();
	}
	
	public static final String RESULT_ALBUM_ID = "albumId";
	public static final String RESULT_ALBUM_NAME = "albumName";

	/**
	 * Packs the album id and name as extras and returns RESULT_OK to the caller before closing.
	 */
	public void finishWithResult(String albumId, String albumName) {
		Bundle conData = new Bundle();
		conData.putString(RESULT_ALBUM_ID, albumId);
		conData.putString(RESULT_ALBUM_NAME, albumName);
		Intent intent = new Intent();
		intent.putExtras(conData);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void showAlbumFragment(Boolean myAlbums) {
		FragmentManager fm = getSupportFragmentManager();
        BaseFragment albums_fr = (BaseFragment)fm.findFragmentByTag("albums_" + ALBUMS_ACTIVITY_FRAGMENT_TAG);
        // A fragment is built only the first time. If one already exists under the tag it is
        // re-attached, so the own-versus-author choice made on a later resume does not change its
        // stream.
        if (albums_fr == null) {
        	if (!myAlbums)
        		albums_fr = BaseFragment.newAlbumsFragmentInstance(ServerUtils.getAlbumsStreamUrlForUser(this.getAuthorId()), AlbumsFragment.ALBUM_CLICK_ACTION_RETURN_INFO);
            else albums_fr = BaseFragment.newAlbumsFragmentInstance(ServerUtils.getAlbumsStreamUrlMy(this), AlbumsFragment.ALBUM_CLICK_ACTION_RETURN_INFO);
            fm.beginTransaction().replace(R.id.album_Fragment, albums_fr, "albums_" + ALBUMS_ACTIVITY_FRAGMENT_TAG).commit();
        } else
        	fm.beginTransaction().attach(albums_fr).commit();
	}
	
	//-------------- фоновый процесс создания нового альбома --------------
	
	private void startCreateNewAlbum() {
		// Runs on the UI thread from onPreExecute, before the network call starts.
		Toast.makeText(this, getResources().getString(R.string.create_album_creating), Toast.LENGTH_SHORT).show();
	}
	
	private void errorCreateNewAlbum(String message) {
		Toast.makeText(this, "Error: " + message, Toast.LENGTH_SHORT).show();
	}
	
	private void doneCreateNewAlbum(String message) {
		Toast.makeText(this, getResources().getString(R.string.create_album_successful), Toast.LENGTH_SHORT).show();
		// Reloads the album fragment so the new album appears; the server message passed in is not
		// shown.
		refresh();
	}
	
	private class CreateNewAlbum extends AsyncTask<String, Void, Boolean> {
		private String mErrorMessage;
		
		@Override
	    protected void onPreExecute() {
			startCreateNewAlbum();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			ServerAPI server = ServerAPI.getInstance(getBaseContext());
			GlobalSettings gs = GlobalSettings.getInstanceGlobalSettings(getBaseContext());
			// The title is the first and only execute argument; the call uses the stored uid and
			// key of the signed-in user.
			ServerAPI.ServerData data = server.createNewAlbum(gs.getUserUid(), gs.getUserKey(), params[0]);
			// Only the status "ERR" counts as failure; any other status is treated as success, and
			// the server message is kept in either case for onPostExecute.
			if (data.status.equals("ERR")) {
				mErrorMessage = data.message;
				return false;
			} else {
				mErrorMessage = data.message;
				return true;
			} 
		}
		
		@Override
	    protected void onPostExecute(Boolean result) {
			if (result) doneCreateNewAlbum(mErrorMessage);
			else errorCreateNewAlbum(mErrorMessage);
		}
	}
	
}
