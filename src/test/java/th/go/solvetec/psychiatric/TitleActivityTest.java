package th.go.solvetec.psychiatric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TitleActivityTest extends AppTestBase {

    @Test
    public void launcherStartsSplashThatOpensMainScreen() {
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        assertEquals(TitleActivity.class.getName(), launch.getComponent().getClassName());
        TitleActivity title = Robolectric.buildActivity(TitleActivity.class, launch).setup().get();
        assertNotNull(application.fontawesome);
        assertFalse(title.isFinishing());

        await(title::isFinishing);
        Intent next = shadowOf(title).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
