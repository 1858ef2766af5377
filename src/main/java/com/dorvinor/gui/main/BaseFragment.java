/*
 * Base type for the app's screen fragments, with static factories that build each concrete
 * fragment and attach an argument Bundle. Every factory stores a TYPE_ code under EXTRA_TYPE,
 * along with whatever stream URL, profile id or click action that subclass needs. Because the
 * framework restores arguments, these values survive recreation of the fragment. refresh is an
 * empty hook.
 */
package com.dorvinor.gui.main;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;
import com.dorvinor.debug.Logger;
import com.dorvinor.gui.about.AboutFragment;
import com.dorvinor.gui.albums.AlbumsFragment;
import com.dorvinor.gui.grid.GridFragment;
import com.dorvinor.gui.list.ListFragmentWithTimeOffset;
import com.dorvinor.gui.login.LoginFragment;
import com.dorvinor.gui.peoples.PeoplesFragment;
import com.dorvinor.gui.profile.ProfileFragment;
import com.dorvinor.gui.profile.ProfileFullInfoFragment;
import com.dorvinor.gui.search.SearchFragment;
import com.dorvinor.gui.settings.SettingsFragment;

public class BaseFragment extends SherlockFragment {
    /**
     * Keys for the argument Bundle. Grid and list share EXTRA_STREAM_URL, while albums and peoples
     * use keys of their own.
     */
    public final static String EXTRA_TYPE = "base_fragment_type";
    public final static String EXTRA_STREAM_URL = "stream_url";
    public final static String EXTRA_PROFILE_ID = "profile_id";
    public final static String EXTRA_ALBUMS_STREAM_URL = "alb_stream_url";
    public final static String EXTRA_PEOPLES_STREAM_URL = "peopl_stream_url";
    public final static String EXTRA_ALBUMS_CLICK_ACTION = "alb_click_act";
    public final static String EXTRA_GRID_CLICK_ACTION = "grid_click_act";
    
    /**
     * There is one code per fragment class created below, and the two grid factories share
     * TYPE_GRID; the codes must stay distinct to tell fragments apart.
     */
    private final static int TYPE_GRID = 0;
    private final static int TYPE_LOGIN = 1;
    private final static int TYPE_PROFILE = 2;
    private final static int TYPE_ALBUMS = 3;
    private final static int TYPE_PEOPLES = 4;
    private final static int TYPE_SETTINGS = 5;
    private final static int TYPE_SEARCH = 6;
    private final static int TYPE_ABOUT = 7;
    private final static int TYPE_LIST = 8;
    private static final int TYPE_PROFILE_INFO = 9;

    /**
     * Does nothing here; a subclass may override it.
     */
    public void refresh() {};
    
    private int getType() {
        // getArguments is null for an instance not built by a factory below. A Bundle without this
        // key yields 0, which equals TYPE_GRID.
        return getArguments().getInt(EXTRA_TYPE);
    }
    
    public static final BaseFragment newGridFragmentInstance(String streamUrl) {
        if (Logger.LOGGER_CLASS_TYPE_FRAGMENT) Logger.v("Base Fragment", "Create new instance. streamUrl = " + streamUrl);
        GridFragment f = new GridFragment();
        
        Bundle bdl = new Bundle();
        
        bdl.putInt(EXTRA_TYPE, TYPE_GRID);
        bdl.putString(EXTRA_STREAM_URL, streamUrl);
        // Click action 0 is the default here; the two-argument overload lets callers choose
        // another.
        bdl.putInt(EXTRA_GRID_CLICK_ACTION, 0);
        
        f.setArguments(bdl);
        
        return f;
    }
    
    /**
     * Same as the one-argument form, except that the caller supplies the click action.
     */
    public static final BaseFragment newGridFragmentInstance(String streamUrl, int clickAction) {
        if (Logger.LOGGER_CLASS_TYPE_FRAGMENT) Logger.v("Base Fragment", "Create new instance. streamUrl = " + streamUrl);
        GridFragment f = new GridFragment();
        
        Bundle bdl = new Bundle();
        
        bdl.putInt(EXTRA_TYPE, TYPE_GRID);
        bdl.putString(EXTRA_STREAM_URL, streamUrl);
        bdl.putInt(EXTRA_GRID_CLICK_ACTION, clickAction);
        
        f.setArguments(bdl);
        
        return f;
    }
    
    /**
     * Sign-in carries no arguments beyond its type code; LoginActivity calls this only when no
     * login_frag fragment exists yet.
     */
    public static final BaseFragment newSigninInstance() {
        if (Logger.LOGGER_CLASS_TYPE_FRAGMENT) Logger.v("Base Fragment", "Create new instance. ");
        LoginFragment f = new LoginFragment();
        Bundle bdl = new Bundle();
        
        bdl.putInt(EXTRA_TYPE, TYPE_LOGIN);
        
        f.setArguments(bdl);
        
        return f;
    }
    
    public static final BaseFragment newSettingsInstance() {
        if (Logger.LOGGER_CLASS_TYPE_FRAGMENT) Logger.v("Base Fragment", "Create new instance. ");
        SettingsFragment f = new SettingsFragment();
        Bundle bdl = new Bundle();
        
        bdl.putInt(EXTRA_TYPE, TYPE_SETTINGS);
        
        f.setArguments(bdl);
        
        return f;
    }
    
    public static final BaseFragment newAboutInstance() {
        if (Logger.LOGGER_CLASS_TYPE_FRAGMENT) Logger.v("Base Fragment", "Create new instance. ");
        AboutFragment f = new AboutFragment();
        Bundle bdl = new Bundle();
        
        bdl.putInt(EXTRA_TYPE, TYPE_ABOUT);
        
        f.setArguments(bdl);
        
        return f;
    }
    
    public static BaseFragment newSearchInstance() {
        if (Logger.LOGGER_CLASS_TYPE_FRAGMENT) Logger.v("Base Fragment", "Create new instance. ");
        SearchFragment f = new SearchFragment();
        Bundle bdl = new Bundle();
        
        bdl.putInt(EXTRA_TYPE, TYPE_SEARCH);
        
        f.setArguments(bdl);
        
        return f;
    }
    
    public static final BaseFragment newProfileInstance(String userID) {
        if (Logger.LOGGER_CLASS_TYPE_FRAGMENT) Logger.v("Base Fragment", "Create new instance. ");
        ProfileFragment f = new ProfileFragment();
        Bundle bdl = new Bundle();
        
        bdl.putInt(EXTRA_TYPE, TYPE_PROFILE);
        // The id is stored as given, so a null id stays null in the Bundle.
        bdl.putString(EXTRA_PROFILE_ID, userID);
        
        f.setArguments(bdl);
        
        return f;
    }
    
    /**
     * Albums use their own URL and click-action keys, so AlbumsFragment must read the
     * EXTRA_ALBUMS_ keys rather than EXTRA_STREAM_URL.
     */
    public static final BaseFragment newAlbumsFragmentInstance(String albumsStreamUrl, int onAlbumClickAction) {
        if (Logger.LOGGER_CLASS_TYPE_FRAGMENT) Logger.v("Base Fragment", "Create new instance. album url = " + albumsStreamUrl);
        AlbumsFragment f = new AlbumsFragment();
        
        Bundle bdl = new Bundle();
        
        bdl.putInt(EXTRA_TYPE, TYPE_ALBUMS);
        bdl.putString(EXTRA_ALBUMS_STREAM_URL, albumsStreamUrl);
        bdl.putInt(EXTRA_ALBUMS_CLICK_ACTION, onAlbumClickAction);
        
        f.setArguments(bdl);
        
        return f;
    }
    
    public static final BaseFragment newPeoplesFragmentInstance(String peoplesStreamUrl) {
        if (Logger.LOGGER_CLASS_TYPE_FRAGMENT) Logger.v("Base Fragment", "Create new instance. peoples url = " + peoplesStreamUrl);
        PeoplesFragment f = new PeoplesFragment();
        
        Bundle bdl = new Bundle();
        
        bdl.putInt(EXTRA_TYPE, TYPE_PEOPLES);
        bdl.putString(EXTRA_PEOPLES_STREAM_URL, peoplesStreamUrl);
        
        f.setArguments(bdl);
        
        return f;
    }
    
    /**
     * Reuses the grid's EXTRA_STREAM_URL key but stores no click action.
     */
    public static final BaseFragment newListFragmentInstance(String streamUrl) {
        if (Logger.LOGGER_CLASS_TYPE_FRAGMENT) Logger.v("Base Fragment", "Create new instance. streamUrl = " + streamUrl);
        ListFragmentWithTimeOffset f = new ListFragmentWithTimeOffset();
        
        Bundle bdl = new Bundle();
        
        bdl.putInt(EXTRA_TYPE, TYPE_LIST);
        bdl.putString(EXTRA_STREAM_URL, streamUrl);
        
        f.setArguments(bdl);
        
        return f;
    }

    /**
     * Shares EXTRA_PROFILE_ID with newProfileInstance but is told apart by TYPE_PROFILE_INFO.
     */
    public static final BaseFragment newProfileFullInfoFragmentInstance(String userID) {
        if (Logger.LOGGER_CLASS_TYPE_FRAGMENT) Logger.v("Base Fragment", "Create new instance. ");
        ProfileFullInfoFragment f = new ProfileFullInfoFragment();
        Bundle bdl = new Bundle();
        
        bdl.putInt(EXTRA_TYPE, TYPE_PROFILE_INFO);
        bdl.putString(EXTRA_PROFILE_ID, userID);
        
        f.setArguments(bdl);
        
        return f;
    }
}
