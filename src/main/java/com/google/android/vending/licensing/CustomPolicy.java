package com.google.android.vending.licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Used by {@link LicenseChecker} to determine whether a user should have access
 * to the application. The Policy uses the last server response as well as
 * timing information to determine whether access should be allowed.
 * 
 * A licensed response grants access for a grace period; retry responses are
 * tolerated until the grace period has passed and the retries are used up.
 */
public class CustomPolicy implements Policy {

	/**
	 * Both constants are long, so products built from them use long arithmetic and do not overflow
	 * int.
	 */
	private static final long MILLIS_PER_MINUTE = 60 * 1000;
	private static final long MILLIS_PER_DAY = 1000 * 60 * 60 * 24;
	/**
	 * 90 days is 90 * 86,400,000 = 7,776,000,000 ms, which only fits because MILLIS_PER_DAY is a
	 * long.
	 */
	private static final long graceTime = 90*MILLIS_PER_DAY; // 90 days
	private static final int maxRetries = 10;
	
	// Until a response has been stored, treat the last result as a retry response
	private static final int DEFAULT_LAST_RESULT = 291;
	/**
	 * Evaluated once at class load, not per instance. Until a response is stored this is a day
	 * old, so allowAccess() returns false.
	 */
	private static final String DEFAULT_LAST_RESPONSE_TIME = Long.toString(System.currentTimeMillis() - MILLIS_PER_DAY);
	private static final String DEFAULT_NEXT_CHECK_TIME = Long.toString(System.currentTimeMillis());
	private static final String DEFAULT_NUMBER_OF_RETRIES = Integer.toString(maxRetries);
	
    /**
     * The persistent storage used to keep the Policy state:
     * the last known response, its time, the next check time and the retry count
     */
    private static final String PREFS_FILE = "com.android.vending.licensing.CustomPolicy";
    private static final String PREF_LAST_RESULT = "lastResult";
    private static final String PREF_LAST_RESPONSE_TIME = "lastResponseTime";
    private static final String PREF_NUMBER_OF_RETRIES = "noOfRetries";
    private static final String PREF_NEXT_CHECK_TIME = "nextCheckTime";
    
    private PreferenceObfuscator mPreferences;
    private int lastResult;
    private long lastResponseTime;
    private long nextCheckTime;
    private int numberOfRetries;

	public CustomPolicy(Context context, Obfuscator obfuscator) {
		// Import values from preferences
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        mPreferences = new PreferenceObfuscator(sp, obfuscator);
        // A stored value that is not a number makes parseInt/parseLong throw NumberFormatException
        // here.
        lastResult = Integer.parseInt(mPreferences.getString(PREF_LAST_RESULT, Integer.toString(DEFAULT_LAST_RESULT)));
        lastResponseTime = Long.parseLong(mPreferences.getString(PREF_LAST_RESPONSE_TIME, DEFAULT_LAST_RESPONSE_TIME));
        nextCheckTime = Long.parseLong(mPreferences.getString(PREF_NEXT_CHECK_TIME, DEFAULT_NEXT_CHECK_TIME));
        numberOfRetries = Integer.parseInt(mPreferences.getString(PREF_NUMBER_OF_RETRIES, DEFAULT_NUMBER_OF_RETRIES));
	}

	private void logValues() {
        // Shows only day of month and time at a fixed GMT+1 offset, whatever the device time zone.
        SimpleDateFormat df = new SimpleDateFormat("dd HH:mm:ss", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT+1"));
		Log.i("DRM", "allowAccess: " + df.format(System.currentTimeMillis()) + ", " + lastResult + ", LastResponseTime: " + df.format(lastResponseTime) + ", nextCheckTime: " + df.format(nextCheckTime) + ", retries: " + numberOfRetries);
	}

	@Override
	public void processServerResponse(int response,	ResponseData rawData) {
		lastResult = response;
		lastResponseTime = System.currentTimeMillis();
		// A retry response leaves nextCheckTime unchanged, so an earlier licensed grace period
		// still applies. Other codes change only the result and its time.
		if(response == 256) {
			// Licensed: grant access for the grace period
			nextCheckTime = lastResponseTime + graceTime;
			numberOfRetries = 0;
		} else if(response == 561) {
			// Not licensed: no grace and no retries left
			nextCheckTime = lastResponseTime;
			numberOfRetries = maxRetries;
		} else if (response == 291) {
			numberOfRetries++;
		}
	    // All four values are written before the single commit, so they are persisted together.
	    mPreferences.putString(PREF_LAST_RESULT, "" + lastResult);
	    mPreferences.putString(PREF_LAST_RESPONSE_TIME, Long.toString(lastResponseTime));
	    mPreferences.putString(PREF_NEXT_CHECK_TIME, Long.toString(nextCheckTime));
	    mPreferences.putString(PREF_NUMBER_OF_RETRIES, Integer.toString(numberOfRetries));
	    mPreferences.commit();
	}

	@Override
	public boolean allowAccess() {
		boolean retValue = false;
		// Access is only granted when the last response arrived within the last minute. Any result
		// other than the three handled codes also gives false.
		if(lastResponseTime >= System.currentTimeMillis()-MILLIS_PER_MINUTE) {
			if(lastResult == 256) 
				retValue = true; // true, licensed user has fresh access
			else if(lastResult == 561)
				retValue = false;
			else if(lastResult == 291) {
				if(System.currentTimeMillis() < nextCheckTime)
					retValue = true; // true, licensed user has grace access but we want to check again automatically
				else if (numberOfRetries < maxRetries)
					retValue = true; // true, licensed user has grace access
				else 
					retValue = false;
			}
		}
		return retValue;
	}

}
