/*
 * Loads one image into an ImageView off the UI thread, with a progress bar and a blank placeholder
 * as the other two visual states. onPreExecute shows only the progress bar. doInBackground looks
 * the URL up in a lazily created CacheHelper; on a miss it downloads and decodes the image over
 * HTTP and stores any decoded bitmap back. onPostExecute then shows the image if a bitmap arrived,
 * or the placeholder if not.
 */
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class AsyncTaskImageLoader extends AsyncTask<String, Void, Bitmap>{
	
	/**
	 * Used only to build the CacheHelper on first use.
	 */
	private Context mContext;
	private CacheHelper mCacheHelper;
	private ImageView mImageView;
	private ImageView mBlankImageView;
	private ProgressBar mProgressbar;
	
	
	public AsyncTaskImageLoader(Context context, ImageView imageView, ProgressBar progress, ImageView blankImage) {
		this.mContext = context;
		this.mImageView = imageView;
		this.mBlankImageView = blankImage;
		this.mProgressbar = progress;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// views may only be touched on the UI thread
		setVisibilityInit();
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		Bitmap responsedBitmap = null;
		// Only the first argument is read, so execute must be given at least one URL or this
		// indexing throws.
		String url = urls[0];

		//check to cache first
		responsedBitmap = getCacheHelper().get(url);
		if (responsedBitmap != null) return responsedBitmap;
		
		//if there's no cache, re-loading the image
		responsedBitmap = getBitmapFromURL(url);
		// Null is never stored, so a failed download is tried again on the next load instead of
		// being remembered.
		if (responsedBitmap != null) getCacheHelper().put(url, responsedBitmap);
		
		return responsedBitmap;
	}
	
	@Override
	protected void onPostExecute(final Bitmap result) {
		// Null covers every failure alike: a network error, an exception, or data that does not
		// decode as an image.
		if (result == null) {
			setVisibilityFailed();
		} else {
			setVisibilitySuccess(result);
		}
	}

	private Bitmap getBitmapFromURL(final String url){
		Bitmap responsedBitmap = null;
		//network connection
		HttpGet httpRequest = new HttpGet(url);
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpResponse response = httpclient.execute(httpRequest);
			//read
			HttpEntity entity = response.getEntity();
			// The whole response body is copied into memory first, so decoding reads from that
			// buffer rather than from the open connection.
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			InputStream instream = bufHttpEntity.getContent();
			responsedBitmap = BitmapFactory.decodeStream(instream);
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.v("CHECK", "failed!"+url);
		} catch (IOException e) {
			e.printStackTrace();
			Log.v("CHECK", "failed!"+url);
		} finally {
			// Runs on success and after either caught exception; a new client is built for each
			// download.
			httpclient.getConnectionManager().shutdown();
		}
	 	
		return responsedBitmap;
	}
	
	private void setVisibilityInit(){
		mImageView.setVisibility(View.GONE);
		mProgressbar.setVisibility(View.VISIBLE);
		mBlankImageView.setVisibility(View.GONE);
	}
	private void setVisibilitySuccess(final Bitmap bitmap){
		mImageView.setImageBitmap(bitmap);
		mImageView.setVisibility(View.VISIBLE);
		mProgressbar.setVisibility(View.GONE);
		mBlankImageView.setVisibility(View.GONE);
	}
	private void setVisibilityFailed(){
		mImageView.setVisibility(View.GONE);
		mProgressbar.setVisibility(View.GONE);
		mBlankImageView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Called only from doInBackground, so the helper is created on the background thread.
	 */
	private CacheHelper getCacheHelper(){
		if(mCacheHelper == null)
			mCacheHelper = new CacheHelper(mContext);
		return mCacheHelper;
	}
	
}
