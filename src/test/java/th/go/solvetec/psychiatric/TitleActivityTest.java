/*
 * Tests the splash screen. The launcher intent resolves to TitleActivity, which sets
 * application.fontawesome and, after a delay, finishes and starts MainActivity. Pressing back
 * during the splash must lead to no activity being started.
 */
package th.go.solvetec.psychiatric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TitleActivityTest extends AppTestBase {

    @Test
    public void launcherStartsSplashThatOpensMainScreen() {
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        assertEquals(TitleActivity.class.getName(), launch.getComponent().getClassName());
        TitleActivity title = Robolectric.buildActivity(TitleActivity.class, launch).setup().get();
        assertNotNull(application.fontawesome);
        // Right after setup the splash is still waiting, so it has not finished yet.
        assertFalse(title.isFinishing());

        await(title::isFinishing);
        Intent next = shadowOf(title).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void backOnSplashOpensNothing() throws Exception {
        ActivityController<TitleActivity> controller = Robolectric.buildActivity(TitleActivity.class).setup();
        TitleActivity title = controller.get();
        title.onBackPressed();
        controller.pause().stop().destroy();
        // join waits up to six seconds for the splash timer thread to end and gives no error on
        // timeout. The assertion below checks the outcome either way.
        title.logoTimer.join(6000);
        assertNull(shadowOf(title).getNextStartedActivity());
    }
}
