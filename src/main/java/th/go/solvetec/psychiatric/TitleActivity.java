/*
 * Splash screen that waits on a background thread, then starts MainActivity and finishes itself;
 * leaving early interrupts the wait.
 */
package th.go.solvetec.psychiatric;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class TitleActivity extends AppCompatActivity {
    MainApplication application;

    Thread logoTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_title);

        application = (MainApplication) getApplicationContext();

        // Show the splash screen for about four seconds, then open the main screen
        logoTimer = new Thread() {
            public void run() {
                try {
                    // This local counter shadows the field; it adds 100 ms after each sleep, so 40
                    // sleeps reach 4000 and end the loop.
                    int logoTimer = 0;
                    while(logoTimer < 4000) {
                        sleep(100);
                        logoTimer = logoTimer +100;
                    };
                    Intent myIntent = new Intent(TitleActivity.this, MainActivity.class);
                    startActivity(myIntent);
                    finish();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // Runs on both paths, so the splash always closes; after an interrupt, the
                    // MainActivity start above is skipped.
                    finish();
                }
            }
        };
        logoTimer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting wakes the sleeping thread with InterruptedException, so backing out of the
        // splash does not still open the main screen later.
        logoTimer.interrupt();
    }
}
