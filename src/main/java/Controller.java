import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sound: pages of the resource banks played as MIDI through MMAPI, one player a channel.
 * It hands itself to its canvas, which calls run() each frame, pause() on hide and show, destroy() on exit.
 */
public final class Controller {
    private final GameScreen canvas;
    private final Player[] players;
    private final boolean[] wasPlaying;
    private boolean soundOn;

    public Controller(GameScreen canvas, int iChannels) {
        this.canvas = canvas;
        this.players = new Player[iChannels];
        this.wasPlaying = new boolean[iChannels];
        canvas.callback = this;
    }

    /** The answer to the sound prompt; with sound off nothing plays. */
    public final void setPanel(boolean on) {
        this.soundOn = on;
        if (!on) {
            this.stop();
        }
    }

    public final boolean isDone() {
        return this.soundOn;
    }

    /** Plays page iPageId on a channel, iLoops times (-1: until stopped). */
    public final void play(int iChannel, int iPageId, int iLoops, int unused) {
        this.close(iChannel);
        if (!this.soundOn) {
            return;
        }
        try {
            byte[] data = this.canvas.readPageBytes(iPageId);
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            player.realize();
            player.setLoopCount(iLoops);
            player.start();
            this.players[iChannel] = player;
        } catch (Exception e) {
            // no sound device: the game goes on silent
        }
    }

    public final boolean isPlaying(int iChannel) {
        return this.players[iChannel] != null && this.players[iChannel].getState() == Player.STARTED;
    }

    /** Stops what plays, to be restarted by show(). */
    public final void hide() {
        for (int i = 0; i < this.players.length; i++) {
            if (this.isPlaying(i)) {
                this.wasPlaying[i] = true;
                try {
                    this.players[i].stop();
                } catch (Exception e) {
                }
            }
        }
    }

    /** Restarts the channel that hide() stopped. */
    public final void show(int iChannel) {
        if (this.soundOn && this.wasPlaying[iChannel] && this.players[iChannel] != null) {
            this.wasPlaying[iChannel] = false;
            try {
                this.players[iChannel].start();
            } catch (Exception e) {
            }
        }
    }

    public final void stop() {
        for (int i = 0; i < this.players.length; i++) {
            this.close(i);
        }
    }

    /** Each frame: frees the players that have played to their end. */
    public final void run() {
        for (int i = 0; i < this.players.length; i++) {
            if (this.players[i] != null && this.players[i].getState() == Player.PREFETCHED && !this.wasPlaying[i]) {
                this.close(i);
            }
        }
    }

    public final void pause() {
        this.hide();
    }

    public final void destroy() {
        this.stop();
    }

    private void close(int iChannel) {
        if (this.players[iChannel] != null) {
            this.players[iChannel].close();
            this.players[iChannel] = null;
        }
        this.wasPlaying[iChannel] = false;
    }
}
