/*
 * A test that asserts nothing. It fails only if the start-up path throws or if the splash takes
 * longer than ten seconds to finish. It prints nothing if the category request failed, because
 * jarrCategory is then empty.
 */
package th.go.solvetec.psychiatric;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start (see README): does the part of a phone's launcher, under Robolectric, the app's host
 * here. AppTestBase starts the quiz server stand-in of stubs/ and points siteUrl at it; then the
 * launcher's intent starts TitleActivity, its splash hands over to MainActivity, and the names of
 * the categories that came back are printed. Not run by the test command: mvn -q test -Dtest=Start
 */
public class Start extends AppTestBase {

    @Test
    public void launch() {
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        TitleActivity title = Robolectric.buildActivity(TitleActivity.class, launch).setup().get();
        // The splash finishes after a delay, so this runs the looper and waits up to the
        // ten-second limit.
        await(title::isFinishing);
        // Robolectric does not start MainActivity by itself, so it is built from the intent the
        // splash left behind.
        Robolectric.buildActivity(MainActivity.class, shadowOf(title).getNextStartedActivity()).setup();
        settle();
        for (int i = 0; i < application.jarrCategory.length(); i++) {
            System.out.println(application.jarrCategory.optJSONObject(i).optString("ct_name"));
        }
    }
}
