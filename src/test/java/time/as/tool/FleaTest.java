/*
 * Starts the game the way main does on a daemon thread, then polls until its "Flea" frame and
 * content pane appear and the flea has landed. Each test then drives the game by calling the
 * frame's key listeners directly with synthetic events. It polls the game's fields from the test
 * thread until an expected state shows up or 20 seconds pass. The frame and flea found in setup
 * are shared by every test, and the frame is disposed afterwards.
 */
package time.as.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.swing.JFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Starts the real game as main does and plays it through the key listeners on its frame.
 */
public class FleaTest {

	/**
	 * Row the flea rests on in level one. Setup waits for posY to reach it, so each test begins
	 * with the flea standing still.
	 */
	static final int FLOOR = 298;

	Frame frame;
	Flea flea;

	@Before
	public void startGame() {
		Thread game = new Thread(Flea::new);
		// Daemon, so a constructor that keeps running the game does not hold the JVM open once
		// tests finish.
		game.setDaemon(true);
		game.start();
		waitFor("the window Flea", () -> {
			for (Frame f : Frame.getFrames()) {
				// Frames disposed by earlier tests still appear in getFrames, so isDisplayable
				// skips them. The title and content-pane checks pick out the game window.
				if (f.isDisplayable() && "Flea".equals(f.getTitle()) && ((JFrame) f).getContentPane() instanceof Flea) {
					frame = f;
					flea = (Flea) ((JFrame) f).getContentPane();
				}
			}
			// Also waits until the opening transition has covered gameHeight.
			return flea != null && flea.transitionOpening >= flea.gameHeight && flea.posY == FLOOR;
		});
	}

	@After
	public void closeGame() {
		// frame stays null if setup timed out before finding the window.
		if (frame != null) frame.dispose();
	}

	@Test
	public void startShowsLevelOneAndTheFleaFallsOntoTheFloor() {
		assertEquals(225, flea.getWidth());
		assertEquals(900, flea.getHeight());
		assertEquals(5, flea.levels.length);
		for (BufferedImage screen : flea.levels) assertNotNull(screen);
		assertEquals(0, flea.currentLevel);
		assertSame(flea.levels[0], flea.level);
		assertTrue(flea.collideWithMap(36, FLOOR + 1));
		assertFalse(flea.collideWithMap(36, 250));
		assertEquals(36, flea.posX);
		assertEquals(FLOOR, flea.posY);
	}

	@Test
	public void walkingMovesSidewaysAndWrapsAtTheEdges() {
		walk(KeyEvent.VK_D, x -> x >= 38);
		walk(KeyEvent.VK_RIGHT, x -> x >= 40);
		walk(KeyEvent.VK_A, x -> x <= 38);
		// Past x=0 the flea comes back in at x=74, on the far side of the exit at 60..62.
		walk(KeyEvent.VK_LEFT, x -> x > 62);
	}

	@Test
	public void jumpLiftsTheFleaUpToSevenRowsAndItLandsAgain() {
		for (int key : new int[] { KeyEvent.VK_W, KeyEvent.VK_UP }) {
			// One-element array so the lambda can keep the smallest y seen. Smaller y is higher,
			// so y rising above that minimum means the fall has begun.
			int[] top = { FLOOR };
			press(key);
			waitFor("the flea to rise and fall", () -> {
				int y = flea.posY;
				top[0] = Math.min(top[0], y);
				return y > top[0];
			});
			release(key);
			waitFor("the flea to land", () -> flea.posY == FLOOR);
			// Gravity acts in the frame that ends the rise, so a full jump shows six rows, seven at most.
			assertTrue("rose " + (FLOOR - top[0]), FLOOR - top[0] >= 6 && FLOOR - top[0] <= 7);
		}
		// Passes only once every source line on every mixer reports running. With no lines open it
		// passes at once.
		waitFor("the drum and jump sounds to give back their lines", () -> {
			for (Mixer.Info info : AudioSystem.getMixerInfo()) {
				for (Line line : AudioSystem.getMixer(info).getSourceLines()) {
					if (!((DataLine) line).isRunning()) return false;
				}
			}
			return true;
		});
	}

	@Test
	public void walkingLeavesASolidTrailThatClearsWhenStill() {
		press(KeyEvent.VK_A);
		waitFor("a drawn trail cell that is solid", () -> {
			// A trail cell counts when it is drawn veryLightGray and collideWithMap also reports
			// it solid. Null entries are skipped.
			for (Object o : flea.pastSelves.toArray()) {
				Point p = (Point) o;
				if (p != null && flea.collisionField.getRGB(p.x, p.y) == flea.veryLightGray.getRGB() && flea.collideWithMap(p.x, p.y)) return true;
			}
			return false;
		});
		release(KeyEvent.VK_A);
		waitFor("the trail to clear", () -> flea.pastSelves.isEmpty());
	}

	@Test
	public void shiftSlowsTheGameDown() {
		long normal = timeFrames(20);
		press(KeyEvent.VK_SHIFT);
		long slow = timeFrames(20);
		release(KeyEvent.VK_SHIFT);
		// Slow play must take over 1.3 times as long, for example more than 260 ms when normal
		// play takes 200 ms.
		assertTrue("normal " + normal + " ns, slow " + slow + " ns", slow > normal * 13 / 10);
	}

	@Test
	public void walkingIntoTheExitOpensTheNextScreen() {
		press(KeyEvent.VK_D);
		waitFor("level 2", () -> flea.currentLevel == 1);
		release(KeyEvent.VK_D);
		// nextLevel puts the flea at (36,250); the rest of that frame's step may still move it one cell.
		waitFor("level 2 opening with the flea back at the start", () -> flea.level == flea.levels[1]
				&& flea.transitionOpening < flea.gameHeight && flea.pastSelves.isEmpty()
				&& Math.abs(flea.posX - 36) <= 1 && Math.abs(flea.posY - 250) <= 1);
		// A hop beside the exit probes two of its cells in one step; that is still one screen on.
		waitFor("level 2 to open", () -> flea.transitionOpening >= flea.gameHeight && flea.collisionField.getRGB(12, 295) == Color.YELLOW.getRGB());
		// With the flea's monitor held, probing beside the yellow exit cell checked above must
		// move currentLevel from 1 to exactly 2, not further.
		synchronized (flea) {
			flea.isGroundBelow(11, 294);
			assertEquals(2, flea.currentLevel);
		}
	}

	@Test
	public void groundBelowIsJudgedForTheCellAsked() {
		assertTrue(flea.isGroundBelow(5, FLOOR));
		assertFalse(flea.isGroundBelow(36, 100));
	}

	void walk(int key, IntPredicate until) {
		press(key);
		waitFor("walking to stop at its mark", () -> {
			int x = flea.posX;
			// Every polled x must stay within the wrapped range 0..74 while walking.
			assertTrue("x " + x, x >= 0 && x <= 74);
			return until.test(x);
		});
		release(key);
	}

	/** Frames are counted by framesCurrentlyStill, which drops by one each frame the flea stands still. */
	long timeFrames(int frames) {
		// Read once, so frames passed is start minus the current count. For example, start 100
		// ends at 80 for 20 frames. The count only drops while the flea is still, so no movement
		// key may be held.
		int start = flea.framesCurrentlyStill;
		long began = System.nanoTime();
		waitFor(frames + " frames", () -> flea.framesCurrentlyStill <= start - frames);
		return System.nanoTime() - began;
	}

	void press(int key) {
		// Listeners run on the test thread, not the event queue, with no modifiers set even for
		// shift.
		for (KeyListener l : frame.getKeyListeners()) l.keyPressed(new KeyEvent(frame, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED));
	}

	void release(int key) {
		for (KeyListener l : frame.getKeyListeners()) l.keyReleased(new KeyEvent(frame, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED));
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// Polls every 2 ms for up to 20 seconds. An interrupt becomes an AssertionError so the
		// test fails instead of hanging.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
