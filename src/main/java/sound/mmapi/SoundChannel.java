/*
 * Holds one MMAPI Player for one row of a sound table and tracks its playing, paused, volume and
 * fade state. Sound drives it: prepare rebuilds the player through Sound.createPlayer, play starts
 * or resumes it, and pause, silence and stop halt it. updateFade, called from Sound.tick, moves
 * volume by fadeStep within 0..1024 and stops the channel when volume reaches 0. As a
 * PlayerListener it clears playing on endOfMedia for non-looping sounds, so Sound sees the channel
 * as free.
 */
package sound.mmapi;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import core.Assets;
import core.math.MathUtil;

// =============================================================================
// -- Sound channel class ------------------------------------------------------
// =============================================================================
public final class SoundChannel implements PlayerListener {
    // =========================================================================
    // -- Members ------------------------------------------------------------
    // =========================================================================
    private int resourceId;
    /**
     * Row of the resource table this channel plays, or -1 until prepare succeeds.
     */
    private int index = -1;
    /**
     * Volume on a 0..1024 scale, kept within that range by updateFade.
     */
    private volatile int volume;
    /**
     * Change in volume per tick: zero means no fade, and a negative value fades out.
     */
    private volatile int fadeStep;
    /**
     * Flag bits from column 6 of the row; bit 0x2 selects looping.
     */
    private int flags;
    /**
     * Asset id from column 0; a negative value means the row has no audio.
     */
    private int dataIndex = -1;
    private boolean looping;
    private volatile boolean playing;
    /**
     * Set only by pause. It makes play resume from the current position instead of seeking to a
     * start time.
     */
    private boolean paused;
    private Player player;

    // =========================================================================
    // -- Constructors -------------------------------------------------------
    // =========================================================================
    SoundChannel() { }

    // =========================================================================
    // -- Methods ------------------------------------------------------------
    // =========================================================================
    final void prepare(Sound sound, int resourceID, int index) {
        {
            int dataID = Assets.getCell(resourceID, index, 0);
            // Any existing player is stopped and closed first, so each prepare works with a fresh
            // one.
            if (player != null) {
                stop();
                releasePlayer();
            }
            dataIndex = dataID;
        }
        // A row without audio leaves the channel with no player, and resourceId and index keep
        // their old values.
        if (dataIndex < 0) return;
        this.resourceId = resourceID;
        this.index = index;

        // Set loop flag.
        flags = Assets.getCell(resourceId, this.index, 6);
        Assets.getCell(resourceId, this.index, 5);
        looping = (flags & 0x00000002) != 0;

        // Initialize new player.
        if (player == null) {
            player = sound.createPlayer(this.index);
            // Registers for events so endOfMedia reaches playerUpdate; nothing is registered if
            // creation failed.
            if (player != null) player.addPlayerListener(this);
        }
    }

    // =========================================================================
    // -- Methods ------------------------------------------------------------
    // =========================================================================
    final void setVolume(int volumeLevel) {
        Assets.getCell(resourceId, this.index, 4);
    }

    // =========================================================================
    // -- Methods ------------------------------------------------------------
    // =========================================================================
    final void play(int time) {
        // Resume path with no seek. For example, pause leaves volume 0 and fadeStep 0, so
        // resetVolume restores 1024.
        if (paused) {
            try {
                if (fadeStep <= 0) {
                    resetVolume();
                }
                paused = false;
                playing = true;
                // In MMAPI a loop count of -1 repeats the media without end, and 1 plays it once.
                if (looping) player.setLoopCount(-1);
                else player.setLoopCount(1);
                player.start();
            } catch (Exception e) { }
            return;
        }

        // A channel that is already playing only has its volume reset; it is not restarted.
        if (playing) {
            resetVolume();
            return;
        }

        if (player != null) {
            try {
                // Clears any paused state before the seek. A failed setMediaTime is ignored, and
                // playback then starts wherever the player is.
                stop();
                resetVolume();
                try {
                    player.setMediaTime(time);
                } catch (Exception e) { }
                if (looping) player.setLoopCount(-1);
                else player.setLoopCount(1);
                player.start();
                // Set after start, so a start that throws leaves the channel marked as not
                // playing.
                playing = true;
                System.currentTimeMillis();
            } catch (Exception e) { }
        }
    }

    // =========================================================================
    // -- Methods ------------------------------------------------------------
    // =========================================================================
    final void pause() {
        if (playing) {
            // silence clears the flags, so paused is set after it for play to resume.
            silence();
            paused = true;
        }
    }

    // =========================================================================
    // -- Private methods ----------------------------------------------------
    // =========================================================================
    private void resetVolume() {
        // Restores full volume only after a silence or a fade-out, so a fade-in that is still
        // going keeps its current level.
        if (volume == 0 || fadeStep < 0) {
            volume = 1024;
            fadeStep = 0;
        }
    }

    // =========================================================================
    // -- Methods ------------------------------------------------------------
    // =========================================================================
    final void silence() {
        // Zeroing volume makes the next play restore it to full through resetVolume.
        volume = 0;
        stop();
    }

    // =========================================================================
    // -- Methods ------------------------------------------------------------
    // =========================================================================
    final void stop() {
        // Clears both flags, so a channel stopped this way cannot be resumed.
        stopPlayer();
        playing = false;
        paused = false;
    }

    // =========================================================================
    // -- Methods ------------------------------------------------------------
    // =========================================================================
    final void clearPaused() {
        paused = false;
    }

    // =========================================================================
    // -- Private methods ----------------------------------------------------
    // =========================================================================
    private void stopPlayer() {
        if (player == null) return;
        try {
            player.stop();
        } catch (Exception e) { }
    }

    // =========================================================================
    // -- Methods ------------------------------------------------------------
    // =========================================================================
    final void updateFade() {
        // Only a playing channel with a non-zero step changes volume.
        if (!playing || fadeStep == 0) return;
        // For example, volume 3 with step -1 goes to 2, then 1, then 0, and at 0 the step is
        // cleared and the channel stops.
        volume = MathUtil.clamp(volume + fadeStep, 0, 1024);
        if (volume <= 0 || volume >= 1024) {
            fadeStep = 0;
            if (volume <= 0) {
                // A paused channel stops only its player and keeps its flags, so it stays
                // resumable.
                if (paused) stopPlayer();
                else stop();
            }
        }
    }

    // =========================================================================
    // -- Methods ------------------------------------------------------------
    // =========================================================================
    final boolean isPlaying() { return playing; }

    // =========================================================================
    // -- Protected methods --------------------------------------------------
    // =========================================================================
    protected final void releasePlayer() {
        if (player == null) return;
        // Only non-looping channels detach the listener. Errors from close are ignored, and the
        // field is cleared so prepare will create a new player.
        if (!looping) player.removePlayerListener(this);
        try {
            player.close();
        } catch (Exception e) { }
        player = null;
    }

    // =========================================================================
    // -- Public methods -----------------------------------------------------
    // =========================================================================
    @Override
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (PlayerListener.STARTED.equals(event)) {
            System.currentTimeMillis();
        }
        // The identity check ignores events from a player that prepare has already replaced, and
        // looping channels ignore these events too.
        if (player == this.player && !looping) {
            if (event.equals("endOfMedia")) {
                // Marks the channel finished so Sound.tick stops counting it. Volume 0 with step
                // -1 makes the next play restore full volume.
                volume = 0;
                fadeStep = -1;
                playing = false;
            }
        }
    }
}
