package com.bradetra.anjia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.bradetra.anjia.fragment.LoginFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** The app's jobs from MainActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	MainActivity activity;

	@Before
	public void start() throws Exception {
		StandInServer.start(0);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
	}

	/** The start command of the README: MainActivity shows its first screen. */
	@Test
	public void startsOnLogin() {
		assertTrue(screen() instanceof LoginFragment);
	}

	Fragment screen() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.tabs_container);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
	}
}
