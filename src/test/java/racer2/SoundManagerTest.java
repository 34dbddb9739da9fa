/*
 * Calls SoundManager's static methods directly. Handles are 1-based indices into players: a type-5
 * load is refused with 0, and play, queue and release accept 0 as no sound. A released slot is
 * reused by the next load, stopAll reaches every slot, and playing a handle whose player was
 * closed gives a new player in that slot and starts it.
 */
package racer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundManagerTest {
    @Test
    public void typeFiveIsRefusedAndHandleZeroIsNoSound() {
        // The slot count before the load shows that the refused sound adds no slot.
        int slots = SoundManager.players.size();
        assertEquals(0, SoundManager.loadSound("/title.mid", (byte) 5));
        assertEquals(slots, SoundManager.players.size());
        SoundManager.playSound(0, 1);
        SoundManager.queueSound(0, 1);
        assertEquals(0, SoundManager.releaseSound(0));
        assertNull(SoundManager.currentPlayer);
    }

    @Test
    public void releasedAndClosedSlotsNeitherFailNorKeepOtherSoundsPlaying() {
        new SoundManager();
        int ramp = SoundManager.loadSound("/ampel.mid", (byte) 4);
        int game = SoundManager.loadSound("/ingame.mid", (byte) 4);
        int end = SoundManager.loadSound("/ending.mid", (byte) 4);
        SoundManager.playSound(end, -1);
        Player ending = (Player) SoundManager.players.elementAt(end - 1);
        assertEquals(Player.STARTED, ending.getState());
        SoundManager.releaseSound(ramp);
        // Playing a released handle must neither throw nor stop the ending music.
        SoundManager.playSound(ramp, 1);
        assertEquals("the freed low slot is taken", ramp, SoundManager.loadSound("/title.mid", (byte) 4));
        SoundManager.stopAll();
        // The ending slot, above the freed one, is REALIZED rather than STARTED after stopAll.
        assertEquals("stopAll reaches the higher slots too", Player.REALIZED, ending.getState());
        ((Player) SoundManager.players.elementAt(game - 1)).close();
        SoundManager.playSound(game, 1);
        assertSame("the rebuilt player is the one played", SoundManager.players.elementAt(game - 1), SoundManager.currentPlayer);
        assertEquals(Player.STARTED, SoundManager.currentPlayer.getState());
        SoundManager.stopAll();
    }
}
