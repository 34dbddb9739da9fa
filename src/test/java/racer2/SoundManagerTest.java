package racer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SoundManagerTest {
    @Test
    public void typeFiveIsRefusedAndHandleZeroIsNoSound() {
        assertEquals(0, SoundManager.loadSound("/title.mid", (byte) 5));
        assertEquals(0, SoundManager.players.size());
        SoundManager.playSound(0, 1);
        SoundManager.queueSound(0, 1);
        assertEquals(0, SoundManager.releaseSound(0));
        assertNull(SoundManager.currentPlayer);
    }
}
