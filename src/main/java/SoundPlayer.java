import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's music through MMAPI, one sound at a time. A sound that can't be made or
 * started is skipped and the game goes on without it.
 */
public final class SoundPlayer {

    final Player[] players;
    private int loaded;
    private int current = -1;
    private int volume = 100;
    boolean muted;

    public SoundPlayer(int capacity) {
        players = new Player[capacity];
    }

    /** Makes a player for the resource; its id, or -1 when it can't be made. */
    public int load(String path) {
        try {
            // .mid plays as MIDI; anything else is taken as WAV.
            String type = path.endsWith(".mid") ? "audio/midi" : "audio/x-wav";
            Player player = Manager.createPlayer(GfxUtil.class.getResourceAsStream(path), type);
            // Realized first, because MMAPI only hands out VolumeControl from a realized player.
            player.realize();
            // A load past capacity throws here and gives -1.
            players[loaded] = player;
            applyVolume(player);
            // Ids are given in load order: 0, 1, 2.
            return loaded++;
        } catch (Exception e) {
            return -1;
        }
    }

    public void play(int id) {
        play(id, 1);
    }

    /** Plays the sound times times, or over and over when times is 0. */
    public void play(int id, int times) {
        if (muted || id < 0) {
            return;
        }
        // Stops the sound playing, keeping to one at a time.
        stop();
        try {
            // Rewinds, so a replay starts from the beginning.
            players[id].setMediaTime(0);
            // MMAPI takes -1 as play forever; 0 is not a valid loop count.
            players[id].setLoopCount(times == 0 ? -1 : times);
            players[id].start();
            // Set only once start has worked.
            current = id;
        } catch (Exception e) {
        }
    }

    public void setVolume(int level) {
        volume = level;
        // VolumeControl levels run from 0 to 100.
        for (int i = 0; i < loaded; i++) {
            applyVolume(players[i]);
        }
    }

    private void applyVolume(Player player) {
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume);
        }
    }

    public void setMuted(boolean mute) {
        muted = mute;
        // Unmuting starts nothing again.
        if (mute) {
            stop();
        }
    }

    public void stop() {
        if (current >= 0) {
            try {
                players[current].stop();
            } catch (Exception e) {
            }
            current = -1;
        }
    }
}
