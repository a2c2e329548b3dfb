import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The loader's disk cache: one file for each URL in the app's cache folder.
 */
public class CacheHelper {
	
	private File mCacheDir;
	
	public CacheHelper(Context context) {
		this.mCacheDir = context.getCacheDir();
	}
	
	/**
	 * Returns the cached bitmap of the URL, or null when there is none.
	 */
	public Bitmap get(final String url){
		return BitmapFactory.decodeFile(getFile(url).getPath());
	}
	
	// one-to-one, so two URLs never share a file
	private File getFile(final String url){
		return new File(mCacheDir, URLEncoder.encode(url, StandardCharsets.UTF_8));
	}
	
}
