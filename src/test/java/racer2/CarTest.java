/*
 * Drives one Car by calling update in 40 ms steps on a synthetic 40 by 40 tile map of a single
 * surface. It checks the top speed on each surface, barrier and map-edge stops, the two spin
 * tiles, and start-box capture. The helper rewrites the static map in TileMap and the start boxes
 * in RaceScreen on every call. So each test calls it first and only then sets its own special
 * tiles.
 */
package racer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;


public class CarTest {
    /** A car heading east at rest on a map of one surface, 40 by 40 tiles. */
    private static Car car(int surface, int x, int y) {
        // Game.start runs the MIDlet once per JVM and waits for its canvas; later calls only wait
        // for that canvas.
        Game.start();
        RaceScreen.track = new TileMap(176, 200);
        RaceScreen.track.setSize(40, 40);
        TileMap.mapData = new short[40][40];
        for (int i = 0; i < 40; i++) {
            for (int j = 0; j < 40; j++) {
                // The surface code sits in bits 12 to 15 of each short entry, as surface << 12,
                // with the lower bits left zero.
                TileMap.mapData[i][j] = (short) (surface << 12);
            }
        }
        // Empty start-box arrays mean no box exists unless a test assigns one afterwards.
        RaceScreen.startBoxes = new byte[0][];
        RaceScreen.startBoxesWide = new byte[0][];
        Car car = new Car(Image.createImage(16, 256), new Sprite(Image.createImage(40, 32), 8, 8));
        // Positions carry 10 fraction bits, so pixel 40 is stored as 40 << 10 = 40960.
        car.posX = (long) x << 10;
        car.posY = (long) y << 10;
        return car;
    }

    private static void drive(Car car, int ms) {
        // Whole 40 ms frames: 2000 ms gives 50 updates, and a length that is not a multiple of 40
        // rounds up by one frame.
        for (int t = 0; t < ms; t += 40) {
            car.update(40);
        }
    }

    @Test
    public void eachSurfaceGivesItsOwnTopSpeed() {
        Car road = car(0, 40, 100);
        drive(road, 2000);
        Car grass = car(1, 40, 100);
        drive(grass, 2000);
        // Both cars have run 50 frames; the road window lies wholly above the grass window, so the
        // two surfaces must yield different limits.
        assertTrue("road " + road.velX, road.velX > 70000 && road.velX < 77000);
        assertTrue("grass " + grass.velX, grass.velX > 48000 && grass.velX < 54000);
    }

    @Test
    public void barriersPushCarsBackAndTheMapEdgeStopsThem() {
        Car car = car(0, 40, 100);
        for (int y = 0; y < 40; y++) {
            // Column index 20 is tile x 20, pixels 160 to 167, across all 40 rows; the car must
            // stay left of 164.
            TileMap.mapData[20][y] = 5 << 12;
        }
        drive(car, 4000);
        assertTrue("x " + (car.posX >> 10), car.posX >> 10 < 20 * 8 + 4);
        for (int y = 0; y < 40; y++) {
            TileMap.mapData[20][y] = 0;
        }
        // With the wall cleared the car reaches the right edge: 40 tiles of 8 pixels is 320, and
        // it halts at 320 - 16 = 304 pixels with velX zeroed.
        drive(car, 5000);
        assertEquals(320 - 16 << 10, car.posX);
        assertEquals(0, car.velX);
    }

    @Test
    public void tileSevenSpinsOneWayAndTileNineBackAndForth() {
        Car car = car(0, 100, 100);
        // Tile (12, 12) covers pixels 96 to 103, so the car at (100, 100) stands on it.
        TileMap.mapData[12][12] = 7 << 12;
        car.setTurn(20);
        car.setTurn(0);
        // The turn is released before this update, yet turnRate is then 20, so the one-way spin
        // carries the earlier turn.
        car.update(40);
        assertTrue(car.spinActive && car.oneWaySpin);
        assertEquals(20, car.turnRate);
        // The spin is still on after 840 ms of updates and over by 920 ms.
        drive(car, 800);
        assertTrue(car.spinActive);
        drive(car, 80);
        assertFalse(car.spinActive);

        car = car(0, 100, 100);
        TileMap.mapData[12][12] = (short) (9 << 12);
        car.setTurn(-20);
        car.update(40);
        assertTrue(car.spinActive && !car.oneWaySpin);
        assertEquals(-20, car.turnRate);
        // Tile 9 flips the rate: -20 after the first frame, +20 after 160 ms, and the spin has
        // ended by 560 ms.
        drive(car, 120);
        assertEquals(20, car.turnRate);
        drive(car, 400);
        assertFalse(car.spinActive);
    }

    @Test
    public void aCarEnteringAStartBoxFromAboveIsHeldInItsColumnsUntilItLeaves() {
        Car car = car(0, 100, 60);
        RaceScreen.startBoxes = new byte[][]{{10, 10, 4, 6}};
        RaceScreen.startBoxesWide = new byte[][]{{10, 9, 4, 8}};
        car.setHeading(48);
        car.headingAngle = 48 << 10;
        // The 3000 ms cap makes the test fail rather than loop forever if the car never enters.
        for (long t = 0; !car.inStartBox && t < 3000; t += 40) {
            car.update(40);
        }
        assertTrue(car.inStartBox);
        assertSame(RaceScreen.startBoxes[0], Game.field(car, "hitBox"));
        // Pushing the car to 200 px is clamped back to 14 * 8 = 112 px, the box's column 10 plus
        // its width 4.
        car.posX = 200 << 10;
        car.update(40);
        assertEquals(14 * 8 << 10, car.posX);
        drive(car, 2000);
        assertFalse(car.inStartBox);
        // Out of the box means below 17 * 8 = 136 px, the wide box's row 9 plus its 8 rows.
        assertTrue(car.posY >> 10 > 17 * 8);
    }
}
