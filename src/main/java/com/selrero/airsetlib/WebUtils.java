/*
 * Builds URLs for the server prefix that MainActivity supplies, reads named values from the cookie
 * store that CookieManager keeps for that prefix, and percent-encodes text for URLs. Login and
 * logout URLs are assembled from the login page path, the push and ref parameters taken from the
 * activity, and an optional psp parameter chosen by the host. Parameter encoding defaults to the
 * UTF-8 charset that getCharset returns, through URLEncoder. A separate character-level encoder is
 * used to embed a whole URL as the ref value of the logout URL.
 */
package com.selrero.airsetlib;

import android.util.Log;
import android.webkit.CookieManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WebUtils {
	
    // The character set for i18n
    public static String getCharset() {
    	return "UTF-8";
    }
    
	/**
	 * Gives "?ref=" plus the URL-encoded page, for use as the first query parameter.
	 */
	public static String getMobileRefForPage(String page) {
		return encodeUrlParam("ref", page, false, true);
	}	
	
	/**
	 * A later parameter starts with "&" here, because encode is passed as false.
	 */
	public static String getMobileRefForPage(String page, boolean isSubsequentParameter) {
		return encodeUrlParam("ref", page, isSubsequentParameter, false);
	}
	
	/**
	 * Each separator depends on what is already in the URL: the ref parameter starts with "?" only
	 * when the push parameters have none, and psp does the same check on the whole URL so far.
	 */
	public static String getLoginPage(MainActivity context, boolean isDalmetia) {
		String sitePrefix = MainActivity.getServerPrefix();
		StringBuffer url = new StringBuffer(sitePrefix);
		url.append("/Mobile/Login.jsp");
		String pushParams = context.getPushParams(false);
		url.append(pushParams);
		String refParam = context.getRefParam(pushParams.contains("?"));
		url.append(refParam);
		if (isDalmetia) {
			// Append the psp parameter
			url.append((url.toString().contains("?")?"&":"?")+"psp=");
			// Determine what domain we're using
			if (sitePrefix.contains("www.site-one.example")) {
				url.append("www.partner-one.example");
			} else if (sitePrefix.contains("www.site-two.example")) {
				url.append("partner.site-two.example");
			} else if (sitePrefix.contains("dev-host.example")) {
				url.append("partner-dev.example");
			} else if (sitePrefix.contains("www.site-three.example")) {
				url.append("partner.site-three.example");
			}
		}
		// If isDalmetia is set and no listed host matches, the URL ends with an empty psp value.
		return url.toString();
	}
	
	/**
	 * The "?" replacement is needed because encodeURIComponent keeps characters from 0x30 to 0xFF
	 * and '?' is 0x3F, so without it the login URL's query would leak into the logout query.
	 */
	public static String getLogoutUrl(MainActivity context, boolean isDalmetia) {
		String loginUrl = getLoginPage(context, isDalmetia);
		return "/logoutAction.do?ref="+encodeURIComponent(loginUrl).replace("?", "%3F");
	}	
	
	/**
	 * Returns 0 when the badge cookie is missing, and also when it is not a whole number, after
	 * logging a warning.
	 */
	public static int getBadgeCountFromCookie() {
		String sCookieVal = getCookieValue("badge");
		if (sCookieVal != null) {
			try {
				return Integer.parseInt(sCookieVal);
			} catch (NumberFormatException nfe) {
				Log.w("SelreRo", "Trying to get badge from cookie "+sCookieVal, nfe);
			}
		}
		return 0;
	}
	
	public static String getCookieValue(String cookieName) {
		String cookie = CookieManager.getInstance().getCookie(MainActivity.getServerPrefix());
		return getCookieValue(cookie, cookieName);
	}
	
	/**
	 * Entries are split on ";" and then on "="; the last matching name wins, an entry such as "b="
	 * has no second part and is skipped, and only the part before a second "=" is kept, so "b=x=y"
	 * gives "x".
	 */
	public static String getCookieValue(String cookie, String cookieName) {
		String sCookieVal = null;
		if (cookie != null) {
			String[] cookies = cookie.split(";");
			String[] cookieAndVal = null;
			for (String s : cookies) {
				cookieAndVal = s.split("=");
				if (cookieAndVal != null && cookieAndVal.length >= 2
						&& cookieAndVal[0] != null && cookieAndVal[1] != null) {
					if (cookieAndVal[0].trim().equals(cookieName)) {
						sCookieVal = cookieAndVal[1].trim();
					}
				}
			}
		}
		return sCookieVal;
	}
	
	/**
	 * Each char from 0x30 to 0xFF, plus '.', is kept, and any other char becomes '%' and its
	 * lowercase hex code; e.g. space gives "%20", tab gives "%09", '/' gives "%2f", and a char
	 * above 0xFF such as 0x20AC gives "%20ac".
	 */
	public static String encodeURIComponent(String value) {
		if (value != null) {
			final char[] content = new char[value.length()];
			value.getChars(0, value.length(), content, 0);
			final StringBuffer result = new StringBuffer(content.length + 50);
			for (int i = 0; i < content.length; ++i) {
				int bVal = content[i];
				if (bVal >= 0x30 && bVal <= 0xFF||bVal == 0x2E) { //return original character
					result.append(content[i]);
				} else {	// Convert the character to HEX
					result.append("%");
					if (bVal < 0x10) { // Fill the leading 0 for one digit hex.
						result.append("0");
					}
					result.append(Integer.toHexString(bVal));
				}
			}
			return result.toString();
		} else {
			return null;
		}
	}
	
	public static String encodeUrlParam(String name, String value, 
			boolean isSubsequentParameter, boolean encode) {
		return encodeUrlParam(name, value, isSubsequentParameter, encode, getCharset());
	}

	public static String encodeUrlParam(String name, String value, 
			boolean isSubsequentParameter, boolean encode, String charset) {
		// A later parameter starts with "&amp;" when encode is set, for use inside markup, and
		// with "&" otherwise.
		StringBuffer urlParam = new StringBuffer(isSubsequentParameter?(encode?"&amp;":"&"):"?");
		urlParam.append(name).append("=").append(encodeUrlParam(value, charset));
		return urlParam.toString();
	}
	
	public static String encodeUrlParam(String s) {
		return encodeUrlParam(s, getCharset());
	}
	
	/**
	 * Null becomes ""; a null charset falls back to UTF-8; URLEncoder turns spaces into '+'; if
	 * the charset is unsupported, the error is logged and s is returned unencoded.
	 */
	public static String encodeUrlParam(String s, String charset) {
		if (s == null) {
			s = "";
		} else {
			if (charset == null) {
				charset = WebUtils.getCharset();
			}
			try {
				s = URLEncoder.encode(s, charset);
			} catch (UnsupportedEncodingException e) {
				SelreRoDatabase.e("SelreRo", "Decoding URL", e);
			}
		}
		return (s);
	}		
	
}
