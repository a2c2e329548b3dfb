/*
 * Keeps a disk cache of bitmaps in the app's cache folder, one PNG file per URL, named by the
 * URL-encoded URL. put writes the file and get decodes it back, and both find it through getFile,
 * so a URL always maps to the same file.
 */
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

/**
 * The loader's disk cache: one file for each URL in the app's cache folder.
 */
public class CacheHelper {
	
	private File mCacheDir;
	
	public CacheHelper(Context context) {
		// Android may clear this folder when storage runs low, so any entry can vanish between put
		// and get.
		this.mCacheDir = context.getCacheDir();
	}
	
	/**
	 * Returns the cached bitmap of the URL, or null when there is none.
	 */
	public Bitmap get(final String url){
		return BitmapFactory.decodeFile(getFile(url).getPath());
	}
	
	public void put(final String url, final Bitmap bitmap){
		try (FileOutputStream out = new FileOutputStream(getFile(url))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			// The failure is only logged and the caller never learns of it, so a later get finds
			// nothing usable.
			e.printStackTrace();
			Log.v("CHECK", "failed!"+url);
		}
	}
	
	// one-to-one in Android's default UTF-8, so two URLs never share a file; encode(String, Charset) needs API 33
	private File getFile(final String url){
		return new File(mCacheDir, URLEncoder.encode(url));
	}
	
}
