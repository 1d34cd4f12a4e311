/*
 * Turns a string key into an error record holding a message and a severity. The first call to
 * fromKey fills two static tables, one of warnings and one of criticals, which every later call
 * reuses. Callers can then attach detail lines to a record, and getDetails hands back a copy of
 * them. stackTraceToString is a separate helper that renders an exception's stack trace as text.
 */
package com.dranotec.bolt;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Generates and stores information about a Bolt-defined error or warning.
 *
 */
public final class GameError {

	/**
	 * Both tables stay null until the first fromKey call fills them with key-to-message strings.
	 */
	private static HashMap warnings;
	private static HashMap criticals;
	
	private String key;
	private String message;
	private Severity severity;
	
	/**
	 * Detail lines appended by addDetail, kept in the order they were added.
	 */
	private ArrayList details;
	
	
	private GameError(String key, String message, Severity severity) {
		this.key = key;
		this.message = message;
		this.severity = severity;
		details = new ArrayList();
	}
	
	/**
	 * Prints the full trace into an in-memory writer and returns the collected text.
	 */
	public static String stackTraceToString(Exception e) {
		
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw); 
		e.printStackTrace(pw);
		
		return sw.toString();
	}
	
	@SuppressWarnings("unchecked")
	public static GameError fromKey(String key) {
		
		// Only criticals is tested, but both tables are created together here, so warnings is
		// never null once criticals is set.
		if(criticals == null) {
			
			warnings = new HashMap();
			criticals = new HashMap();
			
			warnings.put("generic_warning", "Generic warning: Something went awry.");
			warnings.put("display_resolution_low", "Unable to set a desired resolution. The display has defaulted to the next smallest resolution.");
			warnings.put("graphics_load_fail", "There was a problem loading one or more graphics resources.");
			warnings.put("sound_load_fail", "There was a problem loading one or more sound resources.");
			warnings.put("font_load_fail", "There was a problem loading one or more font resources.");
			warnings.put("data_load_fail", "There was a problem loading one or more data resources.");
			warnings.put("external_data_load_fail", "There was a problem loading one or more external data resources.");
			warnings.put("bad_asset_path", "The path to an asset was incorrect or malformed.");
			warnings.put("bad_frame_data", "An animation contained bad frame data.");
			warnings.put("file_write_fail", "There was a problem opening/creating/writing to a file.");
			warnings.put("screenshot_write_fail", "There was a problem while taking a screenshot.");
			warnings.put("purchase_fail", "There was a problem completing a purchase.");
			warnings.put("mac_fullscreen_fail", "Due to a bug in LWJGL regarding retina display, fullscreen cannot be enabled on Macs at this time.");
			
			criticals.put("unknown", "There was an unspecified, unplanned error. Sorry about that!");
			criticals.put("unknown_mega_fail", "There was a rather large unspecified, unplanned error. Sorry about that!");
			criticals.put("display_resolution_impossible", "Unable to set resolution. Monitor detected as smaller than 960x540. The system does not meet the minimum requirements for the game.");
			criticals.put("display_resolution_fail", "Unable to set resolution. Failed to set resolution for unknown reasons.");
			
			criticals.put("no_xdata", "No extension data module was defined.");
			criticals.put("data_read_fail", "There was an internal problem writing data.");
			criticals.put("data_write_fail", "There was an internal problem writing data.");
			criticals.put("data_cast_fail", "There was a problem casting data.");
			criticals.put("data_bad_format", "There was a problem loading/deserializing data.");
			criticals.put("data_bad_tag", "There was a problem deserializing data due to an unknown tag.");
			criticals.put("file_read_fail", "There was a problem reading a file.");
			
			criticals.put("bad_sound_asset_type", "Invalid sound asset type.");
			criticals.put("bad_sound_asset", "There was a problem constructing a sound resource due to an invalid asset.");
			
			criticals.put("event_throw_fail", "There was a problem throwing an event.");
			
			criticals.put("scene_init_fail", "There was an exception while initializing the scene.");
			criticals.put("logic_fail", "There was an exception during game logic.");
			criticals.put("draw_fail", "There was an exception during drawing.");
			criticals.put("abstract_instantiation_error", "There was an attempt to instantiate an abstract class. Don't do that!");
		}
		
		String message = null;
		// The severity starts as CRITICAL, and only a hit in the warnings table lowers it.
		Severity severity = Severity.CRITICAL;
		
		// A null key or the literal "null" yields the unknown_mega_fail message at CRITICAL, while
		// the stored key stays as passed.
		if(key == null || key.equals("null")) {
			message = (String)criticals.get("unknown_mega_fail");
		}
		else {
			
			// Criticals are checked before warnings, so a key present in both tables would come
			// out as CRITICAL. For example, "sound_load_fail" misses here, is found in warnings,
			// and gives a WARNING with that table's message.
			if(criticals.containsKey(key)) {
				message = (String)criticals.get(key);
			}
			else {
				
				if(warnings.containsKey(key)) {
					severity = Severity.WARNING;
					message = (String)warnings.get(key);
				}
				else {
					
					// An unknown key becomes its own message: fromKey("my_error") gives the
					// message "my_error" with CRITICAL severity.
					message = key;
				}
			}
		}
		
		return new GameError(key, message, severity);
	}
	
	public final String getKey() {
		return key;
	}
	
	public final void addDetail(String detail) {
		details.add(detail);
	}
	
	public final String getMessage() {
		return message;
	}
	
	public final Severity getSeverity() {
		return severity;
	}
	
	
	public final ArrayList getDetails() {
		// Returns a new list, so changes made by the caller do not affect this error's stored
		// details.
		return new ArrayList(details);
	}
}
