/*
 * Wraps the activity's single SelreRoWebView in a pull-to-refresh container. createRefreshableView
 * either builds and configures that web view once and stores it on MainActivity, or detaches the
 * stored one from its old parent so it can be placed here. Pulling down reloads the page, and the
 * chrome client feeds page-load progress to the activity's progress bar, ending the refresh at
 * 100.
 */
package com.selrero.airsetlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

public class SelreRoPullToRefreshWebView extends PullToRefreshBase<SelreRoWebView> {
	private MainActivity selrero;
	
	private final OnRefreshListener defaultOnRefreshListener = new OnRefreshListener() {
		@Override
		public void onRefresh() {
			// Rewrites the sb flag from 1 to 0 whether it is the first or a later query parameter,
			// so "page?sb=1&x=2" reloads as "page?sb=0&x=2".
			String url = mRefreshableView.getUrl().replace("?sb=1", "?sb=0").replace("&sb=1", "&sb=0");
			mRefreshableView.loadUrl(url);
		}
	};

	private final WebChromeClient defaultWebChromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Any value below 100 only moves the progress bar; 100 both ends the refresh and sets
			// the bar full.
			if (newProgress == 100) {
				SelreRoPullToRefreshWebView.this.onRefreshComplete();
			} else {
				SelreRoPullToRefreshWebView.this.onRefreshIncomplete(newProgress);
			}
		}
	};

	public SelreRoPullToRefreshWebView(Context context) {
		super(context);
		this.setOnRefreshListener(this.defaultOnRefreshListener);
		// Setting the client after super() replaces whatever chrome client the web view already
		// carries.
		this.mRefreshableView.setWebChromeClient(this.defaultWebChromeClient);
	}

	public SelreRoPullToRefreshWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnRefreshListener(this.defaultOnRefreshListener);
		this.mRefreshableView.setWebChromeClient(this.defaultWebChromeClient);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected SelreRoWebView createRefreshableView(Context context, AttributeSet attrs) {
		// Reuse the activity's web view so it never ends up with two parents
		this.selrero = (MainActivity) context;
		SelreRoWebView webView = this.selrero.getWebView();
		if (webView == null) {
			webView = new SelreRoWebView((MainActivity) context, attrs);
			webView.setId(R.id.webview);
			webView.setWebViewClient(new SelreRoWebViewClient(this.selrero));
			webView.addJavascriptInterface(new JavascriptInterface(webView, this.selrero), "Android");
			webView.setScrollBarStyle(0);
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onConsoleMessage(String message, int lineNumber, String sourceID) {}
				
			    @Override
			    public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			        // Grants twice the space requested, so a 2 MB request raises the quota to 4
			        // MB.
			        quotaUpdater.updateQuota(spaceNeeded * 2);
			    } 
			});
			webView.requestFocus(View.FOCUS_DOWN);
			webView.setOnTouchListener(new View.OnTouchListener() {
			    @Override
			    public boolean onTouch(View v, MotionEvent event) {
			        switch (event.getAction()) {
			            case MotionEvent.ACTION_DOWN:
			            case MotionEvent.ACTION_UP:
			                // Focus is claimed on press and release, and returning false lets the
			                // web view still handle the touch itself.
			                if (!v.hasFocus()) {
			                    v.requestFocus();
			                }
			                break;
			        }
			        return false;
			    }
			});
			webView.setDownloadListener(new DownloadListener() {
				@Override
				public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
					// Downloads are passed to HttpUtils.DownloadTask along with the reported MIME
					// type and length.
					new HttpUtils.DownloadTask(SelreRoPullToRefreshWebView.this.selrero, mimetype, contentLength).execute(url);
				}
			});

			WebSettings settings = webView.getSettings();
			settings.setSupportZoom(true);
			settings.setBuiltInZoomControls(true);
			settings.setLoadsImagesAutomatically(true);
			settings.setSavePassword(false);
			settings.setJavaScriptEnabled(true);
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			settings.setAllowFileAccess(true);
			settings.setAppCacheEnabled(true);
			// An 8 MB app-cache limit, stored under a cache path built from the branding app id.
			settings.setAppCacheMaxSize(1024 * 1024 * 8);
			String appCachePath = "/data/data/" + MainActivity.getBrandingInterface().getAppId() + "/cache";
			settings.setAppCachePath(appCachePath);
			settings.setCacheMode(WebSettings.LOAD_NORMAL);
			settings.setDatabaseEnabled(true);
			settings.setDatabasePath("/data/data/" + MainActivity.getBrandingInterface().getAppId() + "/databases");
			settings.setDomStorageEnabled(true);
			// Keeps the stock user agent and appends the app version, so pages can recognise this
			// client.
			settings.setUserAgentString(settings.getUserAgentString() + " SelreRo/" + MainActivity.getVersion());
			// Storing the view makes every later call take the reuse branch instead of building
			// another one.
			this.selrero.setWebView(webView);
		} else {
			ViewGroup parent = (ViewGroup)webView.getParent();
			if(parent != null) {
				parent.removeView(webView);
			}
		}
		return webView;
	}

	public void onRefreshIncomplete(int newProgress) {
		this.selrero.setProgressVal(newProgress);
	}

	@Override
	public void onRefreshComplete() {
		super.onRefreshComplete();
		this.selrero.setProgressVal(100);
	}

	@Override
	protected boolean isReadyForPullDown() {
		// Pull-down starts only at the very top of the page, and only while the web view reports
		// that it allows pulling.
		return mRefreshableView.getScrollY() == 0 && mRefreshableView.getCanPullDown();
	}

	@Override
	protected boolean isReadyForPullUp() {
		// Content height is multiplied by the zoom scale and floored; with height 1000 at scale
		// 1.5 and a view 800 tall, pull-up is ready once scrollY reaches 700.
		float exactContentHeight = (float)Math.floor(mRefreshableView.getContentHeight() * mRefreshableView.getScale());
		return mRefreshableView.getScrollY() >= (exactContentHeight - mRefreshableView.getHeight());
	}

}
