/*
 * Stand-in for Siemens' com.siemens.mp.media.PlayerListener (Siemens media API, a
 * copy of JSR-135's), which is not served by any registry.
 */
package com.siemens.mp.media;

public interface PlayerListener {
	String END_OF_MEDIA = "endOfMedia";

	void playerUpdate(Player player, String event, Object eventData);
}
