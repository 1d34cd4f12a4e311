package com.dranotec.bolt.platform;

import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.GameError;

import java.awt.Desktop;
import java.net.URI;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Base64;

public final class DesktopPlatform extends Platform {
	
	public DesktopPlatform() {
		// Constructor
	}
	
	@Override
	public final String encode(byte[] data) {
		// Encodes binary data into a string
		return Base64.encodeBase64String(data);
	}
	
	@Override
	public final ArrayList getPendingRequests() {
		return new ArrayList();
	}
	
	@Override
	public final void openUrl(String url) {
		// Opens a URL in a browser
		try {
			Desktop.getDesktop().browse(URI.create(url));
			
		} catch (Exception e) {
			GameError error = GameError.fromKey("generic_warning");
			error.addDetail(GameError.stackTraceToString(e));
			Event.dispatch(new Event(null, EventType.ERROR, "generic_warning", error));
		}
	}
	
	@Override
	public final void handleCommand(Object[] args) {
		// Commands are not handled on desktop
	}
	
	@Override
	public final byte[] decode(String data) {
		// Decodes a string into binary data
		return Base64.decodeBase64(data);
	}
	
	@Override
	public final String[] loadStrings(String filename) {
		// Nothing to load on desktop
		return new String[0];
	}
}
