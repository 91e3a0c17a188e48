/*
 * Tests the main screen against the local server. Categories load into application.jarrCategory
 * when the screen opens, and a failed request gives an alert and an empty list. A menu button
 * selects its category and shows its summary panel, Next starts QuizActivity, and the info button
 * opens InfoActivity.
 */
package th.go.solvetec.psychiatric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTestBase {

    @Test
    public void loadsCategoriesFromServer() {
        openMain();
        assertEquals(6, application.jarrCategory.length());
        // Index 5 is the sixth category, the one behind btnMenu6.
        assertEquals("ความฉลาดทางอารมณ์", application.jarrCategory.optJSONObject(5).optString("ct_name"));
        // ProgressDialog extends AlertDialog, so the latest alert is still the loading dialog;
        // because settle returned, that dialog is no longer showing.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }

    @Test
    public void failedRequestShowsAlert() {
        // The question mark puts anything appended to siteUrl into the query, so the request path
        // is /missing, which matches no server route and gets a 404.
        application.siteUrl = server.url() + "missing?";
        MainActivity main = openMain();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("ไม่พบข้อมูล หรือไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ได้", shadowOf(alert).getTitle().toString());
        assertEquals(0, application.jarrCategory.length());
        // With no categories loaded, the test expects a menu tap to leave the summary panel hidden
        // instead of failing.
        main.btnMenu1.performClick();
        assertEquals(View.GONE, main.layoutSuggest.getVisibility());
    }

    @Test
    public void menuButtonShowsSummaryOfItsCategoryAndCloseHidesIt() {
        MainActivity main = openMain();
        assertEquals(View.GONE, main.layoutSuggest.getVisibility());
        main.btnMenu3.performClick();
        // This is the very object at index 2, so button 3 maps to the third category.
        assertSame(application.jarrCategory.optJSONObject(2), application.jCategory);
        assertEquals(View.VISIBLE, main.layoutSuggest.getVisibility());
        assertTrue(loaded(main.webSuggest).contains("แบบคัดกรองภาวะสมองเสื่อม"));

        main.btnClose.performClick();
        assertEquals(View.GONE, main.layoutSuggest.getVisibility());
    }

    @Test
    public void nextOpensQuestionnaireOfPickedCategory() {
        MainActivity main = openMain();
        main.btnMenu2.performClick();
        main.btnNext.performClick();
        assertEquals(View.GONE, main.layoutSuggest.getVisibility());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(QuizActivity.class.getName(), intent.getComponent().getClassName());
        // ct_refno "2" is the category that openQuiz(2) in the quiz tests depends on.
        assertEquals("2", application.jCategory.optString("ct_refno"));
    }

    @Test
    public void infoButtonOpensAboutPageAndBackClosesIt() {
        MainActivity main = openMain();
        main.btnInfo.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        assertTrue(loaded(info.webView).contains("ข้อมูลแอพ"));

        info.btnBack.performClick();
        // Back only finishes InfoActivity; it starts nothing.
        assertTrue(info.isFinishing());
    }
}
