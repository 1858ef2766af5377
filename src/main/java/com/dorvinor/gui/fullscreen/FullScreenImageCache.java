package com.dorvinor.gui.fullscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.dorvinor.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Disk cache of the full-screen pictures each 3D mode makes, one lossless PNG file per key in a
 * folder of the app's cache dir (external while it is mounted or can't be removed). After each
 * put the oldest files go until the folder holds at most maxBytes.
 */
public class FullScreenImageCache {
	private final File mCacheFolder;
	private final int mMaxBytes;

	public FullScreenImageCache(Context context, String folder, int maxBytes) {
		final String cachePath = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				|| !Utils.isExternalStorageRemovable() ? Utils.getExternalCacheDir(context).getPath()
				: context.getCacheDir().getPath();
		mCacheFolder = new File(cachePath, folder);
		mMaxBytes = maxBytes;
	}

	public File getCacheFolder() {
		return mCacheFolder;
	}

	public boolean containsKey(String key) {
		return getFile(key).exists();
	}

	public Bitmap getBitmap(String key) {
		return BitmapFactory.decodeFile(getFile(key).getPath());
	}

	public void put(String key, Bitmap bitmap) {
		mCacheFolder.mkdirs();
		File file = getFile(key);
		try {
			OutputStream out = new BufferedOutputStream(new FileOutputStream(file), Utils.IO_BUFFER_SIZE);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			file.delete();
		}
		trim();
	}

	private File getFile(String key) {
		return new File(mCacheFolder, String.valueOf(key.hashCode()) + ".png");
	}

	private void trim() {
		File[] files = mCacheFolder.listFiles();
		if (files == null) return;
		long size = 0;
		for (File f : files) {
			size += f.length();
		}
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		for (int i = 0; i < files.length && size > mMaxBytes; i++) {
			size -= files[i].length();
			files[i].delete();
		}
	}
}
