/*
 * Keeps a table of MIDP Players in three parallel Vectors (player, resource path, MIME index) and
 * hands out 1-based handles, where 0 means no sound or failure. loadSound reuses the handle of a
 * path already loaded, otherwise createPlayer realizes a new player into the first free slot;
 * releaseSound closes a slot and frees it. Only one slot is tracked as prefetched: prefetchSound
 * calls stopAll when switching slots, playSound prefetches if needed and then starts, and
 * pauseCurrent and playPending pause and resume that slot. queueSound and the playerUpdate
 * listener chain one follow-up sound after the current one ends. A SoundManager must be
 * constructed before loading, since instance is the listener and the class used to load resources.
 */
package racer2;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener {
    /**
     * Indexed by the type byte given to loadSound.
     */
    public static final String[] MIME_TYPES = {"audio/x-wav", "audio/mpeg", "audio/x-mmf", "audio/amr", "audio/midi", "audio/x-tone-seq"};

    /**
     * players, resourcePaths and mimeIndices share slot indices; a null player marks a released
     * slot that createPlayer reuses.
     */
    public static Vector players = new Vector();

    public static Vector resourcePaths = new Vector();

    public static Vector mimeIndices = new Vector();

    /**
     * Set by createPlayer to the slot just filled; loadSound then adds one, so afterwards it
     * equals the last handle returned.
     */
    public static int nextSlot = -1;

    /**
     * 0-based slot last prefetched, or -1 when none is.
     */
    public static int prefetchedIndex = -1;

    /**
     * 0-based slot stopped by pauseCurrent, or -1 when none is.
     */
    public static int resumeIndex = -1;

    /**
     * Playback level from 0 to 100, set in steps of 20 by setVolume.
     */
    public static int volume = 100;

    public static SoundManager instance = null;

    /**
     * While set, playSound keeps the media time and loop count so a paused sound continues.
     */
    public static boolean resuming = false;
    /**
     * queuedIndex is a 1-based handle, with 0 meaning nothing is queued.
     */
    private static int queuedIndex;
    private static int queuedLoops;
    /**
     * Player last started; playerUpdate and stopAll clear it.
     */
    public static Player currentPlayer = null;

    public SoundManager() {
        if (instance == null) {
            instance = this;
        }
    }

    public static final int loadSound(String path, byte type) {
        int i;
        if (type == 5) {
            return 0;
        } // Typ 5 (audio/x-tone-seq) wird nicht geladen
        try {
            // Released slots hold a null path, which never matches.
            for (i = 0; i < resourcePaths.size(); i++) {
                if (path.equals(resourcePaths.elementAt(i))) {
                    return i + 1;
                }
            }
            if (createPlayer(instance.getClass().getResourceAsStream(path), type) < 0) {
                return 0;
            }
            // createPlayer leaves an empty path, so the real one is stored here. Adding one turns
            // slot 0 into handle 1.
            resourcePaths.setElementAt(path, nextSlot);
            nextSlot++;
        } catch (Exception e) {
            return 0;
        }
        return nextSlot;
    }

    private static int createPlayer(InputStream is, byte type) {
        Player p;
        int i;
        if (type == 5) {
            return 0;
        } // Typ 5 (audio/x-tone-seq) wird nicht geladen
        try {
            // The player is realized before a slot is chosen, so a failing stream leaves the table
            // unchanged.
            p = Manager.createPlayer(is, MIME_TYPES[type]);
            p.realize();
            nextSlot = -1;
            // Takes the first null slot, or appends a new one when there is none.
            for (i = 0; i < players.size(); i++) {
                if (nextSlot >= 0) {
                    break;
                }
                if (players.elementAt(i) == null) {
                    nextSlot = i;
                }
            }
            if (nextSlot < 0) {
                nextSlot = players.size();
                players.addElement(p);
                resourcePaths.addElement("");
                mimeIndices.addElement(new Byte(type));
            } else {
                players.setElementAt(p, nextSlot);
                resourcePaths.setElementAt("", nextSlot);
                mimeIndices.setElementAt(new Byte(type), nextSlot);
            }
            p.addPlayerListener(instance);
        } catch (Exception e) {
            engine.Log.error("Sound init FEHLGESCHLAGEN", e);
            return -1;
        }
        return nextSlot;
    }

    /**
     * Handles out of range are ignored. The return value is always 0, the no-sound handle.
     */
    public static final int releaseSound(int sound) {
        sound--;
        if (sound >= players.size() || sound < 0) {
            return 0;
        }
        Player p = (Player) players.elementAt(sound);
        if (p != null) {
            p.close();
        }
        players.setElementAt(null, sound);
        resourcePaths.setElementAt(null, sound);
        mimeIndices.setElementAt(null, sound);
        return 0;
    }

    public static final void prefetchSound(int sound, int loopCount) {
        sound--;
        if (sound >= players.size() || sound < 0) {
            return;
        }
        Player p = (Player) players.elementAt(sound);
        // A muted volume or a loop count of 0 leaves the sound unprepared.
        if (p == null || volume == 0 || loopCount == 0) {
            return;
        }
        if (sound != prefetchedIndex) {
            stopAll();
            // A closed player cannot be prefetched, so a new one is built from the stored path and
            // MIME index.
            if (p.getState() == Player.CLOSED) {
                try {
                    p = Manager.createPlayer(instance.getClass().getResourceAsStream((String) resourcePaths.elementAt(sound)), MIME_TYPES[((Byte) mimeIndices.elementAt(sound)).byteValue()]);
                    p.realize();
                    p.addPlayerListener(instance);
                    players.setElementAt(p, sound);
                } catch (Exception e) {
                    engine.Log.error("reinitialisierung (da CLOSED) FEHLGESCHLAGEN!", e);
                    return;
                }
            }
            prefetchedIndex = sound;
            try {
                p.prefetch();
            } catch (Exception e) {
                engine.Log.error("prefetch FEHLGESCHLAGEN", e);
            }
            return;
        }
        // If this slot is already prefetched, a playing player is stopped so that playSound can
        // restart it from time 0.
        if (!resuming || p.getState() == Player.STARTED) {
            try {
                p.stop();
            } catch (Exception e) {
                engine.Log.error("stop FEHLGESCHLAGEN", e);
            }
        }
    }

    public static final void playSound(int sound, int loopCount) {
        sound--;
        if (sound >= players.size() || sound < 0) {
            return;
        }
        Player p = (Player) players.elementAt(sound);
        if (p == null) {
            return;
        }
        // Any state but PREFETCHED goes through prefetchSound first, which may put a rebuilt
        // player into the slot.
        if (p.getState() != Player.PREFETCHED) {
            prefetchSound(sound + 1, loopCount);
            p = (Player) players.elementAt(sound);
        }
        if (!resuming) {
            try {
                p.setMediaTime(0L);
            } catch (Exception e) {
            }
            // Counts below -1 are raised to -1, the MMAPI value for looping indefinitely.
            if (loopCount < -1) {
                loopCount = -1;
            }
            p.setLoopCount(loopCount);
        }
        // The current volume is applied on each start, so setVolume takes effect on the next play.
        VolumeControl vcp = (VolumeControl) p.getControl("VolumeControl");
        if (vcp != null) {
            vcp.setMute(false);
            vcp.setLevel(volume);
        }
        try {
            p.start();
            currentPlayer = p;
        } catch (Exception e) {
            engine.Log.error("start FEHLGESCHLAGEN", e);
        }
        resuming = false;
        resumeIndex = -1;
    }

    /**
     * Resumes only if the paused slot is still the prefetched one; nothing was prefetched since
     * the pause. The loop count 1 is ignored because resuming is set.
     */
    public static final void playPending() {
        if (resumeIndex != -1 && resumeIndex == prefetchedIndex) {
            resuming = true;
            playSound(resumeIndex + 1, 1);
        }
    }

    /**
     * Pauses only a STARTED player and remembers it for playPending.
     */
    public static final void pauseCurrent() {
        if (prefetchedIndex >= players.size() || prefetchedIndex < 0) {
            return;
        }
        Player p = (Player) players.elementAt(prefetchedIndex);
        if (p != null && p.getState() == Player.STARTED) {
            try {
                p.stop();
                resumeIndex = prefetchedIndex;
            } catch (Exception e) {

            }
        }
    }

    public static final void stopAll() {
        currentPlayer = null;
        resuming = false;
        resumeIndex = -1;
        prefetchedIndex = -1;
        queuedIndex = 0;
        queuedLoops = 0;
        // Stopping and deallocating returns every active player to REALIZED, so the next play of
        // any slot prefetches again.
        for (int i = 0; i < players.size(); i++) {
            Player p = (Player) players.elementAt(i);
            if (p != null) {
                if (p.getState() == Player.PREFETCHED || p.getState() == Player.STARTED) {
                    try {
                        p.stop();
                    } catch (Exception e) {
                    }
                    try {
                        p.deallocate();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Clamps the step to 0..5 and returns it; step 3 gives volume 60.
     */
    public static final int setVolume(int vol) {
        if (vol < 0) {
            vol = 0;
        }
        if (vol > 5) {
            vol = 5;
        }
        volume = vol * 20;
        return vol;
    }

    public static final void vibrate(int millis) {
        engine.MainCanvas.display.vibrate(millis);
    }

    /**
     * Only one sound is queued: a second call before the current sound ends replaces the first.
     */
    public static final void queueSound(int sound, int loopCount) {
        sound--;
        if (sound >= players.size() || sound < 0) {
            return;
        }
        synchronized (instance) {
            if (currentPlayer == null) {
                playSound(sound + 1, loopCount);
            } else {
                queuedIndex = sound + 1;
                queuedLoops = loopCount;
            }
        }
    }

    /**
     * Starts the queued sound when the current one reaches its end; endings of other players are
     * ignored. Synchronized with queueSound, so a sound queued as the current one ends still plays.
     */
    public final synchronized void playerUpdate(Player p, String event, Object data) {
        if (p == currentPlayer && event.equals(PlayerListener.END_OF_MEDIA)) {
            currentPlayer = null;
            if (queuedIndex > 0) {
                // playSound makes the queued player current, so its own end is handled the same
                // way.
                playSound(queuedIndex, queuedLoops);
                queuedIndex = 0;
                queuedLoops = 0;
            }
        }
    }
}
