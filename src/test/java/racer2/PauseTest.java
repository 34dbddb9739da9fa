/*
 * Races level 1, then checks that back pauses the race: the in-game music drops from STARTED to
 * PREFETCHED and raceTimer stops. Fire resumes both. Choosing item 1 of the pause menu leaves for
 * the four-item main menu with the static race state cleared.
 */
package racer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

import engine.MainCanvas;

public class PauseTest {
    @Test
    public void backPausesTheRaceAndItsMusicContinueResumesQuitReleases() {
        RaceScreen race = Game.race(Game.mainMenu(), 1);
        // Sound handles are 1-based, so handle gameMusicId is at index gameMusicId - 1.
        Player music = (Player) SoundManager.players.elementAt(race.gameMusicId - 1);
        assertEquals(Player.STARTED, music.getState());
        Game.press(Game.BACK);
        MenuScreen pause = Game.menu();
        assertEquals(Player.PREFETCHED, music.getState());
        long raceTime = race.raceTimer;
        Game.sleep(500);
        // Half a second with no change shows the timer is frozen, not merely slow.
        assertEquals("the race stands still", raceTime, race.raceTimer);
        Game.press(Game.FIRE);
        assertSame(race, Game.racing(5));
        assertEquals(Player.STARTED, music.getState());
        Game.sleep(500);
        assertTrue(race.raceTimer > raceTime);
        Game.press(Game.BACK);
        Game.choose(Game.menu(), 1);
        assertEquals(4, Game.menu().itemCount);
        assertFalse(RacerMain.raceActive);
        assertFalse(RaceScreen.running);
        // Quitting clears the static tile sheet along with the running and raceActive flags.
        assertNull(TileMap.tileSheet);
        assertTrue(pause != MainCanvas.screen);
    }
}
