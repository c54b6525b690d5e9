/*
 * Stand-in for Motorola's com.hellomoto.fullscreen.FullCn, which is not served by
 * any registry: a Canvas that is in full-screen mode from its constructor on.
 * paint stays abstract and protected, as the games override it.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

	protected FullCn() {
		setFullScreenMode(true);
	}
}
