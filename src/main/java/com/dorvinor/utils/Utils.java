/*
 * Static helpers for storage paths, image loading, 3D detection, dates and file deletion.
 * setupImageLoader configures the global Universal Image Loader singleton with a memory cache of a
 * tenth of the heap, and adds a disc cache only when the configured size reaches
 * GlobalSettings.MAX_CACHE_SIZE_B. clearDiscCache empties that disc cache, destroys the loader and
 * rebuilds it through setupImageLoader, then deletes the full-screen image cache folder with
 * deleteDir. Version checks pick platform APIs where the running SDK has them.
 */
package com.dorvinor.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.FIFOLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.dorvinor.R;
import com.dorvinor.debug.Logger;
import com.dorvinor.global.GlobalSettings;
import com.dorvinor.gui.fullscreen.FullScreenImageCache;
import com.dorvinor.gui.fullscreen.stereo.Stereoscope;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;

public class Utils {
    // Constants

    public static final int IO_BUFFER_SIZE = 8 * 1024;

    // Usage of private constructor.
    private Utils() {
    }

    // Methods

    @SuppressLint("NewApi")
	public static boolean isExternalStorageRemovable() {
        // Before Gingerbread the platform can't report this, so storage is treated as removable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return Environment.isExternalStorageRemovable();
        }
        return true;
    }

    public static File getExternalCacheDir(Context context) {
        if (hasExternalCacheDir()) {
            return context.getExternalCacheDir();
        }

        // Before Froyo we need to construct the external cache dir ourselves
        final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
        // For package com.dorvinor this gives the external storage path followed by
        // /Android/data/com.dorvinor/cache/.
        return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
    }

    public static boolean hasExternalCacheDir() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    
    public static ImageLoader setupImageLoader(Context ctx){
		
		
		ImageLoader imageLoader = ImageLoader.getInstance();
		
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading()
		.cacheInMemory()
		.cacheOnDisc()
		.build();
	
		final File cacheDir = StorageUtils.getCacheDirectory(ctx);
		//Get max available VM memory in bytes.
			
			int maxMemory = (int) Runtime.getRuntime().maxMemory();
			// Use 1/10th of the available memory for this memory cache.
			final int cacheSize =  maxMemory/10;
			if (Logger.LOGGER_CLASS_TYPE_MAIN)
			Logger.i("Base Activity", "cacheSize = "+cacheSize/1024/1024+" MB");

		// MAX_CACHE_SIZE_B is 1 GiB. Below it no disc cache is configured here. At or above it,
		// images go to an unlimited cache in the app cache directory, named by hash code.
		if (GlobalSettings.getInstanceGlobalSettings(ctx).getDiscCacheSizeByte() < GlobalSettings.MAX_CACHE_SIZE_B) {
			// Both builders are the same, except that this one leaves out the disc cache and its
			// file-name generator.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ctx)
			.memoryCacheExtraOptions(125, 125) // width, height
			.threadPoolSize(5)
			.threadPriority(Thread.NORM_PRIORITY -2)
			.memoryCache(new FIFOLimitedMemoryCache(cacheSize))
			.imageDownloader(new BaseImageDownloader(ctx,5000,30000)) // connectTimeout
	        										// (5 s), readTimeout (30 s)
			.defaultDisplayImageOptions(options)
			.build();
	
			imageLoader.init(config);
		}else {
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ctx)
			.memoryCacheExtraOptions(125, 125) // width, height
			.threadPoolSize(5)
			.threadPriority(Thread.NORM_PRIORITY -2)
			.memoryCache(new FIFOLimitedMemoryCache(cacheSize))
			.discCache(new UnlimitedDiscCache(cacheDir)) 
			.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
			.imageDownloader(new BaseImageDownloader(ctx,5000,30000)) // connectTimeout
	        										// (5 s), readTimeout (30 s)
			.defaultDisplayImageOptions(options)
			.build();
	
			imageLoader.init(config);
		}
			return imageLoader;
	    } 
    
    public static DisplayImageOptions getOptionsImageLoader(){
    	
    	DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.loading)
		.showImageForEmptyUri(R.drawable.loading)
		.resetViewBeforeLoading()
		.cacheInMemory()
		.cacheOnDisc()
		.build();
	
    	return options;
    	
    }
    
	/**
	 * destroy before setupImageLoader lets the singleton accept a fresh init. The full-screen
	 * cache is a separate folder, so it is removed on its own.
	 */
	public static void clearDiscCache(Context context){
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.clearDiscCache();
		imageLoader.destroy();
		setupImageLoader(context);
		
		FullScreenImageCache disCache =  new FullScreenImageCache(context,"imageCache",GlobalSettings.getInstanceGlobalSettings(context).getDiscCacheSizeByte());
		Utils.deleteDir(disCache.getCacheFolder());
		
	}
    /**
     * Native 3D counts as present exactly when a Stereoscope can be obtained. The Boolean is
     * unboxed by callers such as app_launched.
     */
    public static Boolean checkAvailableNative3D(Context context){
    	Stereoscope st = Stereoscope.getStereoscope( context,null);
    	if (st == null){
    		return false;
    	} else return true;
    }
    
    /**
     * timeStamp is in milliseconds and is formatted with the user's locale date format. Any
     * exception raised while formatting yields "xx".
     */
    public static String getDate(long timeStamp, Context ctx){
    	String s= "xx";
    	try {
    		 DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(ctx);
    		 java.sql.Date netDate = (new Date(timeStamp));
    		 s=  dateFormat.format(netDate);
      } catch (Exception ex){
    	  s = "xx";
      }
      return s;
    }
    
    /**
     * Deletes depth first, children before their directory, and stops at the first failed
     * deletion, leaving what remains. A plain file is simply deleted. Called on the cache folder,
     * it removes the folder itself too.
     */
    private static boolean deleteDir(File dir) {
    	if (dir.isDirectory()) {
    	String[] children = dir.list();
    	for (int i=0; i<children.length; i++) {
    		boolean success = deleteDir(new File(dir, children[i]));
    		if (!success) {
    		return false;
    		}
    		}
    	}
    	return dir.delete();
    	}
}
