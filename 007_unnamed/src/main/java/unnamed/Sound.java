package unnamed;

import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/** Plays sounds. */

public final class Sound {
    // -------------------------------------------------------------------------
    // Constants
	public static int MENU_MUSIC	= 0;
	/**
	 * These index m_soundNames and m_loopCount, so their order must match.
	 */
	public static int ENGINE_SOUND	= 1;
	public static int JINGLE_SOUND	= 2;
	
    // -------------------------------------------------------------------------
    // Variables

    private static Player[] players   = null;  // m_soundNames index to Players
    private static int m_volume       = 100;  // volume: 0 (off) to 100 (on)

    private static String[] m_soundNames = { "menumusic.mid", "carengine.wav", "jingle.mid" };
    // The number of times a sound loops, -1 to loop forever
    private static int[] m_loopCount  = { -1, 1, 1 };

    // -------------------------------------------------------------------------
    // Functions

    public Sound() {
        players = new Player[m_soundNames.length];
    } // Sound

    /** Loads all sounds from disk and initialize the class.
        @param volume Volume at which to play sounds. 0-100
        @throws Exception on load failure */

    public final void loadSounds ( int volume )
            throws Exception {
        for ( int i=0; i<m_soundNames.length; i++ ) {
            InputStream is = getClass().getResourceAsStream ( "/sounds/" + m_soundNames[i] );

            // Any name containing ".mid" is played as MIDI; everything else is treated as WAV.
            if ( m_soundNames[i].indexOf(".mid") != -1 ) {
                players[i] = Manager.createPlayer ( is, "audio/midi" );
            } else {
                players[i] = Manager.createPlayer ( is, "audio/x-wav" );
            }
            if ( players[i] != null ) {
                players[i].setLoopCount ( m_loopCount[i] );
                // prefetch() realizes the player as needed, so realize() then finds it already
                // past that state.
                players[i].prefetch();
                players[i].realize();
            }
        }
        // Stored only; the level reaches a player at play() or setVolume().
        m_volume = volume;
    } // loadSounds

    /** On fail does nothing
     * @param volume Volume at which to play sounds. 0-100 */

    public static void setVolume ( int volume ) {
        m_volume = volume;

        // Before any Sound exists, the volume is still stored for later.
        if (players != null) {
            for ( int i=0; i<players.length; i++ ) {
                VolumeControl c = getVolumeControl(i);
                if ( c != null ) {
                    c.setLevel( volume );
                }
            }
        }
    } // setVolume

    /** Get the current volume at which sounds are played. 0-100 */

    public static int getVolume() {
        return m_volume;
    }

    /** Get a reference to the player volume control that can be used to adjust it. */

    private static VolumeControl getVolumeControl( int soundNumber ) {
        // An out-of-range index gives null rather than throwing.
        if (soundNumber<0 ||
            soundNumber>=players.length) { return null; }
        Player player = players[soundNumber];
        Control[] controls = player.getControls();
        if ( controls != null ) {
            for ( int i=0; i<controls.length; i++ ) {
                if ( controls[i] instanceof VolumeControl ) {
                    return (VolumeControl)controls[i];
                }
            }
        }
        return null;
    }

    /** Plays a sound from the Sounds array.
        @param soundNumber Index of sound to play.*/

    public static void play (int soundNumber) {
        try {
            // Only play when the volume is above zero or the sound loops more than once.
            if ( (soundNumber>=0) &&
                 (soundNumber<players.length) &&
                 (m_loopCount[soundNumber] > 1 || m_volume > 0) ) {
                VolumeControl c = getVolumeControl ( soundNumber );
                if ( c != null ) {
                    c.setLevel( m_volume );
                }
                Player player = players[soundNumber];
                // RealizedState = 200; PrefetchedState = 300; STARTED = 400
                if ( player.getState() != Player.STARTED ) {
                    player.start();
                }
            }
        }
        catch ( Exception e ) {
            Log.log ( "Sound playback failed: " + e.getMessage() );
        }
    }

    /** Stops a sound from the Sounds array.
        @param soundNumber Index of sound to stop.
     */
    public static void stop2 ( int soundNumber ) {
        try {
            if ( ( soundNumber >= 0 ) &&
                 ( soundNumber < players.length ) ) {
                players[soundNumber].stop();
            }
        }
        catch ( Exception e ) {
        }
    }

    public static void stopAll() {
        try {
            // Any exception ends the loop, and later players are left as they were.
            for ( int i=0; i<m_soundNames.length; i++ ) {
                players[i].stop();
            }
        }
        catch ( Exception e ) {
        }
    } // stopAll

} // Sound
