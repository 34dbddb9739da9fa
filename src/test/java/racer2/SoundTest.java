/*
 * Follows the MIDlet's own start: the motor sound at handle 1 plays while the title music at
 * handle 2 waits REALIZED in the private queuedIndex, then starts by itself. After a level-1 race
 * starts, its three music handles must take the released slots 1 to 3 without growing players past
 * 3.
 */
package racer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
    @Test
    public void titleMusicWaitsForTheMotorSoundAndReleasedHandlesAreReused() {
        Game.start();
        for (long end = Game.deadline(20); SoundManager.players.size() < 2 || SoundManager.currentPlayer == null; ) {
            Game.tick(end, "the motor sound");
        }
        assertSame("the motor sound plays first", SoundManager.players.elementAt(0), SoundManager.currentPlayer);
        // queuedIndex is private, so it is read by reflection on the class.
        assertEquals("the title music, handle 2, waits", 2, Game.field(SoundManager.class, "queuedIndex"));
        Player title = (Player) SoundManager.players.elementAt(1);
        assertEquals(Player.REALIZED, title.getState());
        for (long end = Game.deadline(5); SoundManager.currentPlayer != title; ) {
            Game.tick(end, "the title music");
        }
        assertEquals(Player.STARTED, title.getState());
        // A queuedIndex of 0 means no sound waits, matching handle 0 as no sound.
        assertEquals(0, Game.field(SoundManager.class, "queuedIndex"));
        RaceScreen race = Game.race(Game.mainMenu(), 1);
        assertEquals("the intro's released slots are taken first", 1, race.lightsMusicId);
        assertEquals(2, race.gameMusicId);
        assertEquals(3, race.endMusicId);
        assertEquals("/ampel.mid", SoundManager.resourcePaths.elementAt(0));
        assertEquals(3, SoundManager.players.size());
    }
}
