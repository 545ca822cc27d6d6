package nl.bribelix.tfnxDroid.testing;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Lets the main looper run while the app's loaders and tasks work on their own threads.
 */
public final class Looping {

	private Looping() {
	}

	/** Runs the main looper for a second of its clock. */
	public static void idle() {
		for (int i = 0; i < 10; i++)
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	/** Waits (at most 10 s) until the condition holds, and fails if it never does. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
