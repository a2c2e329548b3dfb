/*
 * Runs AsyncTaskImageLoader under Robolectric against a local HTTP server. The server sends PNGs
 * the test builds itself, plus a body at /bad that is not an image. After each load the test
 * checks which single view of image, progress bar and blank view is visible. One test stops the
 * server once the first loads are done, so a later image can come only from the disk cache.
 */
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskImageLoaderTest {
	
	private Context mContext = RuntimeEnvironment.getApplication();
	private ImageView mImageView = new ImageView(mContext);
	private ProgressBar mProgressbar = new ProgressBar(mContext);
	private ImageView mBlankImageView = new ImageView(mContext);
	private HttpServer mServer;
	
	@Before
	public void setUp() throws Exception {
		// Port 0 makes the OS pick a free port, and url() reads it back.
		mServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// The request succeeds but the three bytes cannot be decoded, so this covers failure after
		// a good download.
		serve("/bad", "abc".getBytes());
		mServer.start();
	}
	
	@After
	public void tearDown() {
		mServer.stop(0);
	}
	
	private void serve(String path, byte[] body) {
		mServer.createContext(path, exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}
	
	private String servePng(String path, int width, int height) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The bitmap is fully transparent, and only its size is checked later, for example "3x2".
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		serve(path, png.toByteArray());
		return url(path);
	}
	
	private String url(String path) {
		return "http://localhost:" + mServer.getAddress().getPort() + path;
	}
	
	/** Loads the URL as a caller does, with the progress bar alone until it is done. */
	private void load(String url) throws Exception {
		AsyncTaskImageLoader loader = new AsyncTaskImageLoader(mContext, mImageView, mProgressbar, mBlankImageView);
		loader.execute(url);
		// AsyncTask runs onPreExecute inside execute on this thread, so the progress bar can be
		// checked before the background work ends.
		assertShows(mProgressbar);
		// get blocks until doInBackground returns, and idleMainLooper then runs the queued
		// onPostExecute that updates the views.
		loader.get();
		ShadowLooper.idleMainLooper();
	}
	
	private void assertShows(View shown) {
		for (View view : new View[] {mImageView, mProgressbar, mBlankImageView})
			assertEquals(view == shown ? View.VISIBLE : View.GONE, view.getVisibility());
	}
	
	private void assertImage(int width, int height, String url) throws Exception {
		load(url);
		assertShows(mImageView);
		Bitmap shown = ((BitmapDrawable) mImageView.getDrawable()).getBitmap();
		assertEquals(width + "x" + height, shown.getWidth() + "x" + shown.getHeight());
	}
	
	@Test
	public void showsTheImageOfAnImageUrl() throws Exception {
		assertImage(3, 2, servePng("/a.png", 3, 2));
	}
	
	@Test
	public void showsTheBlankViewWhenTheLoadFails() throws Exception {
		load(url("/bad"));
		assertShows(mBlankImageView);
		// Once the server is stopped the connection itself fails, so the second load covers a
		// network error.
		mServer.stop(0);
		load(url("/"));
		assertShows(mBlankImageView);
	}
	
	@Test
	public void showsCachedImagesWhenTheServerIsGone() throws Exception {
		String[] urls = {servePng("/a.png", 3, 2), servePng("/b.png", 5, 4), url("/bad")};
		for (String url : urls) load(url);
		mServer.stop(0);
		// The server is gone, so these images can only come from the cache that the first loads
		// filled.
		assertImage(3, 2, urls[0]);
		assertImage(5, 4, urls[1]);
		load(urls[2]);
		assertShows(mBlankImageView);
	}
	
}
