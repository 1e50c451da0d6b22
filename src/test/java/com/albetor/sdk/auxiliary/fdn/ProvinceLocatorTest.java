/*
 * Checks that two ProvinceLocator runs, started one after the other while no location is known,
 * each get exactly one answer of their own. locate starts a run whose callback records the run
 * name with its outcome, then waits until the list grows. The clock moves on 20 s between the two
 * runs, and the expected list holds one entry per run, in order.
 */
package com.albetor.sdk.auxiliary.fdn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProvinceLocatorTest {

    /**
     * A copy-on-write list, because the callbacks may add entries from another thread while the
     * test reads the list.
     */
    private final List<String> ends = new CopyOnWriteArrayList<String>();

    private void locate(final String run) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        ProvinceLocator.getInstance().start(context, new ProvinceLocator.LocationCallback() {
            public void onProvince(String province) {
                ends.add(run + " " + province);
            }

            public void onError() {
                ends.add(run + " error");
            }

            public void onNotFound() {
                ends.add(run + " not found");
            }

            public void onLibraryMissing() {
                ends.add(run + " missing");
            }
        });
        // before is read only after start returns, so an answer delivered inside start is already
        // counted and the wait then runs its full 10 s.
        int before = ends.size();
        for (int i = 0; i < 500 && ends.size() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void aRunStartedAsAnEarlierRunTimesOutGetsItsOwnAnswer() throws Exception {
        // no location is known, so each run ends with onError
        locate("first");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        locate("second");
        assertEquals("[first error, second error]", ends.toString());
    }
}
