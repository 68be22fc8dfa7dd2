/*
 * Static helpers shared across the app: string slicing around a marker, URL classification, phone
 * and email validation, SMS sending with toast feedback, symmetric string encryption, bitmap
 * rotation and a device check. The URL checks strip any query with left, take the last segment
 * with rightBack, and then look it up in a lowercase set that is filled lazily from its matching
 * array. sendSMS relies on validateMobileNumber, which in turn relies on the length checks in
 * isUSNumber and isInternationalNumber. encrypt and decrypt share the same key field and cipher
 * settings, so bytes from one are readable only by the other.
 */
package com.selrero.airsetlib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Utils extends WebViewClient {
	
	// 24-byte AES key
	private static byte[] aesKey = 
		{(byte) 0,(byte) 0,(byte) 0,(byte) 0,(byte) 0,(byte) 0,(byte) 0,(byte) 0,
		 (byte) 0,(byte) 0,(byte) 0,(byte) 0,(byte) 0,(byte) 0,(byte) 0,(byte) 0,
		 (byte) 0,(byte) 0,(byte) 0,(byte) 0,(byte) 0,(byte) 0,(byte) 0,(byte) 0};
	
	public Utils() {		
	}
		
	/**
	 * Returns the text before the first match, or the whole string when there is none; for
	 * example, left("a.jsp?x=1", "?") gives "a.jsp".
	 */
	static public String left(String s, String match) {
		int p = s.indexOf(match);
		if (p >= 0) {
			return s.substring(0, p);
		}
		return s;
	}

	/**
	 * Returns the text after the first match, skipping the match itself; without a match, the
	 * input comes back unchanged.
	 */
	public static String right(String s, String match) {
		int p = s.indexOf(match);
		if (p >= 0) {
			return s.substring(p + match.length());
		}
		return s;
	}

	/**
	 * Same as right but splits at the last match; for example, rightBack("/p/Event.jsp", "/")
	 * gives "Event.jsp".
	 */
	public static String rightBack(String s, String match) {
		int p = s.lastIndexOf(match);
		if (p >= 0) {
			return s.substring(p + match.length());
		}
		return s;
	}

	/**
	 * Rotates around the bitmap's centre. A null bitmap or zero degrees returns the input
	 * untouched. When a new bitmap is made, the original is recycled, so callers must use only the
	 * returned bitmap afterwards.
	 */
	public static Bitmap rotate(Bitmap b, int degrees) {
		if (degrees != 0 && b != null) {
			Matrix m = new Matrix();
			m.postRotate(degrees, (float) b.getWidth() / 2,
					(float) b.getHeight() / 2);
			try {
				Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
						b.getHeight(), m, true);
				if (b != b2) {
					b.recycle();
					b = b2;
				}
			} catch (OutOfMemoryError ex) {
				// No memory to rotate; pass the error on to the caller.
				throw ex;
			}
		}
		return b;
	}

	public static void silentClose(OutputStream os) {
		if (os != null) {
			try {
				os.close();
			} catch (IOException ex) {
				// ignore the exception
			}
		}
	}
		
	private static final String[] imageTypes = { "gif", "jpg", "jpeg", "png" };
	/**
	 * Each set like this one starts empty and is filled from its array on the first lookup through
	 * isUrlIn.
	 */
	private static Set<String> imageTypeSet = new HashSet<String>();

	private static final String[] siteTypes = { "jsp", "do" };
	private static Set<String> siteTypeSet = new HashSet<String>();
	
	private static final String[] musicTypes = { "mp3", "m4a", "wma", "aac", "wav" };
	private static Set<String> musicTypeSet = new HashSet<String>();
	
	private static final String[] playlistTypes = { "xspf" };
	private static Set<String> playlistTypeSet = new HashSet<String>();
	
	
	private static final String[] isRefreshablePages = {
		"Activity.jsp","Cool.jsp","Event.jsp","Files.jsp","Item.jsp","List.jsp",
		"Lists.jsp","Members.jsp","Notifications.jsp","Polling.jsp","PostEdit.jsp",
		"Social.jsp"};
	
	private static Set<String> refreshablePageSet = new HashSet<String>();

	/**
	 * The set is filled only while it is empty, so each array is copied in once; both sides are
	 * lowercased, which makes matching case-insensitive.
	 */
	private static boolean isUrlIn(String url, String [] a, Set<String> s) {
		
		// Initialize the set
		if (s.size() == 0) {
			for (String t : a) s.add(t.toLowerCase());
		}
		
		// Now return whether the item is in the set
		return s.contains(url.toLowerCase());
	}

	/**
	 * Worked example: "h/x/Photo.JPG?s=1" becomes "h/x/Photo.JPG", then "JPG", then "jpg", which
	 * is in the image set. A URL with no dot is compared whole.
	 */
	public static boolean isSuffixIn(String url, String [] a, Set<String> s) {
		// Clean up the url and look for an extension
		return isUrlIn(rightBack(left(url,"?"),"."), a, s);
	}
	
	/**
	 * Worked example: "h/Event.jsp?id=4" becomes "Event.jsp" and matches the lowercased
	 * refreshable set; a trailing slash leaves an empty name that matches nothing.
	 */
	public static boolean isPageIn(String url, String [] a, Set<String> s) {
		// Clean up the url and look for the page name
		return isUrlIn(rightBack(left(url,"?"),"/"), a, s);
	}

	public static boolean isMusicUrl(String url) {
		return isSuffixIn(url, musicTypes, musicTypeSet);
	}

	public static boolean isPlaylistUrl(String url) {
		return isSuffixIn(url, playlistTypes, playlistTypeSet);
	}

	public static boolean isWebSiteUrl(String url) {
		return isSuffixIn(url, siteTypes, siteTypeSet);
	}

	public static boolean isImageUrl(String url) {
		return isSuffixIn(url, imageTypes, imageTypeSet);
	}

	public static boolean isPageRefreshable(String url) {
		return isPageIn(url, isRefreshablePages, refreshablePageSet);
	}

	/**
	 * Null gives an empty string. URLEncoder uses form encoding, so a space becomes "+". If
	 * encoding fails, the original unencoded value is returned.
	 */
	public static String encodeURI(String v) {
		String s = v == null ? "" : v;
		if (v != null) {
			try {
				s = URLEncoder.encode(v, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// We do not expect this case, but we log the condition.
				SelreRoDatabase.e("selrero",
						"Unexpected UTF-8 encoding unrecognized", e);
			}
		}
		return s;
	}


	/**
	 * Only bitmap backgrounds are changed; other drawable types and a missing background are left
	 * as they are.
	 */
	public static void fixBackgroundRepeat(View view) {
		Drawable bg = view.getBackground();
		if (bg != null) {
			if (bg instanceof BitmapDrawable) {
				BitmapDrawable bmp = (BitmapDrawable) bg;
				bmp.mutate(); // make sure that we aren't sharing state
								// anymore
				bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			}
		}
	}
	
	/**
	 * The input must not be null. Only a 10-character value is reformatted, for example
	 * "5551234567" becomes "(555)123-4567"; any other length is returned unchanged.
	 */
	public static String formatPhoneNumber(String mobileNumber) {
		if (mobileNumber.length() == 0) {
			mobileNumber = "";
		} else {
			if (isUSNumber(mobileNumber)) {
				mobileNumber = "(" + mobileNumber.substring(0, 3) + ")"
						+ mobileNumber.substring(3, 6) + "-"
						+ mobileNumber.substring(6, 10);
			}
		}
		return mobileNumber;
	}

	/**
	 * Requires a letter or digit first, then letters, digits and . _ - ' + before the @, then a
	 * domain with at least one dot-separated label after the first.
	 */
	private static Pattern emailAddressPattern =
		Pattern.compile("[A-Za-z0-9][\\.A-Za-z0-9_\\-\\'\\+]*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+");
		
	public static String validateMobileNumber(String mobileNumber) {
		String number = null;
		if (mobileNumber == null) {
			number = null;
		} else if (mobileNumber.equals("5554") || mobileNumber.equals("5556")) {
			// Emulator override
			number = mobileNumber;
		} else {
			// Strips spaces, hyphens, parentheses, dots and underscores; for example, "(555)
			// 123-4567" becomes "5551234567".
			number = mobileNumber.replaceAll("[ \\-\\(\\)\\._]", "");
			// Rejects any other character left over, including a leading "+", so only plain digit
			// strings of 10 to 24 characters survive.
			if (!number.equals(number.replaceAll("[^0-9]", ""))) {
				number = null;
			} else if (!isUSNumber(number) && !isInternationalNumber(number)) {
				number = null;
			}
		}
		return number;
	}
		
	/**
	 * Returns the trimmed address when it matches the pattern, null when it does not, and null for
	 * null input.
	 */
	public static String validateEmailAddress(String emailAddress) {
		String address = emailAddress;
		if (emailAddress != null) {
			address = emailAddress.trim();
			if(!emailAddressPattern.matcher(address).matches()) {
				address = null;
			}
		}
		return address;
	}
	
	public static boolean isUSNumber(String mn) {
		return mn != null && mn.length() == 10;
	}
	/**
	 * The range includes 10, so every number that passes isUSNumber also passes here.
	 */
	public static boolean isInternationalNumber(String mn) {
		return mn != null && mn.length() >= 10 && mn.length() <= 24;
	}
	
	public static boolean supportsSMS(String mobileNumber) {
		return isUSNumber(mobileNumber) || isInternationalNumber(mobileNumber);
	}
	
	/**
	 * Return true if an attempt is made to send the message.
	 */
	public static boolean sendSMS(
			Activity context,
			String phoneNumber,
			String message,
			PendingIntent sentPI) {
		// Devices without the telephony feature get a toast and a false result before any number
		// is checked.
		boolean hasSms = context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_TELEPHONY);
		boolean sent;
		if (hasSms) {
			String validPhoneNumber = validateMobileNumber(phoneNumber);
			if (validPhoneNumber != null) {
				try {
					SmsManager sms = SmsManager.getDefault();
					sms.sendTextMessage(validPhoneNumber, null, message,
							sentPI, null);					
					sent = true;
				} catch (Throwable t) {
					Log.e("SelreRo", "Exception sending message: ", t);
					toast(context, R.string.smsException);
					sent = false;
				}
			} else {
				Log.w("SelreRo",
						"Failed to send to invalid phone number: "
								+ phoneNumber);
				toast(context, R.string.smsBadPhone);
				sent = false;
			}
		} else {
			toast(context, R.string.noSmsAvailable);
			sent = false;
		}
		return sent;
	}
	
	/* sendSMS runs on InviteMembers' worker thread: its toasts are made on the UI thread. */
	private static void toast(final Activity context, final int resId) {
		context.runOnUiThread(new Runnable() { public void run() { Toast.makeText(context, resId, Toast.LENGTH_SHORT).show(); } });
	}

	//encrypt
	public static byte[] encrypt(String s) {
		byte []rv = null;
		try {
			byte[] k = aesKey;
			SecretKeySpec key = new SecretKeySpec(k, "AES");
			
			Cipher cipher = Cipher.getInstance(MainActivity.EC_STRATEGY, "BC");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			
			byte[] input = s.getBytes();
			
			byte[] cipherText = new byte[cipher.getOutputSize(input.length)];
			int ctLength = cipher.update(input, 0, input.length, cipherText, 0);
			ctLength += cipher.doFinal(cipherText, ctLength);
			
			rv = new byte[ctLength];
			System.arraycopy(cipherText, 0, rv, 0, ctLength);
		}
		 catch (Exception e) {
			SelreRoDatabase.e("SelreRo", "Unexpected problem", e);
		}
		return rv;
	}
	
	//decrypt
	public static String decrypt(byte[] b) {
		String rv = null;
		try {
			byte[] k = aesKey;
			SecretKeySpec key = new SecretKeySpec(k, "AES");
			
			Cipher cipher = Cipher.getInstance(MainActivity.EC_STRATEGY, "BC");
			cipher.init(Cipher.DECRYPT_MODE, key);
			
			int bLen = b.length;
			
			byte[] plainText = new byte[cipher.getOutputSize(bLen)];          
			int ptLength = cipher.update(b, 0, bLen, plainText, 0);
			ptLength += cipher.doFinal(plainText, ptLength);
			
			rv = new String(plainText, 0, ptLength);
		}
		 catch (Exception e) {
			SelreRoDatabase.e("SelreRo", "Unexpected problem", e);
		}
		return rv;
	}

	/**
	 * Compares Build.MANUFACTURER exactly, and Build.MODEL either exactly or by its "KF" prefix.
	 */
	public static boolean isKindleFire() {
		boolean answer;
		if (Build.MANUFACTURER.equals("Amazon")
				&& (Build.MODEL.equals("Kindle Fire") ||
					Build.MODEL.startsWith("KF"))) {
			answer = true;
		} else {
			answer = false;
		}
		return answer;
	}

}
