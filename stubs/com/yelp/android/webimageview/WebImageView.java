/*
 * Stand-in for com.yelp.android.webimageview.WebImageView (Yelp WebImageView, 2013): an ImageView
 * that shows its loading drawable until the image at its URL, fetched off the main thread by
 * ImageLoader, arrives. A result for any URL other than the current one is dropped.
 */
package com.yelp.android.webimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class WebImageView extends ImageView {
	private int loadingResId;
	private String imageUrl;

	public WebImageView(Context context) {
		super(context);
	}

	public WebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLoadingDrawable(int resId) {
		loadingResId = resId;
		setImageResource(resId);
	}

	/** Loads and shows the image at url; null drops any pending load. */
	public void setImageUrl(String url) {
		imageUrl = url;
		if (url == null)
			return;
		Bitmap cached = ImageLoader.getCached(url);
		if (cached != null) {
			setImageBitmap(cached);
			return;
		}
		if (loadingResId != 0)
			setImageResource(loadingResId);
		ImageLoader.load(url, this);
	}

	/** Called on the main thread when the image at url has loaded. */
	void onImageLoaded(String url, Bitmap bitmap) {
		if (url.equals(imageUrl))
			setImageBitmap(bitmap);
	}
}
