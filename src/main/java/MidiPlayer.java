import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Background MIDI player: other threads post a track or a stop and notify; run() does the work on
 * its own thread, so Player calls stay off the callers.
 */
public final class MidiPlayer implements Runnable {
    public static MidiPlayer instance;
    public boolean running = false;
    public boolean stopRequested = false;
    public static Player player;
    public static byte[][] midiTracks = null;
    public int currentTrack = -1;
    public int pendingTrack = -1;
    public static long lastStartTime;
    public static boolean skipFirstStop = true;

    public final void init(MidiPlayer midiPlayer, int trackCount) {
        GameCanvas.loadResource("/s", true);

        if (midiTracks == null) {
            midiTracks = new byte[trackCount][];
            try {
                for (int i = 0; i < trackCount; i++) {
                    midiTracks[i] = GameCanvas.cachedEntries[i];
                }
            } catch (Exception ex) {
            }
        }
        MidiPlayer.instance = midiPlayer;
        running = true;
        GameCanvas.closeResource();
    }

    public final void run() {
        while (running) {
            int track;
            boolean stop;
            // Waits on this object, while requestTrack and requestStop notify on instance; init
            // must be given this same object for the wakeups to arrive. The requests are checked
            // and taken under that lock, so none is lost before wait() or while a track starts.
            synchronized (this) {
                if (pendingTrack == -1 && !stopRequested) {
                    try {
                        wait();
                    } catch (Exception ex) {
                    }
                    continue;
                }
                track = pendingTrack;
                pendingTrack = -1;
                stop = stopRequested;
                stopRequested = false;
            }

            // A stop is handled before a track: requestStop drops a track posted before it, so
            // when both are pending the stop came first and the track then starts.
            if (stop) {
                stopPlayer();
            }
            if (track != -1) {
                startTrack(track);
            }
        }
    }

    public final void requestTrack(int track) {
        synchronized (instance) {
            pendingTrack = track;
            instance.notify();
        }
    }

    private void startTrack(int track) {
        // Ignore requests arriving within 300 ms of the last start
        long elapsed = System.currentTimeMillis() - lastStartTime;
        // A clock reading behind lastStartTime gives a negative elapsed, which does not block the
        // start.
        if (elapsed > 0 && elapsed < 300) {
            return;
        }

        // The requested track is already playing
        if (player != null && Player.STARTED == player.getState() && track == currentTrack) {
            return;
        }

        try {
            if (player != null && track != currentTrack) {
                stopPlayer();
            }

            // For the current track the existing player is restarted, not recreated.
            if (track != currentTrack) {
                player = Manager.createPlayer(
                    new ByteArrayInputStream(midiTracks[track]),
                    "audio/midi"
                );
                player.realize();

                // Tracks 4 and 5 loop indefinitely
                if (track == 4 || track == 5) {
                    player.setLoopCount(-1);
                }
            }

            // Volume is set to 70 before every start, including restarts of the current player.
            VolumeControl vol = (VolumeControl) player.getControl("VolumeControl");
            vol.setLevel(70);
            player.start();
            // Set only after start() succeeds; a failing start leaves the debounce and
            // currentTrack unchanged.
            lastStartTime = System.currentTimeMillis();
            currentTrack = track;
        } catch (Exception ex) {
        }
    }

    public final void requestStop() {
        // The first stop request is ignored
        if (skipFirstStop) {
            skipFirstStop = false;
            return;
        }
        synchronized (instance) {
            stopRequested = true;
            pendingTrack = -1;
            instance.notify();
        }
    }

    private void stopPlayer() {
        // Cleared first so a stop that throws part-way still forces the next request to build a
        // new player.
        currentTrack = -1;
        try {
            if (null == player) {
                return;
            }

            if (Player.STARTED == player.getState()) {
                player.stop();
            }

            if (Player.PREFETCHED == player.getState()) {
                player.deallocate();
            }

            player.close();
            player = null;
            currentTrack = -1;
        } catch (Exception ex) {
        }
    }
}
