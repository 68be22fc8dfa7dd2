package com.selrero.airsetlib;

import android.os.Bundle;

/**
 * Per-brand values; getAppId is appended to registration and logout URLs by the web view client.
 */
public interface BrandingInterface {

    public abstract int getAppNameId();
    public abstract String getAppId();
    public abstract int getIntAppId();

    /**
     * Brands the initial URL (the one passed to the Android Intent).
     * @param url
     * @return the branded URL
     */
    public abstract String brandInitialURL(String url);

    public abstract int getSplashLayoutId();
    public abstract int getSplashStyleId();
    
    public abstract String getGoogleAPIToken();
    
	public abstract Bundle getReminderParams();

}
