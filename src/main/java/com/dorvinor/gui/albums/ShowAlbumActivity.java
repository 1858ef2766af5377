/*
 * Shows one album's photos in a grid fragment, taking the album and author details from a bundle
 * stored in the starting intent under PARAMS_BUNDLE_NAME. Callers fill that bundle with setParams,
 * and onCreate reads it back to build the title and to pick which server stream the grid loads.
 * The owner's own album stream is used when the logged-in user's id matches the author id;
 * otherwise the public album stream is used. The grid fragment is found by a fixed tag, which lets
 * refresh and a recreated activity reuse the existing one instead of adding another.
 */
package com.dorvinor.gui.albums;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvinor.R;
import com.dorvinor.global.GlobalSettings;
import com.dorvinor.gui.grid.GridFragment;
import com.dorvinor.gui.main.BaseFragment;
import com.dorvinor.server.ServerUtils;

public class ShowAlbumActivity extends SherlockFragmentActivity {
	
	public static final String PARAMS_BUNDLE_NAME = "start_id_album";
	public static final String EXTRA_ALBUM_ID = "album_id";
	public static final String EXTRA_ALBUM_NAME = "album_name";
	public static final String EXTRA_AUTHOR_NAME = "author_name";
	public static final String EXTRA_AUTHOR_ID = "author_id";
	
	private ImageLoader imageLoader;
	
	// ---------------------------------------------------------------------------
	public static void setParams(String albumId, String albumName, String authorName, String authorId,  Bundle outBundle ){
		// The getters below read from the intent's bundle extra named PARAMS_BUNDLE_NAME, so this
		// bundle must be put into the intent under that name.
		outBundle.putString(EXTRA_ALBUM_ID, albumId);
		outBundle.putString(EXTRA_ALBUM_NAME, albumName);
		outBundle.putString(EXTRA_AUTHOR_NAME, authorName);
		outBundle.putString(EXTRA_AUTHOR_ID, authorId);
	}
	
	// ---------------------------------------------------------------------------
	private String getAlbumId(){
		// Precondition for all four getters: the starting intent carries the bundle extra named
		// PARAMS_BUNDLE_NAME.
		return 		getIntent().getBundleExtra(PARAMS_BUNDLE_NAME).getString(EXTRA_ALBUM_ID);		
	}
	
	// ---------------------------------------------------------------------------
	private String getAlbumName(){
		return 		getIntent().getBundleExtra(PARAMS_BUNDLE_NAME).getString(EXTRA_ALBUM_NAME);		
	}
	
	// ---------------------------------------------------------------------------
	private String getAuthorName(){
		return 		getIntent().getBundleExtra(PARAMS_BUNDLE_NAME).getString(EXTRA_AUTHOR_NAME);		
	}
	
	// ---------------------------------------------------------------------------
	private String getAuthorId(){
		return 		getIntent().getBundleExtra(PARAMS_BUNDLE_NAME).getString(EXTRA_AUTHOR_ID);		
	}
	
	// ---------------------------------------------------------------------------
	public void refresh(){
		FragmentManager fm = getSupportFragmentManager();
		// The tag is "album_" plus ALBUM_ACTIVITY_FRAGMENT_TAG, giving "album__album_tag", the
		// same tag showAlbumFragment uses when adding the grid.
		BaseFragment album_fr = (BaseFragment) fm.findFragmentByTag("album_" + ShowAlbumActivity.ALBUM_ACTIVITY_FRAGMENT_TAG);
		
		// Nothing happens if the grid has not been added yet. The cast relies on the fragment
		// under this tag being a GridFragment.
		if (album_fr != null) {
			((GridFragment) album_fr).refresh();
		}
	}
	
	// ---------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_lay);
        
        String title;
        // A non-empty author name gives a title of the form "<album> by <author>"; otherwise the
        // generic "Album" is used.
        if (getAuthorName().length() != 0)
        	title = getAlbumName() + " by " + getAuthorName();
        else title = "Album";
        setTitle(title);
        
        GlobalSettings gs;
		gs = GlobalSettings.getInstanceGlobalSettings(this);
		// The owner check needs both a login and an exact match between the stored user id and the
		// author id. It decides only which stream URL the grid loads.
		if (gs.isLogin() && (gs.getUserUid().equals(getAuthorId())))
        showAlbumFragment(getAlbumId(), true);
		else showAlbumFragment(getAlbumId(), false);
		
        imageLoader = ImageLoader.getInstance();
        
        //Show Home button on ActionBar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        //change Background of ActionBar
        Drawable d = getResources().getDrawable(R.drawable.action_bar_bg); 
        getSupportActionBar().setBackgroundDrawable(d);
    }
    
    // ---------------------------------------------------------------------------
    @Override
	protected void onPause() {
		// Empties the shared image loader's memory cache each time the activity leaves the
		// foreground.
		imageLoader.clearMemoryCache();
		super.onPause();
	}

    // ---------------------------------------------------------------------------
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu visible.
        getSupportMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
	
	// ---------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean l_bRet;
		l_bRet = true;
		// Handled items return true; any other item gets the superclass result.
		if ( item.getItemId() == R.id.refresh_button ){
			refresh();
		}
		else if(item.getItemId() == android.R.id.home){
			// The up button just finishes this activity rather than starting a parent screen.
			finish();
		}
		else
	        l_bRet = super.onOptionsItemSelected(item);

		return l_bRet;
	}
    
    // ---------------------------------------------------------------------------
    private void showAlbumFragment(String albumId, Boolean myAlbum){
    	FragmentManager fm = getSupportFragmentManager();
    	
    	BaseFragment album_fr = (BaseFragment) fm.findFragmentByTag("album_" + ALBUM_ACTIVITY_FRAGMENT_TAG);
    	// A new grid is created only when none exists under the tag, and replace puts it in the
    	// album_Fragment container. An existing fragment, such as one the fragment manager
    	// restored after recreation, is attached again instead.
    	if (album_fr == null) {
    		
    		if (!myAlbum)
        	album_fr = BaseFragment.newGridFragmentInstance(ServerUtils.getStreamUrlForUserAlbum(albumId));
    		else album_fr = BaseFragment.newGridFragmentInstance(ServerUtils.getStreamUrlMyAlbum(this, albumId));
    		
    		fm.beginTransaction()
    		.replace(R.id.album_Fragment, album_fr, "album_" + ALBUM_ACTIVITY_FRAGMENT_TAG)
    		.commit();
    	} else
    		fm.beginTransaction().attach(album_fr).commit();
    }
    
    /**
     * Suffix of the grid fragment's tag; both refresh and showAlbumFragment put "album_" in front
     * of it.
     */
    public static final String ALBUM_ACTIVITY_FRAGMENT_TAG = "_album_tag";
}
