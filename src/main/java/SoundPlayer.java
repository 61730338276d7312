/*
 * Plays one of three bundled tracks through a single shared Player: 0 is background music that
 * loops, 1 the key click and 2 the game-over tune. All state is static, so every instance shares
 * it. Each play method records the requested track. When sound is on, it restarts the loaded
 * player if that player already holds the track; otherwise it stops it and loads the new track
 * first. Turning sound off only blocks new playback and does not stop a running player.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {
    /**
     * loadTrack passes volume * 10 to VolumeControl's 0 to 100 scale, so the default 10 gives 100.
     * A new value applies only at the next load.
     */
    static int volume = 10;
    static boolean soundOn = true;
    static Player player = null;
    static Object lock = new Object();
    static int currentTrack = -1;
    static int requestedTrack = -1;
    static String[] trackFiles = {"/gameBack.mid", "/presskey.wav", "/over.mid"};
    static String[] trackTypes = {"audio/midi", "audio/x-wav", "audio/midi"};

    public static void loadTrack(int track) {
        // currentTrack is set before loading and cleared if loading fails, so the next request
        // loads again.
        currentTrack = track;
        try {
            // The replaced player is closed, which frees what it holds.
            if (player != null) {
                player.close();
                player = null;
            }
            // The paths start with '/', so they resolve from the root of the application's
            // resources.
            player = Manager.createPlayer(lock.getClass().getResourceAsStream(trackFiles[track]), trackTypes[track]);
            player.realize();
            player.prefetch();
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volume * 10);
            }
            // A loop count of -1 repeats the background track indefinitely.
            if (track == 0)
                player.setLoopCount(-1);
            else
                player.setLoopCount(1);
        } catch (Exception e) {
            currentTrack = -1;
            e.printStackTrace();
        }
    }

    public static void startPlayer(int loopCount) {
        try {
            player.start();
        } catch (Exception e) {
        }
    }

    public static void playBackgroundMusic() {
        requestedTrack = 0;
        if (soundOn) {
            if (currentTrack == requestedTrack)
                startPlayer(-1);
            else {
                stopPlayer();
                loadTrack(0);
                startPlayer(-1);
            }
        }
    }

    public static void playKeySound() {
        requestedTrack = 1;
        if (soundOn) {
            if (currentTrack == requestedTrack)
                startPlayer(1);
            else {
                stopPlayer();
                loadTrack(1);
                startPlayer(1);
            }
        }
    }

    public static void playOverMusic() {
        requestedTrack = 2;
        if (soundOn) {
            if (currentTrack == requestedTrack)
                startPlayer(1);
            else {
                stopPlayer();
                loadTrack(2);
                startPlayer(1);
            }
        }
    }

    public static void stopPlayer() {
        if (player != null) {
            try {
                player.stop();
                // Keeps currentTrack, so a later play of the same track calls start on the
                // deallocated player, which reacquires its resources when started.
                player.deallocate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void setSoundEnabled(boolean enabled) {
        soundOn = enabled;
    }

    public static boolean isSoundEnabled() {
        return soundOn;
    }

    public static void setVolume(int newVolume) {
        volume = newVolume;
    }

    public static int getVolume() {
        return volume;
    }
}
