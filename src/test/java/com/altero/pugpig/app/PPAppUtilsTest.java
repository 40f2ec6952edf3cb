/*
 * Checks that starting a view controller launches its activity and runs the on-load code on the
 * created controller, between its load and appear callbacks. A second start, with the same class
 * already on top, launches nothing and runs the code again on that same instance.
 */
package com.altero.pugpig.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.altero.pugpig.util.RunnableWith;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PPAppUtilsTest {
    /**
     * Records each lifecycle callback it receives, so the test can compare their order as a single
     * string.
     */
    public static class LoadedController extends StandardViewController {
        final ArrayList<String> calls = new ArrayList<String>();

        @Override
        public void init() { calls.add("init"); }

        @Override
        public void viewDidLoad() { calls.add("viewDidLoad"); }

        @Override
        public void viewWillAppear() { calls.add("viewWillAppear"); }
    }

    @Test
    public void startViewControllerLaunchesItThenRunsTheOnLoadCodeOnTheLoadedController() {
        final ArrayList<LoadedController> loaded = new ArrayList<LoadedController>();
        RunnableWith<LoadedController> onLoad = new RunnableWith<LoadedController>() {
            @Override
            public void run(LoadedController vc) {
                vc.calls.add("onLoad");
                loaded.add(vc);
            }
        };
        PPAppUtils.startViewController(LoadedController.class, onLoad);

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoadedController.class.getName(), intent.getComponent().getClassName());
        // setup() drives create, start and resume, which is when the callbacks fire; the expected
        // list puts the on-load code after viewDidLoad and before viewWillAppear.
        LoadedController vc = Robolectric.buildActivity(LoadedController.class, intent).setup().get();
        assertEquals("[init, viewDidLoad, onLoad, viewWillAppear]", vc.calls.toString());
        assertSame(vc, Application.topViewController());

        // Already on top: no new launch, it is told it will appear and the code runs on it again.
        PPAppUtils.startViewController(LoadedController.class, onLoad);
        // Null shows that no second intent was queued for the controller already on top.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(2, loaded.size());
        assertSame(vc, loaded.get(1));
    }
}
