package com.bridemex.radarbot.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.radar.germany.R;
import com.bridemex.http.HttpRequestTask;
import com.bridemex.http.HttpResponse;
import com.bridemex.radarbot.BaseActivity;

/**
 * Representation of a camera and logic to obtain its image
 * 
 */
public class Camera {
	public String state;
	public String road;
	public String name;
	public String url;
	public Bitmap image;

	// internal
	private boolean loading;
	private HttpRequestTask loadTask;

	/**
	 * Callback to obtain the camera image
	 */
	public interface ImageCallback {
		void onImageLoaded(Camera camera);
	}

	private static Bitmap errorBitmap = null;

	/**
	 * Decoded once and shared by every camera. The first use needs a current activity.
	 */
	private static Bitmap getErrorBitmap() {
		if (errorBitmap == null) {
			errorBitmap = BitmapFactory.decodeResource(BaseActivity.current().getResources(), R.drawable.camera_error);
		}

		return errorBitmap;
	}

	/**
	 * Load the camera image from its url, or use the already loaded one.
	 */
	public void load(final ImageCallback listener) {
		// if image is already loaded
		if (image != null) {
			// use it
			if (listener != null) {
				listener.onImageLoaded(this);
			}

			return;
		}

		// if is not loading, start new load
		if (!loading) {
			// Set before the request starts, so a load() made while it runs starts nothing and its
			// listener is never called.
			loading = true;

			final Camera camera = this;

			loadTask = new HttpRequestTask().setMethod("GET").finish(new HttpRequestTask.ResponseListener() {

				@Override
				public void onComplete(HttpRequestTask task, byte[] responseBody, HttpResponse response) {
					// create image from bytes in response
					if (responseBody != null) {
						try {
							// Bytes that cannot be decoded give null here or throw. Both cases end
							// in the error image below.
							image = BitmapFactory.decodeByteArray(responseBody, 0, responseBody.length);
						} catch (Exception ex) {
							Log.d("+++ ERR", "Exception image");
						}
					}

					// if a problem occurred
					if (image == null) {
						// use the error image
						image = getErrorBitmap();
					}

					// inform to listener
					if (listener != null) {
						// The listener runs while loading is still true, so a reload() made from
						// inside it is ignored.
						listener.onImageLoaded(camera);
					}

					// no more loading
					loading = false;
				}

			}).sendUrl(url);
		}
	}

	/**
	 * Load a new image
	 */
	public void reload(ImageCallback listener) {
		if (!loading) {
			this.image = null;
			load(listener);
		}
	}

	/**
	 * True if image is beign loaded from Internet.
	 */
	public boolean isLoading() {
		return loading;
	}

	/**
	 * Cancel an existing image load or release cached image.
	 */
	public void release() {
		if (loading) {
			if (loadTask != null) {
				loadTask.cancel(true);
				loadTask = null;
				loading = false;
			}
		} else if (image != null) {
			// The error image is shared by all cameras, so it is never recycled and stays
			// assigned.
			if (image != errorBitmap) {
				image.recycle();
				image = null;
			}
		}
	}
}
