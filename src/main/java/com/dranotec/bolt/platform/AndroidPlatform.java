package com.dranotec.bolt.platform;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.util.ArrayList;

public final class AndroidPlatform extends Platform {
	private Activity activity;
	private PlatformCallback callback;
	
	public AndroidPlatform(Activity activity, PlatformCallback callback) {
		// Constructor
		this.activity = activity;
		
		this.callback = callback;
	}
	
	@Override
	public final String encode(byte[] data) {
		// Encodes binary data into a string
		return Base64.encodeToString(data, Base64.DEFAULT);
	}
	
	@Override
	public final ArrayList getPendingRequests() {
		if (callback == null) {
			return new ArrayList();
		}
		
		return callback.getPendingRequests();
	}
	
	@Override
	public final void openUrl(String url) {
		// Opens a URL in a browser
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 
 
		activity.startActivity(browserIntent);
	}
	
	@Override
	public final void handleCommand(Object[] args) {
		// Sends relevant commands to the Android PlatformCallback
		
		if (callback == null) {
			return;
		}
		
		if (((String)args[0]).equals("mode_android_1")) {
			callback.sendCommand(new Object[]{ args[1], Integer.valueOf(10001), args[2], args[3] });
			callback.flush();
		}
	}
	
	@Override
	public final byte[] decode(String data) {
		// Decodes a string into binary data
		return Base64.decode(data, Base64.DEFAULT);
	}
	
	@Override
	public final String[] loadStrings(String filename) {
		// Delegates to the callback, empty if there is none
		if (callback == null) {
			return new String[0];
		}
		
		return callback.loadStrings(filename);
	}
}
