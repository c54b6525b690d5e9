/*
 * Keeps at most one media player. play first stops the current one, then, when enabled, opens the
 * resource as MIDI, realizes it, sets the loop count and starts it. setEnabled(false) also stops
 * whatever is playing.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Plays the music resources (MIDI, by resource id) through the phone's media player.
public class AudioManager {
    private Player player;
    private boolean enabled = true;

    public void play(int id, int loops) {
        stop();
        if (!enabled) {
            return;
        }
        try {
            InputStream in = ResourceLoader.openStream(id);
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.setLoopCount(loops);
            player.start();
        } catch (Throwable e) {
            // Any failure leaves no player, so a later stop has nothing to close.
            player = null;
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.stop();
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            stop();
        }
    }
}
