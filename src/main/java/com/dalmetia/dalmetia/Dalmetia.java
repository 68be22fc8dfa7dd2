/*
 * Supplies the branding values that the airsetlib library requests through BrandingInterface: app
 * identifiers, the push sender token, splash and name resource ids, notification parameters and a
 * rewrite of the starting URL. GCMIntentService reuses GOOGLE_API_TOKEN as its sender id, so the
 * two stay in step.
 */
package com.dalmetia.dalmetia;

import android.os.Bundle;

import com.selrero.airsetlib.BrandingInterface;
import com.selrero.airsetlib.MainActivity;

public class Dalmetia implements BrandingInterface {

	public static final String GOOGLE_API_TOKEN = "YOUR_GCM_SENDER_ID";

	@Override
	public String getAppId() {
		return "com.dalmetia.dalmetia";
	}

	@Override
	public int getIntAppId() {
		return MainActivity.PUSH_APP_ID_DALMETIA;
	}

	@Override
	public String getGoogleAPIToken() {
		return GOOGLE_API_TOKEN;
	}

	@Override
	public int getSplashStyleId() {
		return R.style.Splash;
	}

	@Override
	public int getSplashLayoutId() {
		return R.layout.splash;
	}

	@Override
	public int getAppNameId() {
		return R.string.app_name;
	}

	@Override
	public String brandInitialURL(String initialurl) {

		String psp = null;
		final String selreroUrl = "https://www.service.example";

		if (selreroUrl.contains("www.service.example"))
			psp = "www.brand.example";
		else if (selreroUrl.contains("www.service-staging.example"))
			psp = "brand.service-staging.example";
		else if (selreroUrl.contains("dev-host.example"))
			psp = "brand.dev-host.example";
		else if (selreroUrl.contains("test-host.example"))
			psp = "brand.test-host.example";

		if (psp!=null) {
			initialurl = initialurl + (initialurl.contains("?") ? "&" : "?") + "psp=" + psp;
		}

		return initialurl;
	}

	@Override
	public Bundle getReminderParams() {
		Bundle params = new Bundle();
		params.putInt("rTitle", R.string.app_name);
		params.putString("soundUrl","android.resource://com.dalmetia.dalmetia/2131034112");
		params.putInt("rIcon",R.drawable.notification);
		params.putString("reminderSoundUrl","android.resource://com.dalmetia.dalmetia/2131034112");
		params.putInt("reminderRIcon",R.drawable.reminder);
		return params;
	}

}
