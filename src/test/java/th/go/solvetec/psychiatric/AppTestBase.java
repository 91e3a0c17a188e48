/*
 * Base class for the Robolectric tests of the app. Before each test it starts a fresh QuizServer
 * on a free loopback port, with an empty temp file to save results in, and points
 * MainApplication.siteUrl at that server, so every request the activities make goes there. After
 * each test it stops the server. The helpers drive the screens: await polls a condition while
 * running the looper, settle waits for the current request to finish, and openMain and openQuiz
 * open the screens. A test that needs another URL must set siteUrl after startServer has run and
 * before it opens any activity.
 */
package th.go.solvetec.psychiatric;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import quizserver.QuizServer;

/** Starts the quiz server stand-in for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    QuizServer server;
    /**
     * Each test gets a new file, so the saved result lines always start at zero.
     */
    File saved;
    MainApplication application;

    @Before
    public void startServer() throws Exception {
        saved = File.createTempFile("saved", ".jsonl");
        // The file is deleted when the JVM exits, not after each test.
        saved.deleteOnExit();
        // The folder path is relative to the working directory, so the tests have to run from the
        // project root.
        server = new QuizServer(new File("stubs/quizserver"), saved);
        application = (MainApplication) RuntimeEnvironment.getApplication();
        // This is the same application object that the activities read, so it must be set before
        // any activity is built.
        application.siteUrl = server.url();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, and the clock that other loopers' delays follow, until done holds, for ten seconds at most. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Robolectric's main looper only runs tasks when its clock is advanced, so callbacks
            // posted by request threads would never run without this. The real sleep that follows
            // gives those threads time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the request behind the last "Loading..." dialog has come back. */
    static void settle() {
        await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A null or non-progress dialog also counts as done, so this returns at once if no
            // request has started yet or if an alert has replaced the progress dialog.
            return !(dialog instanceof ProgressDialog && dialog.isShowing());
        });
    }

    static String loaded(WebView view) {
        // This only sees HTML passed to loadDataWithBaseURL, and only the latest such call on that
        // view.
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    MainActivity openMain() {
        // setup() runs create, start and resume; settle then waits for the category request that
        // the test expects on open.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    /** Picks category button 1..6 on the main screen, opens its questionnaire and waits for it. */
    QuizActivity openQuiz(int category) {
        MainActivity main = openMain();
        // Category n selects menu[n - 1], so a value outside 1..6 throws
        // ArrayIndexOutOfBoundsException.
        Button[] menu = {main.btnMenu1, main.btnMenu2, main.btnMenu3, main.btnMenu4, main.btnMenu5, main.btnMenu6};
        menu[category - 1].performClick();
        main.btnNext.performClick();
        // Robolectric does not start the next activity by itself, so the captured intent is used
        // to build QuizActivity by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class, intent).setup().get();
        settle();
        return quiz;
    }
}
