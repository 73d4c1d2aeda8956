package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music player on the MIDP media API. One piece plays at a time.
 */
public final class Timer {
    private static Player player;

    private Timer() {
    }

    /**
     * Starts the music resource name; loops -1 repeats it forever. A missing or unplayable file
     * is logged and skipped.
     */
    public static void startMusic(String name, int loops) {
        // Stopping first keeps a single player alive; a null name only stops the music.
        stopMusic();
        if (name == null) {
            return;
        }
        try {
            InputStream in = Timer.class.getResourceAsStream(name);
            if (in == null) {
                Log.log("no music " + name);
                return;
            }
            player = Manager.createPlayer(in, name.endsWith(".wav") ? "audio/x-wav" : "audio/midi");
            player.realize();
            // The loop count is set after realize and before start, because a started player
            // refuses it.
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            Log.log("music " + name + " " + e);
            player = null;
        }
    }

    /** Stops and frees the music playing now, if any. */
    public static void stopMusic() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The player is closed and dropped even when stop threw.
            player.close();
            player = null;
        }
    }
}
