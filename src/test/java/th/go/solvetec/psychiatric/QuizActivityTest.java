/*
 * Drives QuizActivity through questionnaires taken from the server's quiz data. It picks a group
 * button, taps answer buttons and presses Next. The tests then check the picks kept in arrAnswer,
 * the per-answer records in jarrAnswer, partScore and totalScore. They also check routing between
 * subcategories by their criteria, the HTML of the result page with one gauge per score set, and
 * the result line the server saves. Every helper opens a new activity, but the server and its save
 * file last for the whole test, so saved lines add up across repeated finishes in one test.
 */
package th.go.solvetec.psychiatric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class QuizActivityTest extends AppTestBase {

    /** Taps the given answers of the current question, then Next, and waits for any save. */
    static void answer(QuizActivity quiz, Button... picks) {
        // Taps are applied in order, and tapping a pick that is already selected can unselect it.
        // With no picks this just presses Next.
        for (Button pick : picks) {
            pick.performClick();
        }
        quiz.btnNext.performClick();
        // Next may reach the result and post it to the server, so settle waits for that save
        // before the caller checks the file.
        settle();
    }

    /** Opens category 2 and answers its AGE question with the value 1, 2 or 3, which it routes on. */
    QuizActivity routedByAge(int age) {
        QuizActivity quiz = openQuiz(2);
        quiz.btnMenu1.performClick();
        // The array turns age 1..3 into btnAnswer1..3. The value each button scores comes from the
        // quiz data, not from its position.
        answer(quiz, new Button[] {quiz.btnAnswer1, quiz.btnAnswer2, quiz.btnAnswer3}[age - 1]);
        return quiz;
    }

    static Bitmap picture(ImageView view) {
        // The cast assumes any picture set is a BitmapDrawable; any other drawable would throw
        // ClassCastException.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void loadsQuestionnaireAndShowsFirstSubcategoryAndQuestion() {
        QuizActivity quiz = openQuiz(1);
        assertEquals("ความเครียด", quiz.textCategory.getText().toString());
        // Before the first question, the panel shows the subcategory's intro text until Start is
        // pressed.
        assertEquals(View.VISIBLE, quiz.layoutSuggest.getVisibility());
        assertTrue(loaded(quiz.webSuggest).contains("ในช่วง 2 สัปดาห์ที่ผ่านมา"));
        quiz.btnStart.performClick();
        assertEquals(View.GONE, quiz.layoutSuggest.getVisibility());

        assertEquals("มีปัญหาการนอน", quiz.textQuiz.getText().toString());
        assertEquals("เป็นประจำ", quiz.textAnswer4.getText().toString());
        // Choice 4 is visible and choice 5 is not, so this question has four choices.
        assertEquals(View.VISIBLE, quiz.layoutAnswer4.getVisibility());
        assertEquals(View.INVISIBLE, quiz.layoutAnswer5.getVisibility());
        // Next stays hidden until an answer is picked.
        assertEquals(View.INVISIBLE, quiz.layoutNext.getVisibility());
        // The choice pictures come from the server's images path on another thread, so the test
        // polls for the first one; the second choice has no picture.
        await(() -> picture(quiz.imageAnswer1) != null);
        assertNull(picture(quiz.imageAnswer2));
    }

    @Test
    public void unknownCategoryShowsAlert() throws Exception {
        // Category 99 has no subcategories in the quiz data, so the server replies NOT_FOUND with
        // an empty list.
        application.jCategory = new JSONObject().put("ct_refno", "99").put("ct_name", "?");
        // The activity is built without an intent; the category set on the application above is
        // what it is expected to load.
        QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class).setup().get();
        settle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("ไม่พบข้อมูล หรือไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ได้", shadowOf(alert).getTitle().toString());
        assertNull(quiz.quizzes);
    }

    @Test
    public void groupButtonShowsQuizAndRecordsGroup() {
        QuizActivity quiz = openQuiz(1);
        assertEquals(View.GONE, quiz.layoutQuiz.getVisibility());
        quiz.btnMenu4.performClick();
        assertEquals(View.VISIBLE, quiz.layoutQuiz.getVisibility());
        assertEquals(View.INVISIBLE, quiz.layoutMenu.getVisibility());
        // The fourth group button records the code "F2". finishStress shows that the first one
        // records "M3".
        assertEquals("F2", quiz.selectedGenderAge);
    }

    @Test
    public void singleAnswerTapReplacesPickAndNextScoresIt() {
        QuizActivity quiz = openQuiz(1);
        quiz.btnMenu1.performClick();
        quiz.btnAnswer2.performClick();
        assertEquals(View.VISIBLE, quiz.layoutNext.getVisibility());
        quiz.btnAnswer3.performClick();
        assertEquals(View.INVISIBLE, quiz.iconAnswer2.getVisibility());
        assertEquals(View.VISIBLE, quiz.iconAnswer3.getVisibility());
        // arrAnswer holds zero-based choice positions as strings, so the third button gives "2",
        // and a single-answer tap replaces the earlier pick.
        assertEquals(Arrays.asList("2"), quiz.arrAnswer);

        quiz.btnNext.performClick();
        assertEquals("มีสมาธิน้อยลง", quiz.textQuiz.getText().toString());
        assertEquals(View.INVISIBLE, quiz.iconAnswer3.getVisibility());
        // Pressing Next adds the pick's score to partScore (2 here), records it as question 1, and
        // clears the tick for the next question.
        assertEquals(2, quiz.partScore);
        JSONObject recorded = quiz.jarrAnswer.optJSONObject(0);
        assertEquals(1, recorded.optInt("qz_no"));
        assertEquals(2, recorded.optInt("qz_answer"));
        assertEquals("บ่อย", recorded.optString("qz_answer_text"));
    }

    @Test
    public void multiAnswerPicksStopAtLimitWhereTapDeselects() {
        QuizActivity quiz = openQuiz(3);
        quiz.btnMenu2.performClick();
        quiz.btnAnswer1.performClick();
        quiz.btnAnswer2.performClick();
        quiz.btnAnswer3.performClick();
        // This question allows at most two picks, so the third tap is ignored and its tick stays
        // hidden.
        assertEquals(Arrays.asList("0", "1"), quiz.arrAnswer);
        assertEquals(View.INVISIBLE, quiz.iconAnswer3.getVisibility());
        quiz.btnAnswer1.performClick();
        // Tapping a picked answer removes it, which frees a slot for btnAnswer4.
        assertEquals(Arrays.asList("1"), quiz.arrAnswer);
        assertEquals(View.INVISIBLE, quiz.iconAnswer1.getVisibility());
        quiz.btnAnswer4.performClick();

        answer(quiz);
        // The two picks give two records, and their scores add up to a total of 1. That total
        // falls in the questionnaire's no-risk range, so this single question is enough to reach
        // the result.
        assertEquals(2, quiz.jarrAnswer.length());
        assertEquals(1, quiz.totalScore);
        assertTrue(loaded(quiz.webResult).contains("ไม่พบความเสี่ยง"));
    }

    @Test
    public void criteriaRouteToOtherSubcategories() {
        // "AGE=1" matches an AGE answer of 1
        assertEquals("22", routedByAge(1).subcategory.optString("ct_refno"));
        // "AGE>3" matches when 3 is greater than the AGE answer
        assertEquals("23", routedByAge(2).subcategory.optString("ct_refno"));
        // "AGE<2" matches when 2 is less than the AGE answer
        QuizActivity quiz = routedByAge(3);
        assertEquals("24", quiz.subcategory.optString("ct_refno"));
        // Routing to 24 shows that subcategory's intro and its first question, as the first
        // subcategory does when a quiz opens.
        assertEquals(View.VISIBLE, quiz.layoutSuggest.getVisibility());
        assertTrue(loaded(quiz.webSuggest).contains("สำหรับผู้สูงอายุ"));
        assertEquals("นอนไม่หลับ", quiz.textQuiz.getText().toString());
        // a score range with a ct_continue routes on, one without ends with the result
        answer(quiz, quiz.btnAnswer1);
        assertEquals("25", quiz.subcategory.optString("ct_refno"));
        // Routing on to 25 keeps the result hidden; only the end of the quiz shows it.
        assertEquals(View.GONE, quiz.layoutResult.getVisibility());
        // A new activity starts the routing again from the AGE question.
        quiz = routedByAge(3);
        answer(quiz, quiz.btnAnswer2);
        assertEquals("24", quiz.subcategory.optString("ct_refno"));
        assertTrue(loaded(quiz.webResult).contains("ผู้สูงอายุ มีความเสี่ยง"));
        // a score that no criterion matches ends the quiz too
        quiz = routedByAge(3);
        answer(quiz, quiz.btnAnswer3);
        assertEquals(View.VISIBLE, quiz.layoutResult.getVisibility());
        assertEquals(View.INVISIBLE, quiz.layoutNext.getVisibility());
    }

    @Test
    public void partAndTotalRangesTestTheirOwnScore() {
        // subcategory 22 is TOTAL: the AGE answer (1) and this answer (1) make 2
        QuizActivity quiz = routedByAge(1);
        answer(quiz, quiz.btnAnswer2);
        assertTrue(loaded(quiz.webResult).contains("วัยรุ่น มีความเสี่ยง"));
        // subcategory 23 is PART: only this answer (0) counts, not the AGE answer (2)
        quiz = routedByAge(2);
        answer(quiz, quiz.btnAnswer1);
        // totalScore still holds AGE 2 + 0 = 2, yet the PART range matched 0, because PART looks
        // only at this subcategory's score.
        assertEquals(2, quiz.totalScore);
        assertTrue(loaded(quiz.webResult).contains("วัยทำงาน ไม่พบความเสี่ยง"));
    }

    /** Answers category 1's two questions with the values 1 and 0. */
    QuizActivity finishStress() {
        QuizActivity quiz = openQuiz(1);
        quiz.btnMenu1.performClick();
        // The first group button is used here, which saves the group as "M3". The two answers
        // score 1 and 0, so the total is 1.
        answer(quiz, quiz.btnAnswer2);
        answer(quiz, quiz.btnAnswer1);
        return quiz;
    }

    @Test
    public void resultPageShowsMatchingRangeWithGaugePerScoreSetAndAdvice() throws Exception {
        QuizActivity quiz = finishStress();
        assertEquals(View.VISIBLE, quiz.layoutResult.getVisibility());
        assertEquals(View.INVISIBLE, quiz.layoutQuiz.getVisibility());
        String page = loaded(quiz.webResult);
        assertTrue(page.contains("เครียดน้อย"));
        assertFalse(page.contains("เครียดมาก"));
        assertTrue(page.contains("พักผ่อนให้เพียงพอ"));
        // The page loads the gauge script from the app's assets by a file URL, so the asset must
        // exist and must not be empty.
        assertTrue(page.contains("file:///android_asset/gauge.min.js"));
        assertTrue(application.getAssets().open("gauge.min.js").available() > 0);

        String[] gauges = page.split("<canvas");
        // Splitting on "<canvas" gives the text before the gauges plus one piece per gauge, so 3
        // pieces means two score sets. The first gauge shows 1 on a range of 0..1, and the second
        // shows 0 on a range of 0..2.
        assertEquals(3, gauges.length);
        assertTrue(gauges[1].contains("data-title=\"การนอน\""));
        assertTrue(gauges[1].contains("data-value=\"1\""));
        assertTrue(gauges[1].contains("\"from\":0, \"to\":1"));
        assertTrue(gauges[2].contains("data-title=\"สมาธิ\""));
        assertTrue(gauges[2].contains("data-value=\"0\""));
        assertTrue(gauges[2].contains("\"from\":0, \"to\":2"));
    }

    @Test
    public void resultIsSavedOnServer() throws Exception {
        QuizActivity quiz = finishStress();
        List<String> lines = Files.readAllLines(saved.toPath(), StandardCharsets.UTF_8);
        // This test saves only once, so its fresh temp file holds exactly one line.
        assertEquals(1, lines.size());
        JSONObject stored = new JSONObject(lines.get(0));
        assertEquals("1", stored.getString("category"));
        assertEquals("M3", stored.getString("age"));
        assertEquals("1", stored.getString("score"));
        // The saved fields are the multipart form fields; answer arrives as a JSON array encoded
        // into a string and has to be parsed again.
        JSONArray answers = new JSONArray(stored.getString("answer"));
        assertEquals(2, answers.length());
        assertEquals(1, answers.getJSONObject(0).getInt("qz_score"));
        // The saved result is exactly the HTML that was shown in the result view.
        assertEquals(loaded(quiz.webResult), stored.getString("result"));
    }

    @Test
    public void closeLeavesQuestionnaire() {
        QuizActivity quiz = openQuiz(4);
        quiz.btnClose.performClick();
        assertTrue(quiz.isFinishing());
    }
}
