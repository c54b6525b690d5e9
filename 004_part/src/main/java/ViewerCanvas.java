/*
 * Draws through the viewer and runs a thread that the constructor starts. With flag 0x1000 set,
 * presses and repeats go to onKeyPressed, releases go to onKeyRepeated, and the thread only calls
 * onHidden. Without that flag the thread waits up to delay milliseconds, a key release ends the
 * wait early, and then handleAction receives flags with 0x400 added.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ViewerCanvas extends Canvas implements Runnable {  

	private GraphicsViewer viewer;
	private int delay;
	private int flags;	

	public ViewerCanvas(GraphicsViewer viewer, int delay, int flags) {
		this.viewer = viewer; 
		this.delay = delay;
		this.flags = flags;
		new Thread (this).start ();
	}

	protected void paint(Graphics paramGraphics) {
		viewer.paint(paramGraphics);
	}

	// flag 0x1000 forwards key events to the viewer
	protected void keyPressed(int paramInt) {
		if ((flags & 0x1000) != 0) {
			viewer.onKeyPressed (paramInt);
		}
	}

	protected void keyRepeated(int paramInt) {
		if ((flags & 0x1000) != 0) {
			viewer.onKeyPressed (paramInt);
		}
	}

	protected void keyReleased(int paramInt) {
		if ((flags & 0x1000) != 0) {
			viewer.onKeyRepeated (paramInt);
		} else {
			// Setting flags to 4 makes a wait that a key ended pass 0x404 to handleAction.
			flags = 4;
			synchronized (this) {
				notifyAll ();
			}
		}
	}

	public void run() {
		if ((flags & 0x1000) != 0) {
			viewer.onHidden ();
		} else {
			synchronized (this) {
				try {
					// A delay of 0 waits with no timeout, so only a key release ends the wait.
					wait (delay);
				} catch (Exception e) {
				}
			}
			viewer.handleAction ((flags | 0x400), false);
		}
	}
}
