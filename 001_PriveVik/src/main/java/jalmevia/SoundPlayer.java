/*
 * Wraps Nokia Sound objects built from raw byte arrays, one per index, and plays them on demand;
 * vibrate restarts the device vibrator with new settings.
 */
package jalmevia;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

class SoundPlayer {

    Sound[] sounds;

    public SoundPlayer(byte[][] theSounds) {
        sounds = new Sound[theSounds.length];
        for (int s = 0; s < sounds.length; s++) {
        	// Sound 3 uses format 5, all others format 1
        	if(s!=3)
        	{
	            sounds[s] = new Sound(theSounds[s], 1);
	            sounds[s].init(theSounds[s], 1);
        	}
        	else
        	{
        		sounds[s] = new Sound(theSounds[s], 5);
	            sounds[s].init(theSounds[s], 5);
        	}
        }
    }
    public void playSound(int i) {
        try	{
       		// Stopping first makes a sound that is already playing start over; errors such as a
       		// bad index are ignored.
       		sounds[i].stop();
           	sounds[i].play(1);
        } catch (Exception e) { }
    }    
    
    public final static void vibrate(int frequency, long duration) {
		try {
			DeviceControl.stopVibra();
			DeviceControl.startVibra(frequency, duration);
		}

		catch (IllegalStateException e) {

		}
	}    
}
