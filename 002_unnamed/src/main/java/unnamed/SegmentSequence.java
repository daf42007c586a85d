package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The prompt player (AudioCache player type 1): joins its clips with concatenate and plays them
 * with a javax.microedition.media Player of the clips' MIME type, on the worker that runs it,
 * until the end of the clips or cancel. A host with no player for the type (MicroEmulator's
 * createPlayer returns null or throws for audio/amr) leaves the prompt silent.
 */
public final class SegmentSequence extends AudioSource implements PlayerListener {
    private Player player;

    public SegmentSequence(AudioSegment[] segments, String mimeType) {
        super(segments, mimeType);
    }

    public final void execute(int worker) {
        try {
            byte[] audio = concatenate();
            if (audio == null || done) {
                return;
            }
            Player p = Manager.createPlayer(new ByteArrayInputStream(audio), mimeType);
            if (p == null) {
                return;
            }
            synchronized (this) {
                if (done) {
                    p.close();
                    return;
                }
                player = p;
            }
            p.addPlayerListener(this);
            p.realize();
            p.prefetch();
            p.start();
            synchronized (this) {
                // The player leaves STARTED at the end of the clips; the listener and cancel wake
                // this wait earlier.
                while (!done && p.getState() == Player.STARTED) {
                    wait(500);
                }
            }
        } catch (Exception e) {
            // No player for this type here, or clips it cannot play: the prompt stays silent.
        } finally {
            close();
        }
    }

    public final void cancel() {
        close();
    }

    public final void playerUpdate(Player p, String event, Object data) {
        if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.ERROR.equals(event)
                || PlayerListener.CLOSED.equals(event)) {
            synchronized (this) {
                done = true;
                notifyAll();
            }
        }
    }

    /** Marks the sequence done and closes its player, if any. */
    private void close() {
        Player p;
        synchronized (this) {
            done = true;
            p = player;
            player = null;
            notifyAll();
        }
        if (p != null) {
            p.close();
        }
    }
}
