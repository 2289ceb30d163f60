/*
 * Plays short sounds from a table resource in Assets, with one SoundChannel for each row of the
 * table. loadChannels builds the channels, and each channel calls back into createPlayer to turn
 * its row's audio bytes and type code into an MMAPI Player. play starts a channel right away only
 * when the last tick counted no playing channels. Otherwise it silences every channel and
 * schedules a restart through restartIndex and restartDelay. tick must run regularly: it steps
 * each playing channel's fade, recounts playingCount and fires a pending restart once its delay
 * runs out.
 */
package sound.mmapi;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import core.Assets;

public class Sound {
    // =========================================================================
    // -- Members ------------------------------------------------------------
    // =========================================================================
    private static String[] mimeTypes;
    /**
     * Stays -1 until loadChannels runs, and tick does nothing while it is negative.
     */
    private int resource = -1;
    private SoundChannel[] channels;
    private SoundChannel lastChannel;
    /**
     * Number of channels that were playing at the last tick, so between ticks it can be stale.
     */
    private int playingCount;
    private boolean muted;
    private int volume = 100;
    /**
     * Ticks left before restartIndex is played again, or -1 when no restart is pending.
     */
    private int restartDelay = -1;
    /**
     * Channel to restart when restartDelay reaches zero, or -1 when no restart is pending.
     */
    private int restartIndex = -1;

    // =========================================================================
    // -- Static initializer -------------------------------------------------
    // =========================================================================
    static {
        mimeTypes = new String[13];
        mimeTypes[0] = "audio/midi";
        mimeTypes[1] = "audio/x-mid";
        mimeTypes[2] = "audio/sp-midi";
        mimeTypes[4] = "audio/amr";
        mimeTypes[3] = "audio/x-wav";
        mimeTypes[6] = "audio/mmf";
        mimeTypes[9] = "audio/mpeg";
        mimeTypes[10] = "audio/x-caf";
        mimeTypes[11] = "audio/x-vag";
        mimeTypes[12] = "audio/ogg";
    }

    // =========================================================================
    // -- Public methods -----------------------------------------------------
    // =========================================================================
    public final void loadChannels(int resource) {
        // Must be set before the loop, because each channel's prepare calls createPlayer, which
        // reads this field.
        this.resource = resource;
        // The table's row count gives the number of channels, so row i belongs to channel i.
        int count = Assets.getHeight(this.resource);
        SoundChannel[] channels = new SoundChannel[count];
        for (int i = 0; i < count; i++) {
            channels[i] = new SoundChannel();
            channels[i].prepare(this, this.resource, i);
        }
        // The new array is published only after every channel is prepared, so until then the field
        // keeps its previous value.
        this.channels = channels;
    }

    // =========================================================================
    // -- Public methods -----------------------------------------------------
    // =========================================================================
    public final void releaseChannels() {
        // Returns at once if the channels were never loaded or were already released.
        if (channels == null) return;
        int n = channels.length;
        for (int i = 0; i < n; i++) {
            // Each channel is stopped before its player is closed, so its playing and paused flags
            // are cleared too.
            channels[i].stop();
            channels[i].releasePlayer();
            channels[i] = null;
        }
        channels = null;
    }

    // =========================================================================
    // -- Protected methods --------------------------------------------------
    // =========================================================================
    protected final Player createPlayer(int channelID) {
        Player player = null;

        // Create an input stream for the sound data.
        int typeID = Assets.getCell(resource, channelID, 3);
        // Column 0 of the row holds the asset id of the encoded audio, and column 3 selects the
        // MIME type above.
        int dataID = Assets.getCell(resource, channelID, 0);
        ByteArrayInputStream in = new ByteArrayInputStream(Assets.getBytes(dataID));

        // Create player for audio.
        try {
            // Any exception leaves player null, so the channel ends up with no player and play
            // does nothing for it.
            player = Manager.createPlayer(in, mimeTypes[typeID]);
        } catch (Exception e) {
        } finally {
            // Runs in finally, so the stream is closed whether or not creation succeeded.
            Assets.closeStream(in);
        }

        // Release audio file if passed it to player.
        if (Assets.isLoaded(dataID)) {
            Assets.unload(dataID);
        }

        // A player that could not be created leaves its channel without one.
        if (player == null) return null;
        // Realize the player and play it once.
        realizePlayer(player);
        // Single play is only the initial setting, because SoundChannel.play sets the loop count
        // again before each start.
        player.setLoopCount(1);
        return player;
    }

    // =========================================================================
    // -- Private methods ----------------------------------------------------
    // =========================================================================
    private static boolean realizePlayer(Player player) {
        // Returns true once realized; on a MediaException it asks for garbage collection and
        // returns false.
        try {
            player.realize();
            return true;
        } catch (MediaException e) {
            System.gc();
            return false;
        }
    }

    // =========================================================================
    // -- Public methods -----------------------------------------------------
    // =========================================================================
    public final void play(int location) {
        // Every call rebuilds the channel: prepare stops and closes any existing player and
        // creates a new one from the row.
        if (channels != null) {
            channels[location].prepare(this, resource, location);
        }
        if (channels != null && !muted) {
            SoundChannel channel = channels[location];
            // Uses the count from the last tick: with nothing playing, the channel starts from
            // media time 0.
            if (playingCount < 1) {
                channel.setVolume(volume);
                channel.play(0);
            } else if (!channel.isPlaying()) {
                // Stop everything and restart this sound after a delay.
                stop();
                // Must follow stop(), which clears any pending restart. The delay of 10 makes tick
                // call play(location) on the tenth tick after this one.
                restartDelay = 10;
                restartIndex = location;
            }
        }
    }

    // =========================================================================
    // -- Private methods ----------------------------------------------------
    // =========================================================================
    private void resetRestart() {
        restartIndex = -1;
        restartDelay = -1;
    }

    // =========================================================================
    // -- Public methods -----------------------------------------------------
    // =========================================================================
    public final void pause() {
        // Each playing channel is silenced and marked paused, so its next play resumes instead of
        // starting over.
        if (channels == null) return;
        int n = channels.length;
        for (int i = 0; i < n; i++) {
            channels[i].pause();
        }
    }

    // =========================================================================
    // -- Public methods -----------------------------------------------------
    // =========================================================================
    public final void stop() {
        if (channels != null) {
            int n = channels.length;
            for (int i = 0; i < n; i++) {
                SoundChannel channel = channels[i];
                // Paused channels are not playing, so they are skipped here and stay resumable.
                if (channel.isPlaying()) {
                    channel.clearPaused();
                    channel.silence();
                }
            }
        }
        // Runs even when no channels are loaded, so any pending restart is always cancelled.
        resetRestart();
    }

    // =========================================================================
    // -- Public methods -----------------------------------------------------
    // =========================================================================
    public final void stop(int location) {
        // An unloaded table or an out-of-range location is ignored rather than throwing.
        if (channels == null || location < 0 || location >= channels.length) {
            return;
        }
        SoundChannel channel = channels[location];
        if (channel.isPlaying()) channel.silence();
        if (channel == null) lastChannel = null;
        // A pending restart is cancelled only when it targets the location being stopped.
        if (restartIndex == location) resetRestart();
    }

    // =========================================================================
    // -- Public methods -----------------------------------------------------
    // =========================================================================
    public final boolean isPlaying(int location) {
        return channels != null && location >= 0 && location < channels.length && channels[location].isPlaying();
    }

    // =========================================================================
    // -- Public methods -----------------------------------------------------
    // =========================================================================
    public final void setMute(boolean mute) {
        // Channels are stopped only on the change from unmuted to muted; unmuting just clears the
        // flag and resumes nothing.
        if (mute && !muted) stop();
        muted = mute;
    }

    // =========================================================================
    // -- Public methods -----------------------------------------------------
    // =========================================================================
    public final void tick() {
        if (resource < 0 || channels == null) return;
        int n = channels.length;
        // Recounted from zero on every tick. A channel whose fade reaches zero during this pass is
        // still counted for this tick.
        playingCount = 0;
        for (int i = 0; i < n; i++) {
            SoundChannel channel = channels[i];
            if (channel.isPlaying()) {
                channel.updateFade();
                playingCount++;
            } else if (channel == null) lastChannel = null;
        }
        // The pre-decrement runs only while a restart is pending, and the restart fires on the
        // tick where the counter hits zero.
        if (restartIndex >= 0 && --restartDelay == 0) {
            int rs = restartIndex;
            // Cleared before play, so if play schedules a new restart, that restart is not wiped
            // out.
            resetRestart();
            play(rs);
        }
    }
}
