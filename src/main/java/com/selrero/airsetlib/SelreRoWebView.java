/*
 * Embeds the web app in a WebView and connects it to native Android UI. Native code talks to the
 * page by building JavaScript strings: callJQuery and callSelreRo guard them, tryJavascript wraps
 * them in try/catch, and callJavascriptLow posts them as javascript: URLs on the UI thread. The
 * page drives the native nav bar through setNavBar, whose JSON array supplies the titles, the
 * right button and optional toggles. Photo upload runs chooseUpload, then a camera or gallery
 * activity, then processActivityResult, then tryRotation and chooseRotation, then updateImageFile,
 * and the upload result comes back through sendSetFileResponse. Fields such as lastRecipients,
 * lastMsg and lastFileResponse hold state that injectLastRecipientsIfNeeded later replays into the
 * page.
 */
package com.selrero.airsetlib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrero.lib.json.JSONObject;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * WebView that hosts the web app and bridges it to native UI: the nav bar, photo upload from the
 * camera or gallery, and JavaScript calls into $.selrero. Most UI work is posted through
 * context.runOnUiThread.
 */
public class SelreRoWebView extends WebView {
	/**
	 * One-shot flag. setClearHistoryWhenLoaded, logout and a toggle click set it, and
	 * clearHistoryIfNeeded consumes it by clearing history once and resetting it.
	 */
	private boolean clearHistoryWhenLoaded = false;
	private String lastRecipients;
	private String lastMsg;
	private Boolean lastText;
	private Boolean lastEmail;
	private String lastUrl;
	private Uri mImageCaptureUri;
	private String lastFileResponse;
	/**
	 * Static, so every instance shares it. logout resets it to false.
	 */
	private static boolean openedToGroups = false;
	private boolean viewNeedsReload;
	/**
	 * Re-entry guard for chooseUpload and chooseRotation: either returns at once while this is
	 * set. Dialog buttons, cancelling the chooser and the start of processActivityResult clear it.
	 */
	private boolean showingChooseImage = false;
	private GestureDetector gestureDetector;
	private ProgressDialog uploadingDialog;
	private boolean inSubmit;
	private boolean canPullDown;
	private String lastSubmitMsg;
	private MainActivity context;
	/**
	 * Evaluated once at class load and true unless the server prefix equals one fixed address.
	 * When true, a failing script shows an alert with the error and the script text; otherwise
	 * errors are swallowed.
	 */
	private static final boolean SHOW_JAVASCRIPT_ALERTS = !MainActivity.getServerPrefix().equals("https://www.webhost.example");
	/**
	 * Millisecond timestamp taken just before the camera is launched. tryRotation converts it to
	 * seconds to find MediaStore rows added since then. Zero means no session was recorded, which
	 * skips that lookup.
	 */
	private long lastCameraSession;
	/**
	 * Chosen once from the SDK string parsed as an int. At level 4 or above, decodes use the
	 * purgeable options of EfficientOptionsFactory.
	 */
	private static final OptionsFactory OPTIONS_FACTORY = Integer.valueOf(android.os.Build.VERSION.SDK).intValue() >= 4 ? new EfficientOptionsFactory() : new OptionsFactory();
	public void setInSubmit(boolean s) {
		inSubmit = s;
	}
	
	public boolean getInSubmit() {
		return inSubmit;
	}
	
	public void setCanPullDown(boolean s) {
		canPullDown = s;
	}
	
	public boolean getCanPullDown() {
		return canPullDown;
	}
	
	public void setLastSubmitMsg(String msg) {
		lastSubmitMsg = msg;
	}
	
	/**
	 * Shows the pending toast once and then clears it, so later calls do nothing until
	 * setLastSubmitMsg runs again.
	 */
	public void showLastSubmitMsgIfNeeded() {
		if (lastSubmitMsg != null) {
			Toast.makeText(context, lastSubmitMsg, Toast.LENGTH_SHORT).show();
			lastSubmitMsg = null;
		}
	}
	
	public SelreRoWebView(final MainActivity context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		final MainActivity fContext = context;
		// The detector only observes touches. onTouchEvent ignores its result and still hands
		// every event to WebView, so scrolling and taps keep working. Any fling or scroll with
		// vertical movement hides the soft keyboard.
		gestureDetector = new GestureDetector(context,
			new GestureDetector.SimpleOnGestureListener() {
					
					@Override
					public boolean onDown(MotionEvent e) {
						return false;
					}
		
					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						// Compares the raw Y of the first and current events, so a purely
						// horizontal move leaves the keyboard up.
						if (e1.getRawY() != e2.getRawY()) {
							InputMethodManager imm = (InputMethodManager)fContext.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(getWindowToken(), 0);
						}
						return false;
					}
		
					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						if (e1.getRawY() != e2.getRawY()) {
							InputMethodManager imm = (InputMethodManager)fContext.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(getWindowToken(), 0);
						}
						return false;
					}
			}); }

	
	/**
	 * Causes the view history to be cleared after the next page
	 * has loaded.
	 */
	public void setClearHistoryWhenLoaded() {
		clearHistoryWhenLoaded = true;
	}
	public void setLastRecipients(String lastRecipients) {
		this.lastRecipients = lastRecipients;
	}
	public void setLastMsg(String lastMsg) {
		this.lastMsg = lastMsg;
	}
	public void setLastText(Boolean lastText) {
		this.lastText = lastText;
	}
	public void setLastEmail(Boolean lastEmail) {
		this.lastEmail = lastEmail;
	}
	public void setLastFileResponse(String r) {
		lastFileResponse = r;
	}
	public String getLastFileResponse() {
		return lastFileResponse;
	}
	public void setImageCaptureUrl(Uri mImageCaptureUri) {
		this.mImageCaptureUri = mImageCaptureUri;
	}
	public void setLastCameraSession() {
		lastCameraSession = System.currentTimeMillis();
	}
	public static void setHasOpenedToGroups(boolean openedToGroups) {
		SelreRoWebView.openedToGroups = openedToGroups;
	}
	public static boolean getHasOpenedToGroups() {
		return openedToGroups;
	}
	public void setViewNeedsReload() {
		viewNeedsReload = true;
	}
	
	/**
	 * The flag is reset before the reload is scheduled, so each setViewNeedsReload yields at most
	 * one reload, after a 500 ms delay.
	 */
	public void reloadViewIfNeeded() {
		if( viewNeedsReload ) {
			viewNeedsReload = false;
			reloadOnUIThread(500);
		}
	}
	
	public void setLastUrl(String lastUrl) {
		this.lastUrl = lastUrl;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent me)
	{ 
		gestureDetector.onTouchEvent(me);
		return super.onTouchEvent(me);
	}
	
	private static class OptionsFactory {
		public BitmapFactory.Options getOptions() {
			return new BitmapFactory.Options();
		}
	}
	
	private static class EfficientOptionsFactory extends OptionsFactory {
		@Override
		public BitmapFactory.Options getOptions() {
			// Purgeable, input-shareable options let the decoder keep full camera images in
			// reclaimable memory.
			BitmapFactory.Options retval = super.getOptions(); 
			retval.inInputShareable = true;
			retval.inPurgeable = true;
			return retval;
		}
	}
	
	/**
	 * Handles a part of activity result, but returns silently if it is otherwise not meant for the view
	 */
	public void processActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared first because chooseRotation returns early while the flag is set and would
		// otherwise never open its dialog.
		showingChooseImage = false;
		// A cancelled or failed pick returns before the page is marked dirty.
		if (resultCode != MainActivity.RESULT_OK) {
			return;
		}
		
		// Passes false, which calls $.selrero.dirty(true).
		sendDirty(false);
		String path = null;
		Bitmap bitmap = null;
		// 1: picked from the gallery, 0: taken with the camera
		if (requestCode == MainActivity.PICK_FROM_FILE) {
			// Gallery branch: resolves the content URI to a file path through the MediaStore DATA
			// column, then falls back to the URI's own path. No rotation pass runs here, and
			// bitmap stays null.
			mImageCaptureUri = data.getData();
			path = getRealPathFromURI(mImageCaptureUri);
			if (path == null)
				path = mImageCaptureUri.getPath();
		} else if (requestCode == MainActivity.PICK_FROM_CAMERA) {
			showingChooseImage = false;
			// Camera branch: uses the URI that pickFromCamera stored before launch. tryRotation
			// rotates the file in place and returns the decoded bitmap; null means nothing
			// readable was found, and the user gets a toast.
			if (mImageCaptureUri != null) {
				path = mImageCaptureUri.getPath();
				bitmap = tryRotation(path);
			}
			if (bitmap == null){
				Toast.makeText(context, context.getString(R.string.noCameraImage), 1).show();
				return;
			}
		}
		
		if (path != null) {
			File f = new File(path);
			
			// The group id is required because updateImageFile puts it in the upload URL.
			if (!f.exists() || MainActivity.getGroupId() == null)
				Toast.makeText(context, context.getString(R.string.noCameraImage), 1).show();
			else {
				chooseRotation(context, f);
			}
		}
	}
	
    /**
     * Builds the upload URL and starts HttpUtils.UploadTask on the file. The destination is
     * /Pictures/ plus the current four-digit year, URI-encoded. For example, a 2048-byte file
     * named IMG.jpg gives name=IMG.jpg and l=2048. The length is read after any rotation rewrite,
     * so it matches the bytes sent.
     */
    private void updateImageFile(File f) {
    	SimpleDateFormat df = new SimpleDateFormat("yyyy");
    	String year = df.format(new Date());
    	
    	String destPath = Utils.encodeURI("/Pictures/" + year);
		String fname = Utils.encodeURI(f.getName());
		String sUrl = MainActivity.getServerPrefix() + "/upload?g=" + MainActivity.getGroupId() + "&name=" + fname + "&un=1&noov=1&nogz=1&l=" +
				Long.toString(f.length()) +
				"&p=" + destPath;
		
		HttpUtils.UploadTask ut = new HttpUtils.UploadTask(context, this, f);
		ut.execute(new String[] { sUrl });
	}
	
	/**
	 * If we can find a bitmap at that path, we rotate it upright and
	 * write it back using JPEG compression
	 */
	private Bitmap tryRotation(String path) throws NumberFormatException {
    	// -1 means no orientation found yet. It stays -1 if neither MediaStore nor EXIF yields a
    	// value, and it is passed to Utils.rotate as is.
    	int rotation = -1;
    	
		FileInputStream fis = null;
		File f = null;
		
		try {
			f = new File(path);
			fis = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			Log.e("SelreRo", "Getting FileInputStream for " + path, e);
		}
		
		Bitmap i = null;
			if (fis != null) {
				try {
					// Decodes the whole file first. A null result skips every rotation step, and
					// null is returned to processActivityResult.
					i = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, OPTIONS_FACTORY.getOptions());
				} catch (IOException e) {
					Log.e("SelreRo", "decodeFileDescriptor for " + path, e);
				}
				finally {
					try {
						fis.close();
					} catch (IOException e) { 
						// ignore close error
					}
				}
			}
			
			if (i != null) {
				Cursor cursor = null;
				// The MediaStore rows are filtered only by date, so the file's byte size is used
				// to pick the row that describes this photo.
				long fileSize = f.length();
				try {
					String[] proj = new String[] {MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.SIZE };
					// date_added is in seconds, so the session time is divided by 1000 and one
					// second is subtracted for slack. For example, a session at 5,500 ms gives the
					// argument "4". Rows come newest first.
					cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,proj,"date_added>=?",new String[] {String.valueOf(lastCameraSession / 1000 - 1)},"date_added desc");
				    // Runs only when a session was recorded and rows exist. The first row whose
				    // SIZE column equals the file length supplies its ORIENTATION value in
				    // degrees.
				    if (cursor != null && lastCameraSession != 0 && cursor.getCount() != 0) {
				    	while (cursor.moveToNext()) {
				    		if (cursor.getLong(1) == fileSize) {
				    			rotation = cursor.getInt(0);
				    			break;
				    		}
				    	}
				    }
				}
				finally {
					if (cursor != null)
						cursor.close();
				}
				
				// Fallback to the EXIF orientation tag, mapped to degrees. Any value other than
				// the three rotations, flipped ones included, maps to 0. parseInt may throw the
				// NumberFormatException the method declares.
				if (rotation == -1) {
					ExifInterface exif;
					try {
						exif = new ExifInterface(path);
						String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
						if (orientation != null) {
							switch (Integer.parseInt(orientation)) {
							case ExifInterface.ORIENTATION_NORMAL:
								rotation = 0;
								break;
							case ExifInterface.ORIENTATION_ROTATE_90:
								rotation = 90;
								break;
							case ExifInterface.ORIENTATION_ROTATE_180:
								rotation = 180;
								break;
							case ExifInterface.ORIENTATION_ROTATE_270:
								rotation = 270;
								break;
							default:
								rotation = 0;
								break;
							}
						}
					} catch (IOException e) {
						Log.e("SelreRo", "Doing stuff", e);
					}
				}
				
				// Rotates, then overwrites the same path with JPEG at quality 100, so the preview,
				// the upload and the returned bitmap are all upright.
				i = Utils.rotate(i, rotation);
				
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(path);
					i.compress(Bitmap.CompressFormat.JPEG, 100, out);
				} catch (FileNotFoundException e) {
					Log.e("SelreRo", "While trying to rotate a camera image", e);
				}
				finally {
					Utils.silentClose(out);
				}
			}
	
		return i;
	}

	/**
	 * Not cancelable by the user. It stays until hideAnyUploadDialog, which sendSetFileResponse
	 * calls.
	 */
	public void showUploadDialog() {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				uploadingDialog = new ProgressDialog(context);
				uploadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				uploadingDialog.setMessage(context.getString(R.string.uploadingImage));
				uploadingDialog.setCancelable(false);
				uploadingDialog.show();
			}
		});
	}
	
	/**
	 * The field is cleared immediately, so repeated calls cancel only once. The local copy is what
	 * the posted runnable cancels, even if the field has been replaced by then.
	 */
	public void hideAnyUploadDialog() {
		if (uploadingDialog != null) {
			final ProgressDialog ud = uploadingDialog;
			uploadingDialog = null;
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ud.cancel();
				}
			});
		}
	}

	/**
	 * Appends the device and app ids only when the GSF package is present and the GCM registration
	 * id is non-empty; otherwise the plain logout URL is returned.
	 */
	public String getLogoutUrl() {
		String logoutUrl = MainActivity.getServerPrefix() + WebUtils.getLogoutUrl(context, MainActivity.getIsDalmetia());
        String regId = context.doesContainGsfPackage() ? GCMRegistrar.getRegistrationId(context) : "";
        if( Var.notEmpty(regId)) {
            logoutUrl += "&deviceID=" + regId + "&appID=" + MainActivity.getBrandingInterface().getAppId();
        }
        return logoutUrl;
	}
	
	/**
	 * Passes the last recipients, message and flags back to the page
	 */
	public void injectLastRecipientsIfNeeded() {
		// Passes recipients as a single-quoted, escaped JS string, or as the literal null when
		// absent or when the text contains "null".
		String recipients = (lastRecipients != null && !lastRecipients.contains("null")) ?
								"'" + escapeForJavascript(lastRecipients) + "'" : "null";
		String msg = null;
		// Becomes true when a message or a pending file response is replayed, and only then is
		// sendDirty called.
		boolean isDirty = false;
		if (lastMsg == null)
			msg = ", undefined";
		else {
			msg = ",'" + escapeForJavascript(lastMsg) + "'";
			isDirty = true;
		}
		// Every path leaves this true, so the final sendDirty always produces
		// $.selrero.dirty(false).
		boolean mustUseProgress = true;
		// Arguments are recipients, then the message or undefined, then the text flag or
		// undefined, then the email flag only when set. For example, recipients "a", no message,
		// lastText true and no lastEmail give $.selrero.injectRecipients('a', undefined,true).
		if (lastText == null)
			msg += ", undefined";
		else 
			msg += "," + lastText;
		if (lastEmail == null)
			msg += "";
		else 
			msg += "," + lastEmail;
		String cmd = "$.selrero.injectRecipients(" + recipients + msg + ")";
		callSelreRo(cmd);
		// Only recipients are cleared here. lastMsg, lastText and lastEmail keep their values for
		// the next call.
		lastRecipients = null;
		// Resends the pending upload result. sendSetFileResponse also stores it again and closes
		// any upload dialog.
		if (lastFileResponse != null) {
			sendSetFileResponse(lastFileResponse);
			isDirty = true;
			mustUseProgress = true;
		}
		if (isDirty) {
			sendDirty(mustUseProgress);
		}
	}
	
	/**
	 * Evaluates the expression only when jQuery exists. Otherwise the wrapper yields null, so
	 * calls made before the page is ready are dropped silently.
	 */
	public void callJQuery(String js) {
		tryJavascript("(window.$ ? (" + js + ") : null)");
	}
	
	public void callSelreRo(String js) {
		// Also requires $.selrero and $.mobile to exist.
		tryJavascript("((window.$ && $.selrero && $.mobile) ? (" + js + ") : null)");
	}
	
	/**
	 * Both forms wrap the expression in an immediately invoked function with try/catch, so a
	 * script error does not escape into the page.
	 */
	private void tryJavascript(String js) {
		if (SHOW_JAVASCRIPT_ALERTS) {
			// The escaped copy goes inside the single-quoted alert text, so quotes in the script
			// cannot end that string.
			String escJs = escapeForJavascript(js);
			callJavascriptLow("(function(){try{ return " + js + "} catch(e) { alert(''+e+', calling: " + escJs + "'); } })()");
		}
		else
			callJavascriptLow("(function(){try {return " + js + "} catch(e) {} })()");
	}

	/**
	 * Backslashes are doubled first, so backslashes added by the later replacements are not
	 * doubled again. For example, it's becomes it\'s.
	 */
	private static String escapeForJavascript(String js) {
		return js.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r").replace("\f", "\\f");
	}
	
	/**
	 * WebView must be driven on the UI thread, so the load is posted there, and any thread may
	 * call the methods above.
	 */
	private void callJavascriptLow(final String js) {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadUrl("javascript:" + js);
			}
		});
	}

	public void sendGroupIdAndName(final String groupId, final String groupName) {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null group id becomes newsfeed. The id goes in single quotes, and the name is
				// inserted as returned by JSONObject.quote.
				String retstr = JSONObject.quote(groupName, true, false);
				String sGroupId = (groupId == null ? "newsfeed" : groupId);
				
				callSelreRo("$.selrero.setGroupIdFromApp('" + sGroupId + "'," + retstr + ")");
			}
		});
	}
	
	public void refreshData() {
		callSelreRo("$('div[data-role=\"page\"]').trigger('refreshData')");
	}
	
	public void sendSetFileResponse(String r) {
		setLastFileResponse(r);
		// null clears the page's file response. Each branch first checks that setFileResponse
		// exists.
		if (r == null)
			callSelreRo("($.selrero.setFileResponse) ? $.selrero.setFileResponse(null) : null");
		else {
			// The first and last characters of the quoted form are stripped, and the inner text is
			// placed in single quotes.
			String retstr = JSONObject.quote(r);
			retstr = retstr.substring(1, retstr.length()-1);
			callSelreRo("($.selrero.setFileResponse) ? $.selrero.setFileResponse('" + retstr + "') : null");
		}
		// Every response, null included, closes any upload spinner.
		hideAnyUploadDialog();
	}
	
	/**
	 * The argument is inverted: sendDirty(false) sends dirty(true), and sendDirty(true) sends
	 * dirty(false).
	 */
	public void sendDirty(boolean mustUseProgress) {
		callSelreRo("$.selrero.dirty(" + !mustUseProgress + ")");
	}
	
	/**
	 * Opens up the file chooser
	 */
	public void chooseUpload(final MainActivity context) {
		if (showingChooseImage)
			return;
		showingChooseImage = true;
		// The camera path saves into public external Pictures, so without writable external media
		// the gallery opens directly.
		if (!HttpUtils.isExternalMediaWritable())
			pickFromImageGallery(context);
		else {
			String[] items = new String[] {context.getString(R.string.fromCamera), context.getString(R.string.fromGallery) };
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item, items);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
	
			builder.setTitle(context.getString(R.string.uploadTitle));
			builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item ) {
					// The item index follows the items array: 0 is the camera, 1 is the gallery.
					if (item == 0) { //pick from camera
						pickFromCamera(context);
					} else { //pick from file
						pickFromImageGallery(context);
					}
				}
			} );

			// Only cancelling clears the flag here. Choosing an item leaves it set until
			// processActivityResult clears it.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					showingChooseImage = false;
				}
			});
			
			AlertDialog dialog = builder.create();
	
			dialog.show();
		}
	}
	

	
	/**
	 * Shows the decoded image with OK, Cancel and Rotate. Rotate writes the file turned 90 degrees
	 * and calls this method again. OK starts the upload. Every button clears the guard first, so
	 * the re-entry is not blocked.
	 */
	private void chooseRotation(final MainActivity context, final File f) {
		if (showingChooseImage)
			return;
		showingChooseImage = true;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
		} catch (FileNotFoundException e1) {
			SelreRoDatabase.e("SelreRo", "Getting FileInputStream for " + f.getAbsolutePath(), e1);
		}
		
		Bitmap i = null;
			if (fis != null) {
				try {
					i = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, OPTIONS_FACTORY.getOptions());
				} catch (IOException e) {
					SelreRoDatabase.e("SelreRo", "decodeFileDescriptor for " + f.getAbsolutePath(), e);
				}
			}
			
			if (i != null) {
				final Bitmap image = i;
				
				LayoutInflater inflater = LayoutInflater.from(context);
				View view = inflater.inflate(R.layout.rotation_image, null);
				ImageView iv = (ImageView)view.findViewById(R.id.rotation_image);
				// Keeps the preview at 200 pixels high, whatever the image size.
				iv.setMaxHeight(200);
				iv.setMinimumHeight(200); // I don't know why this needs to be here
				
				iv.setImageBitmap(image);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(context.getString(R.string.rotateTitle))
				.setView(view)
					.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showingChooseImage = false;
							// The preview bitmap is recycled before the upload to free its memory;
							// the dialog no longer needs it.
							image.recycle();
							System.gc();
							updateImageFile(f);
							showUploadDialog();
						}
					})
					.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showingChooseImage = false;
							dialog.cancel();
						}
					})
					.setNeutralButton(context.getString(R.string.rotate), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							showingChooseImage = false;
							context.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Rotates the in-memory preview and overwrites the file. The
									// recursive call then decodes the file again, so each tap adds
									// 90 degrees, and four taps return to the start.
									Bitmap newImage = Utils.rotate(image, 90);
									FileOutputStream out = null;
									try {
										out = new FileOutputStream(f.getAbsolutePath());
										newImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
										out.close();
										out = null;
										newImage.recycle();
										newImage = null; 
										System.gc();
										chooseRotation(context, f);
									} catch (Exception e) {
										SelreRoDatabase.e("SelreRo", "While trying to rotate a camera image", e);
									}
									finally {
										Utils.silentClose(out);
									}
									
								}
								
							});
						}
					}).show();
			}
	}
	
	private void pickFromCamera(MainActivity context) {
		// Recorded before launch so tryRotation can find the MediaStore row the camera creates.
		setLastCameraSession();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
		// The timestamped name puts each capture in its own file under the public Pictures folder,
		// which mkdirs creates if missing.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
		String fname = df.format(new Date()) + ".jpg";
		File path = Environment.getExternalStoragePublicDirectory(  
				Environment.DIRECTORY_PICTURES
				);
		path.mkdirs();
		File file = new File(path, fname);
		Uri imageCaptureUri = Uri.fromFile( file );
        
		// Stored on the activity's web view because processActivityResult reads the capture path
		// from this URI, not from the returned intent.
		context.getWebView().setImageCaptureUrl(imageCaptureUri);
		intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, imageCaptureUri);

		try {
			// A missing camera activity is only logged.
			intent.putExtra("return-data", true);
			context.startActivityForResult(intent, MainActivity.PICK_FROM_CAMERA);
		} catch (ActivityNotFoundException e) {
			SelreRoDatabase.e("selrero", "Exception picking from Camera", e);
		}
	}
	
	/**
	 * ACTION_GET_CONTENT through a chooser returns a content URI, which the PICK_FROM_FILE branch
	 * resolves to a path.
	 */
	private void pickFromImageGallery(MainActivity context) {
		Intent intent = new Intent();

        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        context.startActivityForResult(Intent.createChooser(intent, "Complete action using"), MainActivity.PICK_FROM_FILE);
	}

	public void retryLastUrl() {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Falls back to the activity's initial URL when no last URL was recorded.
				loadUrl(lastUrl != null ? lastUrl : context.getInitialURL(false));
			}
		});
		
	}
	

	/**
	 * Reloads the current page via the UI thread after a given delay
	 * specified in milliseconds
	 */
	public void reloadOnUIThread(final int msDelay) {
		context.runOnUiThread(new Runnable() {
			int theDelay = msDelay;
			@Override
			public void run() {
				// The delay is a sleep inside the posted runnable, so it runs on the UI thread
				// just before reload.
				if (theDelay > 0)
					try {
						Thread.sleep(theDelay);
					} catch (InterruptedException e) { }
				reload();
			}
		});
	}
	/**
	 * Goes back in the history via the UI thread, or shows the menu if
	 * there is nothing to go back to
	 */
	public void goBackOnUIThread() {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Shows progress before going back. With no history, the menu is shown instead.
				if (canGoBack()) {
					context.showProgress();
					goBack();
				}
				else
					context.showMenu();
			}
		});
		
	}	

	/**
	 * Order matters: clear the static flag, show the splash, call MainActivity.logout, build the
	 * logout URL, hide the nav bar with setNavBar(null), navigate, and mark history to be cleared
	 * once the logout page has loaded.
	 */
	public void logout() {
		setHasOpenedToGroups(false);
		context.showSplash(context);
		MainActivity.logout();
		String logoutUrl = getLogoutUrl();
		setNavBar(null);
		gotoUrl(logoutUrl);
		clearHistoryWhenLoaded = true;
	}

	// Right now we make this a set of hard coded values
	private boolean isSubmit(String rightTitle) {
		// Exact, case-sensitive titles. Post counts as a submit but is absent from
		// hidesTitleBarInLandscape.
		return (rightTitle != null && (
				rightTitle.equals("Save") ||
				rightTitle.equals("Add") ||
				rightTitle.equals("Done") ||
				rightTitle.equals("Post") ||
				rightTitle.equals("Send")
				));
	}
	
	/**
	 * The same titles as isSubmit, minus Post.
	 */
	private boolean hidesTitleBarInLandscape(String rightTitle) {
		return (rightTitle != null && (
				rightTitle.equals("Save") ||
				rightTitle.equals("Add") ||
				rightTitle.equals("Done") ||
				rightTitle.equals("Send")
				));
	}
	
	private void submit() {
		// Fires validateAndSubmit on the first form, so the page does its own validation before
		// submitting.
		callSelreRo("$('form:first').trigger('validateAndSubmit')");
	}
	
	public void groupCreated(final String gi, String msg) {
	    new AlertDialog.Builder(context)
	    .setTitle(context.getString(R.string.groupCreatedTitle))
		.setMessage(msg)
   		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
		  		groupCreatedDone(gi);
			}
   		})
	    .show();
	    // Runs right after the dialog is shown, not when OK is pressed.
	    MainActivity.getAdb().refresh(context);
	}
	
	private void groupCreatedDone(String gi) {
		gotoUrl(MainActivity.getServerPrefix() + "/Mobile/Members.jsp?gi=" + gi);
	}
	
	/**
	 * rightUrl takes one of these forms: submit, javascript:expr, recipients:expr, or a
	 * server-relative path. Splitting on ":" keeps only the second part, so javascript:foo() runs
	 * foo(), and a:b:c runs only b. Progress is shown for every form.
	 */
	private void gotoRightUrl(final String rightUrl) {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// special submit case
				if (rightUrl.equals("submit")) {
					submit();
				}
				else if (rightUrl.startsWith("javascript")) {
					String[] urlParts = rightUrl.split(":");
					if( urlParts.length > 1 ) callJQuery(urlParts[1]);
					else Log.w("SelreRo.web","rightClick: Expected more than 1 element in page stack");
				}
				else if (rightUrl.startsWith("recipients")) {
					String[] urlParts = rightUrl.split(":");
					if ( urlParts.length > 1 ) callJQuery(urlParts[1]);
					else Log.w("SelreRo.web","rightClick: Expected more than 1 element in page stack");
				}
				else gotoUrl(MainActivity.getServerPrefix() + rightUrl);
				context.showProgress();
			}
		});
	}
	
	public void dirty() {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Turns the right button on and gives it the submit style. setNavBar disabled it
				// on submit pages.
				LinearLayout rightButton = (LinearLayout)context.findViewById(R.id.navBarButtonImage);
				TextView rightButtonText = (TextView)context.findViewById(R.id.navBarRightText);
				rightButton.setEnabled(true);
				rightButton.setBackgroundResource(R.drawable.submit_button_selector);
				rightButtonText.setTextColor(getResources().getColor(R.color.white));
			}
			
		});
	}
	/**
	 * Reads the array as: 0 center title, 2 right title, 3 right URL, then 4 to 7 left URL, right
	 * URL, left title, right title. Index 1 is never read. With fewer than 4 items everything
	 * stays empty, and with 4 to 7 only the first group is read. A parse error is logged and the
	 * empty defaults stay.
	 */
	public void setNavBar(final String navBarElements) {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean canGoBack = canGoBack();
				String centerTitle = "";
				String rightTitle = "";
				String ru = "";
				String toggleLeftUrl = "";
				String toggleRightUrl = "";
				String toggleLeftTitle = "";
				String toggleRightTitle = "";

				try {
					if (navBarElements != null) {
						JSONArray json = new JSONArray(navBarElements);
						if (json.length() >= 4) {
							centerTitle = json.getString(0);
							rightTitle = json.getString(2);
							ru = json.getString(3);
						}
						if (json.length() >= 8) {
							toggleLeftUrl = json.getString(4);
							toggleRightUrl = json.getString(5);
							toggleLeftTitle = json.getString(6);
							toggleRightTitle = json.getString(7);
						}
					}
				} catch (JSONException e) {
					SelreRoDatabase.e("SelreRo.web", "Parsing for nav bar:" + navBarElements, e);
				}
				final String rightUrl = ru;

				boolean isSubmit = isSubmit(rightTitle);
				boolean isPost = isSubmit && rightTitle.equalsIgnoreCase(context.getString(R.string.navBarPost));
				// The nav bar shows only when the user is logged in and there is a title, a
				// toggle, a right title or history to go back to.
				boolean showNavBar = MainActivity.getHasLoggedIn() && (Var.notEmpty(centerTitle) || Var.notEmpty(toggleLeftUrl) || Var.notEmpty(toggleRightUrl) 
											|| Var.notEmpty(rightTitle) || canGoBack());
				boolean isLandscape = SelreRoWebView.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
				// The title bar hides when the user is logged out, or in landscape with Save, Add,
				// Done or Send on the right.
				boolean hideTitleBar = !(MainActivity.getHasLoggedIn() && (!isLandscape || !hidesTitleBarInLandscape(rightTitle)));

				LinearLayout titleBar = (LinearLayout)context.findViewById(R.id.titleBar);
				// check title bar exists
				if (titleBar != null)
					titleBar.setVisibility(hideTitleBar ? View.GONE : View.VISIBLE);

				LinearLayout navBar = (LinearLayout)context.findViewById(R.id.navBar);
				// Visibility is changed only when it differs from the current state.
				boolean wasShowingNavBar = navBar.getVisibility() == View.VISIBLE;
				if (showNavBar != wasShowingNavBar)
					navBar.setVisibility(showNavBar ? View.VISIBLE : View.GONE);

				LinearLayout backImage = (LinearLayout)context.findViewById(R.id.navBarBackImage);
				backImage.setVisibility(canGoBack() ? View.VISIBLE : View.INVISIBLE);

				if (canGoBack) {
					TextView backText = (TextView)context.findViewById(R.id.navBarBackText);
					// The back label reads Cancel on submit pages other than Post, and Back
					// elsewhere.
					backText.setText((isSubmit && !isPost) ? R.string.navBarCancel : R.string.navBarBack);
					backImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							goBack();
						}
					});
				}

				LinearLayout rightImage = (LinearLayout)context.findViewById(R.id.navBarRightImage);
				LinearLayout rightButton = (LinearLayout)context.findViewById(R.id.navBarButtonImage);
				TextView rightButtonText = (TextView)context.findViewById(R.id.navBarRightText);

				int rightImageVisibility = View.GONE;
				int rightButtonVisibility = View.GONE;

				// Needs both a title and a URL. Post uses the image view; other titles use the
				// button, which starts disabled on submit pages until dirty() enables it.
				if (Var.notEmpty(rightTitle) && Var.notEmpty(rightUrl)) {
					rightImage.setVisibility(View.VISIBLE);
					if (isPost) {
						rightImageVisibility = View.VISIBLE;
						// Post doesn't use the button
						rightImage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								gotoRightUrl(rightUrl);
							}
						});
					} else {
						rightButtonVisibility = View.VISIBLE;
						
						rightButton.setEnabled(!isSubmit);
						// Some icon changes based on being on submit page
						rightButton.setBackgroundResource(R.drawable.button_selector);
						rightButtonText.setTextColor(getResources().getColor(isSubmit ? R.color.disabledText : R.color.darkGrayA));
						
						rightButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								gotoRightUrl(rightUrl);
							}
						});
					}
					
					// treat Add as Done
					if (rightTitle.equals("Add"))
						rightTitle = context.getString(R.string.navBarDone);
					
					// Add is shown as the localized Done, and the button text is always
					// uppercased.
					rightButtonText.setText(rightTitle.toUpperCase());
				}
				rightImage.setVisibility(rightImageVisibility);
				rightButton.setVisibility(rightButtonVisibility);

				TextView center = (TextView)context.findViewById(R.id.navBarTitle);
				LinearLayout centerComp = (LinearLayout)context.findViewById(R.id.navBarCenterComp);
				
				// A path-like title is shown as a breadcrumb. For example, /Groups/Photos becomes
				// Groups > Photos.
				if (centerTitle != null && centerTitle.startsWith("/"))
					centerTitle = centerTitle.substring(1).replace("/", " > ");
				
				if (!Var.notEmpty(toggleLeftUrl) && !Var.notEmpty(toggleRightUrl)) {
					centerComp.setVisibility(View.GONE);
					center.setVisibility(View.VISIBLE);
					center.setText(centerTitle);
				}
				else {
					centerComp.setVisibility(View.VISIBLE);
					center.setVisibility(View.GONE);
					
					TextView liveToggle, deadToggle;
					liveToggle = (TextView)context.findViewById(R.id.navBarToggleRight);
					deadToggle = (TextView)context.findViewById(R.id.navBarToggleLeft);
					
					liveToggle.setText(toggleRightTitle.toUpperCase());
					deadToggle.setText(toggleLeftTitle.toUpperCase());
					
					// The toggle that has a URL is live and gets the click
					// listener that switches to its page
					int deadRes = R.drawable.toggle_left_sel;
					int liveRes = R.drawable.toggle_right_selector;
					int newDeadRes = R.drawable.toggle_right_sel;
					final String fCenterUrl;
					// Exactly one toggle is live. The left one is live when it has a URL, and the
					// views and drawables are swapped to match; otherwise the right one is live.
					// Only the live toggle gets a click listener.
					if (Var.notEmpty(toggleLeftUrl)) {
						TextView t = deadToggle;
						deadToggle = liveToggle;
						liveToggle = t;
						deadRes = R.drawable.toggle_right_sel;
						liveRes = R.drawable.toggle_left_selector;
						newDeadRes = R.drawable.toggle_left_sel;
						fCenterUrl = toggleLeftUrl;
					}
					else
						fCenterUrl = toggleRightUrl;
					
					final int fNewDeadRes = newDeadRes;
					liveToggle.setBackgroundResource(liveRes);
					deadToggle.setBackgroundResource(deadRes);
					
					liveToggle.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// On click the live toggle takes the selected drawable. A javascript:
							// URL runs the text after the prefix; any other URL loads /Mobile plus
							// the URL and clears history after it loads.
							v.setBackgroundResource(fNewDeadRes);
							if (fCenterUrl.startsWith("javascript:"))
								callSelreRo(Var.right(fCenterUrl, "javascript:"));
							else {
								clearHistoryWhenLoaded = true;
								gotoUrl(MainActivity.getServerPrefix() + "/Mobile" + fCenterUrl);
							}
						}
					});
				}
			}
		});
	}

	public void clearHistoryIfNeeded() {
		if (clearHistoryWhenLoaded) {
			clearHistoryWhenLoaded  = false;
			clearHistory();
		}
	}
	public void gotoNotificationUrlFor(String groupId, String postId, int messageCount) {
		MainActivity.setBadge(0);
		// More than one message opens the notifications list. Otherwise, including a count of 0,
		// it opens that post, and the app is switched to STREAM.
		String tUrl = (MainActivity.getServerPrefix() + "/Mobile/" + (messageCount > 1 ? "Notifications.jsp" : "PostEdit.jsp?gi=" + groupId + "&pid=" + postId + "&sb=1&rn=1"));

		/* Show My Stream only in case there is one notification. */
		if( messageCount <= 1 ) 
		    MainActivity.setApp( App.STREAM );
		loadUrl(tUrl);
	}

	public void gotoUrl(final String url) {
		context.runOnUiThread(new Runnable() {
			// Posted with a 1 ms sleep before the load, so the load happens in a later UI-thread
			// turn, never inline.
			int theDelay = 1;
			@Override
			public void run() {
				if (theDelay > 0) {
					try {
						Thread.sleep(theDelay);
					} catch (InterruptedException e) {
					}
				}
				String theUrl = url;

				loadUrl(theUrl);
			}
		});
	}
	
	/**
	 * Looks up the file path of a content URI
	 */
	public String getRealPathFromURI(Uri contentUri) {
		// Returns the DATA column of the first row, or null when the query yields no cursor or no
		// rows. getColumnIndexOrThrow throws if the column is missing, and the cursor is closed in
		// every case.
		String[] proj = { android.provider.MediaStore.Images.Media.DATA };
		String s = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query( contentUri, proj, null, null, null );
			if (cursor != null && cursor.getCount() > 0) {
			    int columnIndex = cursor.getColumnIndexOrThrow( android.provider.MediaStore.Images.Media.DATA );
			    cursor.moveToFirst();
			    s = cursor.getString( columnIndex );
			}
		}
		finally {
			if (cursor != null)
				cursor.close();	
		}
	    return s;
	}
}
