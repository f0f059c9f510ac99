import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sound: pages of the resource banks played as MIDI through MMAPI, one player a channel
 * and one channel heard at a time. It hands itself to its canvas, which calls run() each frame,
 * pause() on hide and show and destroy() on exit.
 */
public final class Controller {
    private final GameScreen canvas;
    private final Player[] players;
    private final int[] loops;
    private final boolean[] started;
    private boolean soundOn;
    private int shownChannel = -1;

    public Controller(GameScreen canvas, int iChannels) {
        this.canvas = canvas;
        this.players = new Player[iChannels];
        this.loops = new int[iChannels];
        this.started = new boolean[iChannels];
        // Hands itself to the canvas, which drives run, pause and destroy.
        canvas.sound = this;
    }

    /** The answer to the sound prompt: with sound off nothing is heard. */
    public final void setSoundOn(boolean on) {
        this.soundOn = on;
        if (on) {
            this.run();
        } else {
            this.silence();
        }
    }

    public final boolean isSoundOn() {
        return this.soundOn;
    }

    /** Readies page iPageId on a channel, to be heard iLoops times (-1: until stopped) when the channel is shown. */
    public final void configure(int iChannel, int iPageId, int iLoops, int unused) {
        // Frees any earlier player and clears started, so the new tune can play once again.
        this.close(iChannel);
        this.loops[iChannel] = iLoops;
        try {
            Player player = this.players[iChannel] = Manager.createPlayer(new ByteArrayInputStream(this.canvas.readPageBytes(iPageId)), "audio/midi");
            player.realize();
            // In MMAPI a loop count of -1 plays until stopped.
            player.setLoopCount(iLoops);
            player.prefetch();
        } catch (Exception e) {
            // no sound device: the game goes on silent
            this.close(iChannel);
        }
    }

    public final void play(int iChannel, int iPageId, int iLoops, int unused) {
        this.configure(iChannel, iPageId, iLoops, unused);
        this.show(iChannel);
    }

    public final boolean isPlaying(int iChannel) {
        return this.players[iChannel] != null && this.players[iChannel].getState() == Player.STARTED;
    }

    /** Makes a channel the one heard, stopping the others. */
    public final void show(int iChannel) {
        this.silence();
        this.shownChannel = iChannel;
        this.run();
    }

    /** Stops what is heard until a channel is shown again. */
    public final void hide() {
        this.silence();
        this.shownChannel = -1;
    }

    public final void stop() {
        this.shownChannel = -1;
        for (int i = 0; i < this.players.length; i++) {
            this.close(i);
        }
    }

    /** Each frame: keeps the shown channel heard while sound is on; a tune that plays once is not restarted. */
    public final void run() {
        // A looping tune is restarted whenever it is not playing, as after silence(); a tune with
        // a loop count starts only once per configure.
        if (this.soundOn && this.shownChannel >= 0 && this.players[this.shownChannel] != null && !this.isPlaying(this.shownChannel)
                && (this.loops[this.shownChannel] < 0 || !this.started[this.shownChannel])) {
            try {
                this.started[this.shownChannel] = true;
                this.players[this.shownChannel].start();
            } catch (Exception e) {
                // A failed start closes the channel, so run skips it from then on.
                this.close(this.shownChannel);
            }
        }
    }

    public final void pause() {
        // Nothing is heard after a pause until a channel is shown again.
        this.hide();
    }

    public final void destroy() {
        this.stop();
    }

    /**
     * Stops without closing, so run can start the shown channel again.
     */
    private void silence() {
        for (int i = 0; i < this.players.length; i++) {
            if (this.isPlaying(i)) {
                try {
                    this.players[i].stop();
                } catch (Exception e) {
                }
            }
        }
    }

    private void close(int iChannel) {
        if (this.players[iChannel] != null) {
            this.players[iChannel].close();
            this.players[iChannel] = null;
        }
        // Cleared even without a player, so a later configure always starts afresh.
        this.started[iChannel] = false;
    }
}
