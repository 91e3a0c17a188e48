/*
 * Runs a server-defined questionnaire for the category held on the application object. GetData
 * fetches the category's subcategories, and the activity then steps through one subcategory's
 * quizzes one question at a time. It ends on an HTML result page, which PostSaveResult also posts
 * back to the server. Answer taps go to processAnswer, which keeps the chosen indices in
 * arrAnswer; the Next button calls processNext, which scores them into jarrAnswer, partScore and
 * totalScore and then calls updateQuiz. When a subcategory runs out of questions, updateQuiz walks
 * its criterion list and either jumps to another subcategory through processCriterion or finishes
 * in presentResult. All of this state lives in shared fields, so quizzes, subcategory and
 * criterion must describe the same subcategory and quizNo must index into quizzes.
 */
package th.go.solvetec.psychiatric;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuizActivity extends AppCompatActivity {

    /**
     * Application object cast in onCreate. It supplies the fontawesome typeface, the selected
     * category jCategory (its ct_name and ct_refno) and siteUrl, the base that the quiz/jlist and
     * result/jsave paths are appended to.
     */
    MainApplication application;

    /**
     * Indices of the choices selected on the shown question, stored as the strings "0" to "9" and
     * parsed back with Integer.parseInt. processNext clears it after each question, and
     * processAnswer clears it before each pick on a single-answer question.
     */
    ArrayList arrAnswer;
    /**
     * subcategories is the full models list from the server. quizzes and criterion belong to the
     * current subcategory. jarrAnswer collects one JSON record per scored choice across every
     * subcategory visited.
     */
    JSONArray quizzes,jarrAnswer,subcategories,criterion;
    /**
     * The subcategory being answered; processCriterion replaces it together with quizzes and
     * criterion.
     */
    JSONObject subcategory;
    /**
     * quizNo is the 1-based position of the shown question in quizzes. partScore sums choice
     * values for the current subcategory and is reset on each jump, while totalScore keeps summing
     * for the whole run. selectedAge, selectedGender and selectedEducation hold the ch_value of
     * answers to quizzes tagged AGE, GEN or EDU, and stay 0 until such an answer is scored.
     */
    int selectedAnswer,quizNo,subcatNo,partScore,totalScore,selectedAge,selectedGender,selectedEducation;
    /**
     * Code set by one of the six menu buttons, such as "M3" or "F1"; it is only used as the age
     * form field when a result is saved.
     */
    String selectedGenderAge;

    /**
     * Four panels toggled by visibility: the menu shows at start, the quiz panel replaces it after
     * a menu tap, the result panel appears in presentResult, and the suggestion panel covers the
     * first question of a subcategory until Start is tapped.
     */
    LinearLayout layoutMenu,layoutQuiz,layoutResult,layoutSuggest;
    /**
     * Ten answer slots; slot n shows choice index n-1, so a question can show at most ten choices.
     */
    FrameLayout layoutAnswer1,layoutAnswer2,layoutAnswer3,layoutAnswer4,layoutAnswer5;
    FrameLayout layoutAnswer6,layoutAnswer7,layoutAnswer8,layoutAnswer9,layoutAnswer10,layoutNext;
    TextView textCategory,textQuiz,textAnswer1,textAnswer2,textAnswer3,textAnswer4;
    TextView textAnswer5,textAnswer6,textAnswer7,textAnswer8,textAnswer9,textAnswer10;
    TextView labelMenu1,labelMenu2,labelMenu3,labelMenu4,labelMenu5,labelMenu6;
    ImageView imageAnswer1,imageAnswer2,imageAnswer3,imageAnswer4,imageAnswer5;
    ImageView imageAnswer6,imageAnswer7,imageAnswer8,imageAnswer9,imageAnswer10;
    /**
     * Per-slot markers drawn with the fontawesome typeface; a visible marker means that slot's
     * index is in arrAnswer.
     */
    TextView iconAnswer1,iconAnswer2,iconAnswer3,iconAnswer4,iconAnswer5;
    TextView iconAnswer6,iconAnswer7,iconAnswer8,iconAnswer9,iconAnswer10;
    TextView iconNext,iconStart;
    Button btnAnswer1,btnAnswer2,btnAnswer3,btnAnswer4,btnAnswer5;
    Button btnAnswer6,btnAnswer7,btnAnswer8,btnAnswer9,btnAnswer10;
    Button btnNext;
    Button btnStart,btnClose;
    Button btnMenu1,btnMenu2,btnMenu3,btnMenu4,btnMenu5,btnMenu6;
    /**
     * webResult shows the assessment page built by presentResult; webSuggest shows a subcategory's
     * ct_detail text.
     */
    WebView webResult,webSuggest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz);

        // The cast only succeeds when the manifest names MainApplication as the application class;
        // otherwise it throws ClassCastException here.
        application = (MainApplication) getApplicationContext();

        // Created once per activity instance and never cleared in this class, so answers from
        // every subcategory visited end up in the saved answer list and in the set sums of
        // presentResult.
        jarrAnswer = new JSONArray();

        layoutMenu = (LinearLayout) findViewById(R.id.layoutMenu);
        layoutQuiz = (LinearLayout) findViewById(R.id.layoutQuiz);
        layoutResult = (LinearLayout) findViewById(R.id.layoutResult);
        layoutSuggest = (LinearLayout) findViewById(R.id.layoutSuggest);
        layoutAnswer1 = (FrameLayout) findViewById(R.id.layoutAnswer1);
        layoutAnswer2 = (FrameLayout) findViewById(R.id.layoutAnswer2);
        layoutAnswer3 = (FrameLayout) findViewById(R.id.layoutAnswer3);
        layoutAnswer4 = (FrameLayout) findViewById(R.id.layoutAnswer4);
        layoutAnswer5 = (FrameLayout) findViewById(R.id.layoutAnswer5);
        layoutAnswer6 = (FrameLayout) findViewById(R.id.layoutAnswer6);
        layoutAnswer7 = (FrameLayout) findViewById(R.id.layoutAnswer7);
        layoutAnswer8 = (FrameLayout) findViewById(R.id.layoutAnswer8);
        layoutAnswer9 = (FrameLayout) findViewById(R.id.layoutAnswer9);
        layoutAnswer10 = (FrameLayout) findViewById(R.id.layoutAnswer10);
        layoutNext = (FrameLayout) findViewById(R.id.layoutNext);
        // Only the menu is on screen at first; updateQuiz turns the suggestion panel on once the
        // data arrives.
        layoutQuiz.setVisibility(View.GONE);
        layoutResult.setVisibility(View.GONE);
        layoutSuggest.setVisibility(View.GONE);

        textCategory = (TextView) findViewById(R.id.textCategory);
        textQuiz = (TextView) findViewById(R.id.textQuiz);
        imageAnswer1 = (ImageView) findViewById(R.id.imageAnswer1);
        imageAnswer2 = (ImageView) findViewById(R.id.imageAnswer2);
        imageAnswer3 = (ImageView) findViewById(R.id.imageAnswer3);
        imageAnswer4 = (ImageView) findViewById(R.id.imageAnswer4);
        imageAnswer5 = (ImageView) findViewById(R.id.imageAnswer5);
        imageAnswer6 = (ImageView) findViewById(R.id.imageAnswer6);
        imageAnswer7 = (ImageView) findViewById(R.id.imageAnswer7);
        imageAnswer8 = (ImageView) findViewById(R.id.imageAnswer8);
        imageAnswer9 = (ImageView) findViewById(R.id.imageAnswer9);
        imageAnswer10 = (ImageView) findViewById(R.id.imageAnswer10);
        textAnswer1 = (TextView) findViewById(R.id.textAnswer1);
        textAnswer2 = (TextView) findViewById(R.id.textAnswer2);
        textAnswer3 = (TextView) findViewById(R.id.textAnswer3);
        textAnswer4 = (TextView) findViewById(R.id.textAnswer4);
        textAnswer5 = (TextView) findViewById(R.id.textAnswer5);
        textAnswer6 = (TextView) findViewById(R.id.textAnswer6);
        textAnswer7 = (TextView) findViewById(R.id.textAnswer7);
        textAnswer8 = (TextView) findViewById(R.id.textAnswer8);
        textAnswer9 = (TextView) findViewById(R.id.textAnswer9);
        textAnswer10 = (TextView) findViewById(R.id.textAnswer10);
        iconAnswer1 = (TextView) findViewById(R.id.iconAnswer1);
        iconAnswer2 = (TextView) findViewById(R.id.iconAnswer2);
        iconAnswer3 = (TextView) findViewById(R.id.iconAnswer3);
        iconAnswer4 = (TextView) findViewById(R.id.iconAnswer4);
        iconAnswer5 = (TextView) findViewById(R.id.iconAnswer5);
        iconAnswer6 = (TextView) findViewById(R.id.iconAnswer6);
        iconAnswer7 = (TextView) findViewById(R.id.iconAnswer7);
        iconAnswer8 = (TextView) findViewById(R.id.iconAnswer8);
        iconAnswer9 = (TextView) findViewById(R.id.iconAnswer9);
        iconAnswer10 = (TextView) findViewById(R.id.iconAnswer10);
        iconNext = (TextView) findViewById(R.id.iconNext);
        iconStart = (TextView) findViewById(R.id.iconStart);
        btnMenu1 = (Button) findViewById(R.id.btnMenu1);
        btnMenu2 = (Button) findViewById(R.id.btnMenu2);
        btnMenu3 = (Button) findViewById(R.id.btnMenu3);
        btnMenu4 = (Button) findViewById(R.id.btnMenu4);
        btnMenu5 = (Button) findViewById(R.id.btnMenu5);
        btnMenu6 = (Button) findViewById(R.id.btnMenu6);
        btnAnswer1 = (Button) findViewById(R.id.btnAnswer1);
        btnAnswer2 = (Button) findViewById(R.id.btnAnswer2);
        btnAnswer3 = (Button) findViewById(R.id.btnAnswer3);
        btnAnswer4 = (Button) findViewById(R.id.btnAnswer4);
        btnAnswer5 = (Button) findViewById(R.id.btnAnswer5);
        btnAnswer6 = (Button) findViewById(R.id.btnAnswer6);
        btnAnswer7 = (Button) findViewById(R.id.btnAnswer7);
        btnAnswer8 = (Button) findViewById(R.id.btnAnswer8);
        btnAnswer9 = (Button) findViewById(R.id.btnAnswer9);
        btnAnswer10 = (Button) findViewById(R.id.btnAnswer10);
        btnClose = (Button) findViewById(R.id.btnClose);
        btnNext = (Button) findViewById(R.id.btnNext);
        btnStart = (Button) findViewById(R.id.btnStart);

        // The markers, the Start and Next icons and the close button are all drawn with this
        // typeface, so it is set before any of them can be shown.
        btnClose.setTypeface(application.fontawesome);
        iconNext.setTypeface(application.fontawesome);
        iconStart.setTypeface(application.fontawesome);
        iconAnswer1.setTypeface(application.fontawesome);
        iconAnswer2.setTypeface(application.fontawesome);
        iconAnswer3.setTypeface(application.fontawesome);
        iconAnswer4.setTypeface(application.fontawesome);
        iconAnswer5.setTypeface(application.fontawesome);
        iconAnswer6.setTypeface(application.fontawesome);
        iconAnswer7.setTypeface(application.fontawesome);
        iconAnswer8.setTypeface(application.fontawesome);
        iconAnswer9.setTypeface(application.fontawesome);
        iconAnswer10.setTypeface(application.fontawesome);


        webResult = (WebView) findViewById(R.id.webResult);
        // JavaScript is needed so the gauge script that presentResult puts in the result page can
        // draw its canvas elements.
        webResult.getSettings().setJavaScriptEnabled(true);
        webResult.setWebViewClient(new WebClient());
        // A scale of 0 leaves the initial zoom to the WebView default; built-in zoom still lets
        // the user pinch.
        webResult.setInitialScale(0);
        WebSettings settingsResult = webResult.getSettings();
        settingsResult.setDefaultFontSize(14);
        settingsResult.setBuiltInZoomControls(true);
        settingsResult.setSupportZoom(true);

        webSuggest = (WebView) findViewById(R.id.webSuggest);
        // Same settings as webResult, so both pages render at a 14 point default font with zoom.
        webSuggest.getSettings().setJavaScriptEnabled(true);
        webSuggest.setWebViewClient(new WebClient());
        webSuggest.setInitialScale(0);
        WebSettings settingsSuggest = webSuggest.getSettings();
        settingsSuggest.setDefaultFontSize(14);
        settingsSuggest.setBuiltInZoomControls(true);
        settingsSuggest.setSupportZoom(true);

        // event handlers
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Start only hides the suggestion panel; updateQuiz has already filled in the
                // question underneath.
                layoutSuggest.setVisibility(View.GONE);
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processNext();
            }
        });

        // The six menu buttons differ only in the code stored in selectedGenderAge. Each one hides
        // the menu and shows the quiz panel, but none starts or reloads the quiz; GetData began
        // that in onCreate.
        btnMenu1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutQuiz.setVisibility(View.VISIBLE);
                layoutMenu.setVisibility(View.INVISIBLE);

                selectedGenderAge = "M3";
            }
        });

        btnMenu2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutQuiz.setVisibility(View.VISIBLE);
                layoutMenu.setVisibility(View.INVISIBLE);

                selectedGenderAge = "F3";
            }
        });

        btnMenu3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutQuiz.setVisibility(View.VISIBLE);
                layoutMenu.setVisibility(View.INVISIBLE);

                selectedGenderAge = "M2";
            }
        });

        btnMenu4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutQuiz.setVisibility(View.VISIBLE);
                layoutMenu.setVisibility(View.INVISIBLE);

                selectedGenderAge = "F2";
            }
        });

        btnMenu5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutQuiz.setVisibility(View.VISIBLE);
                layoutMenu.setVisibility(View.INVISIBLE);

                selectedGenderAge = "M1";
            }
        });

        btnMenu6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutQuiz.setVisibility(View.VISIBLE);
                layoutMenu.setVisibility(View.INVISIBLE);

                selectedGenderAge = "F1";
            }
        });

        btnAnswer1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each answer button passes a fixed index from 0 to 9 to processAnswer, matching
                // the choice's position in the question's choice array.
                selectedAnswer = 0;
                processAnswer(selectedAnswer);
                // Next is made visible after every tap, including when processAnswer returned
                // early on a full multi-answer question.
                layoutNext.setVisibility(View.VISIBLE);
            }
        });

        btnAnswer2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedAnswer = 1;
                processAnswer(selectedAnswer);
                layoutNext.setVisibility(View.VISIBLE);
            }
        });

        btnAnswer3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedAnswer = 2;
                processAnswer(selectedAnswer);
                layoutNext.setVisibility(View.VISIBLE);
            }
        });

        btnAnswer4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedAnswer = 3;
                processAnswer(selectedAnswer);
                layoutNext.setVisibility(View.VISIBLE);
            }
        });

        btnAnswer5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedAnswer = 4;
                processAnswer(selectedAnswer);
                layoutNext.setVisibility(View.VISIBLE);
            }
        });

        btnAnswer6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedAnswer = 5;
                processAnswer(selectedAnswer);
                layoutNext.setVisibility(View.VISIBLE);
            }
        });

        btnAnswer7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedAnswer = 6;
                processAnswer(selectedAnswer);
                layoutNext.setVisibility(View.VISIBLE);
            }
        });

        btnAnswer8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedAnswer = 7;
                processAnswer(selectedAnswer);
                layoutNext.setVisibility(View.VISIBLE);
            }
        });

        btnAnswer9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedAnswer = 8;
                processAnswer(selectedAnswer);
                layoutNext.setVisibility(View.VISIBLE);
            }
        });

        btnAnswer10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedAnswer = 9;
                processAnswer(selectedAnswer);
                layoutNext.setVisibility(View.VISIBLE);
            }
        });

        // Heading text comes from the category chosen before this screen; optString gives an empty
        // string when ct_name is absent.
        textCategory.setText(application.jCategory.optString("ct_name"));

        try {
            // The load starts as soon as the views exist. An exception thrown by execute itself is
            // dropped here, while network and parse failures are handled inside GetData.
            new GetData().execute();
        }catch (Exception ee){

        }
    }

    /**
     * Loads the questionnaire for the category. It posts the category's ct_refno, then on the main
     * thread parses the reply, selects the first subcategory and draws question 1.
     */
    private class GetData extends AsyncTask<String, Integer, String> {

        /**
         * Progress dialog shown from onPreExecute until onPostExecute.
         */
        ProgressDialog dialog;

        @Override
        protected String doInBackground(String... params) {

            try {
                // A new client is built for each call; the request is a multipart form with the
                // single field category, sent to siteUrl plus quiz/jlist.
                OkHttpClient client = new OkHttpClient();
                RequestBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("category", application.jCategory.optString("ct_refno"))
                        .build();
                Request request = new Request.Builder()
                        .url(application.siteUrl + "quiz/jlist")
                        .post(requestBody)
                        .build();

                // execute blocks this background thread until the reply arrives, and
                // body().string() reads the whole body as text.
                Response response = client.newCall(request).execute();
                return response.body().string();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // null tells onPostExecute that the request failed; parsing null there throws, so the
            // user gets the error alert.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(QuizActivity.this);
            dialog.setMessage("Loading...");
            dialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed first so that the dialog is gone whether the parsing below succeeds or
            // throws.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            try {
                Log.e("QuizActivity","GetData ...response: "+result);
                // Expected shape: an object with status and, on SUCCESS, a models array of
                // subcategories, each with criterion and quizzes arrays. A null or unparsable
                // result, or a missing status, throws into the catch below.
                JSONObject response = new JSONObject(result);
                String status = response.getString("status");
                if (status.equals("SUCCESS")) {
                    // The run always starts with subcategory index 0; later subcategories are
                    // reached only through criteria.
                    subcategories = response.getJSONArray("models");
                    subcatNo = 0;
                    subcategory = subcategories.optJSONObject(subcatNo);
                    criterion = subcategory.optJSONArray("criterion");
                    quizzes = subcategory.optJSONArray("quizzes");
                    // quizNo starts at 1 because updateQuiz and processNext read quizzes at quizNo
                    // - 1, and because quizNo 1 is what shows the suggestion panel.
                    quizNo = 1;
                    partScore = 0;
                    totalScore = 0;
                    // arrAnswer is first created here, so the answer buttons depend on this load
                    // having succeeded.
                    arrAnswer = new ArrayList<>();

                    // Called inside the try, so a malformed first subcategory produces the same
                    // alert as a failed request.
                    updateQuiz();
                }
                else {
                    // Non-cancelable alert whose single positive button only closes it; the Thai
                    // title and button text are shown as they are. The quiz panel is left without
                    // data.
                    AlertDialog alert = new AlertDialog.Builder(QuizActivity.this).create();
                    alert.setCancelable(false);
                    alert.setTitle("ไม่พบข้อมูล หรือไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ได้");
                    alert.setButton(DialogInterface.BUTTON_POSITIVE, "ตกลง", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    alert.show();
                }
            } catch (Exception e) {
                // Same alert as for a non-SUCCESS status, covering network, parse and
                // missing-field errors.
                e.printStackTrace();

                AlertDialog alert = new AlertDialog.Builder(QuizActivity.this).create();
                alert.setCancelable(false);
                alert.setTitle("ไม่พบข้อมูล หรือไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ได้");
                alert.setButton(DialogInterface.BUTTON_POSITIVE, "ตกลง", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alert.show();
            }
        }
    }

    /**
     * Redraws the quiz panel for quizNo. Once quizNo passes the last quiz of the subcategory, it
     * instead decides where the run goes next. It is called after the first load, after every Next
     * and after each jump, and it can recurse through processCriterion into another subcategory.
     */
    private void updateQuiz(){
        String value;
        JSONArray choice;
        int i;

        // quizNo is 1 at the start of every subcategory, including after a jump, so each
        // subcategory's ct_detail appears before its first question.
        if (quizNo ==1) {
            layoutSuggest.setVisibility(View.VISIBLE);

            // Page for webSuggest: the orange body style wraps ct_detail, which is inserted as raw
            // HTML.
            value = "<html>" +
                    "<head>" +
                    "</head>" +
                    "<body style=\"background:#f7921e;color:#fff;padding:20px;font-size:14pt\">";
            value += "</head><body>";
            value += subcategory.optString("ct_detail");
            value += "</body></html>";

            // The HTML string is loaded directly, with UTF-8 named as the encoding so that
            // non-ASCII text in ct_detail is decoded.
            webSuggest.loadDataWithBaseURL("", value, "text/html", "UTF-8", "");
        }
        // Still inside this subcategory, so draw question quizNo. Example: with 5 quizzes, quizNo
        // 5 reads index 4, and quizNo 6 goes to the else branch.
        if (quizNo<=quizzes.length()) {
            JSONObject quiz = quizzes.optJSONObject(quizNo - 1);
            choice = quiz.optJSONArray("choice");

            textQuiz.setText(quiz.optString("qz_title"));

            // All slots are hidden and their images cleared first, so a question with fewer
            // choices than the previous one shows no leftover slots or pictures.
            layoutAnswer1.setVisibility(View.INVISIBLE);
            layoutAnswer2.setVisibility(View.INVISIBLE);
            layoutAnswer3.setVisibility(View.INVISIBLE);
            layoutAnswer4.setVisibility(View.INVISIBLE);
            layoutAnswer5.setVisibility(View.INVISIBLE);
            layoutAnswer6.setVisibility(View.INVISIBLE);
            layoutAnswer7.setVisibility(View.INVISIBLE);
            layoutAnswer8.setVisibility(View.INVISIBLE);
            layoutAnswer9.setVisibility(View.INVISIBLE);
            layoutAnswer10.setVisibility(View.INVISIBLE);

            imageAnswer1.setImageBitmap(null);
            imageAnswer2.setImageBitmap(null);
            imageAnswer3.setImageBitmap(null);
            imageAnswer4.setImageBitmap(null);
            imageAnswer5.setImageBitmap(null);
            imageAnswer6.setImageBitmap(null);
            imageAnswer7.setImageBitmap(null);
            imageAnswer8.setImageBitmap(null);
            imageAnswer9.setImageBitmap(null);
            imageAnswer10.setImageBitmap(null);

            // Each check reveals one more slot. A question with 3 choices shows slots 1 to 3 and
            // leaves 4 to 10 hidden; choices past the tenth are never shown.
            if (choice.length()>0) {
                textAnswer1.setText(choice.optJSONObject(0).optString("ch_name"));
                // The picture is fetched only when ch_images is non-empty, and the address used is
                // ch_images_url. Picasso loads it asynchronously into the slot's ImageView.
                if (!choice.optJSONObject(0).optString("ch_images").equals("")) {
                    Picasso.with(QuizActivity.this).load(choice.optJSONObject(0).optString("ch_images_url")).into(imageAnswer1);
                }
                layoutAnswer1.setVisibility(View.VISIBLE);
            }
            if (choice.length()>1) {
                textAnswer2.setText(choice.optJSONObject(1).optString("ch_name"));
                if (!choice.optJSONObject(1).optString("ch_images").equals("")) {
                    Picasso.with(QuizActivity.this).load(choice.optJSONObject(1).optString("ch_images_url")).into(imageAnswer2);
                }
                layoutAnswer2.setVisibility(View.VISIBLE);
            }
            if (choice.length()>2) {
                textAnswer3.setText(choice.optJSONObject(2).optString("ch_name"));
                if (!choice.optJSONObject(2).optString("ch_images").equals("")) {
                    Picasso.with(QuizActivity.this).load(choice.optJSONObject(2).optString("ch_images_url")).into(imageAnswer3);
                }
                layoutAnswer3.setVisibility(View.VISIBLE);
            }
            if (choice.length()>3) {
                textAnswer4.setText(choice.optJSONObject(3).optString("ch_name"));
                if (!choice.optJSONObject(3).optString("ch_images").equals("")) {
                    Picasso.with(QuizActivity.this).load(choice.optJSONObject(3).optString("ch_images_url")).into(imageAnswer4);
                }
                layoutAnswer4.setVisibility(View.VISIBLE);
            }
            if (choice.length()>4) {
                textAnswer5.setText(choice.optJSONObject(4).optString("ch_name"));
                if (!choice.optJSONObject(4).optString("ch_images").equals("")) {
                    Picasso.with(QuizActivity.this).load(choice.optJSONObject(4).optString("ch_images_url")).into(imageAnswer5);
                }
                layoutAnswer5.setVisibility(View.VISIBLE);
            }
            if (choice.length()>5) {
                textAnswer6.setText(choice.optJSONObject(5).optString("ch_name"));
                if (!choice.optJSONObject(5).optString("ch_images").equals("")) {
                    Picasso.with(QuizActivity.this).load(choice.optJSONObject(5).optString("ch_images_url")).into(imageAnswer6);
                }
                layoutAnswer6.setVisibility(View.VISIBLE);
            }
            if (choice.length()>6) {
                textAnswer7.setText(choice.optJSONObject(6).optString("ch_name"));
                if (!choice.optJSONObject(6).optString("ch_images").equals("")) {
                    Picasso.with(QuizActivity.this).load(choice.optJSONObject(6).optString("ch_images_url")).into(imageAnswer7);
                }
                layoutAnswer7.setVisibility(View.VISIBLE);
            }
            if (choice.length()>7) {
                textAnswer8.setText(choice.optJSONObject(7).optString("ch_name"));
                if (!choice.optJSONObject(7).optString("ch_images").equals("")) {
                    Picasso.with(QuizActivity.this).load(choice.optJSONObject(7).optString("ch_images_url")).into(imageAnswer8);
                }
                layoutAnswer8.setVisibility(View.VISIBLE);
            }
            if (choice.length()>8) {
                textAnswer9.setText(choice.optJSONObject(8).optString("ch_name"));
                if (!choice.optJSONObject(8).optString("ch_images").equals("")) {
                    Picasso.with(QuizActivity.this).load(choice.optJSONObject(8).optString("ch_images_url")).into(imageAnswer9);
                }
                layoutAnswer9.setVisibility(View.VISIBLE);
            }
            if (choice.length()>9) {
                textAnswer10.setText(choice.optJSONObject(9).optString("ch_name"));
                if (!choice.optJSONObject(9).optString("ch_images").equals("")) {
                    Picasso.with(QuizActivity.this).load(choice.optJSONObject(9).optString("ch_images_url")).into(imageAnswer10);
                }
                layoutAnswer10.setVisibility(View.VISIBLE);
            }
            // Markers are reset because processNext cleared arrAnswer before calling this method.
            iconAnswer1.setVisibility(View.INVISIBLE);
            iconAnswer2.setVisibility(View.INVISIBLE);
            iconAnswer3.setVisibility(View.INVISIBLE);
            iconAnswer4.setVisibility(View.INVISIBLE);
            iconAnswer5.setVisibility(View.INVISIBLE);
            iconAnswer6.setVisibility(View.INVISIBLE);
            iconAnswer7.setVisibility(View.INVISIBLE);
            iconAnswer8.setVisibility(View.INVISIBLE);
            iconAnswer9.setVisibility(View.INVISIBLE);
            iconAnswer10.setVisibility(View.INVISIBLE);
            // Next starts out visible and is hidden whenever the question has choices. A question
            // with no choices can therefore be passed at once, while any other question needs a
            // tap first.
            layoutNext.setVisibility(View.VISIBLE);
            if (choice.length()>0) {
                layoutNext.setVisibility(View.INVISIBLE);
            }
        }
        else {
            // The subcategory is finished. Routing happens only if at least one criterion has
            // ct_continue above 0; otherwise the result for this subcategory is shown.
            boolean hasCriterion;
            hasCriterion = false;
            if (subcategory.optJSONArray("criterion").length()>0) {
                // This local array shadows the criterion field of the same name inside this block.
                JSONArray criterion = subcategory.optJSONArray("criterion");
                // a criterion with ct_continue points to the subcategory to continue with
                for (i=0;i<criterion.length();i++) {
                    // optInt reads ct_continue as a number, and a value that is not numeric counts
                    // as 0.
                    if (criterion.optJSONObject(i).optInt("ct_continue")>0) {
                        hasCriterion = true;
                        Log.e("QuizActivity","hasCriterion true...");
                        break;
                    }
                }
                // Criteria are tried in array order and the first match wins. If none matches,
                // presentResult runs.
                if (hasCriterion) {
                    Log.e("QuizActivity","in hasCriterion...");
                    for (i=0;i<criterion.length();i++) {
                        JSONObject criterionObj = criterion.optJSONObject(i);
                        // ct_value has one of four forms, checked in this order: NAME=n, NAME<n,
                        // NAME>n or lo-hi. NAME (in any letter case) is compared against the
                        // stored selected values, while lo-hi is compared with partScore.
                        value = criterionObj.optString("ct_value");
                        Log.e("QuizActivity","in hasCriterion...condition: "+value);
                        if (value.contains("=")) {
                            // split takes a regular expression, so the sign is escaped; "AGE=3"
                            // gives ["AGE","3"] and jumps when selectedAge is 3.
                            String values[] = value.split("\\=");
                            // Integer.parseInt throws NumberFormatException if the text after the
                            // sign is not a whole number, and nothing in this method catches it.
                            int number = Integer.parseInt(values[1]);
                            // Only AGE, GEN and EDU are recognised names; any other name matches
                            // nothing, and the loop moves on to the next criterion.
                            if (values[0].toUpperCase().equals("AGE") && number==selectedAge) {
                                processCriterion(criterionObj.optString("ct_continue"));
                                break;
                            }
                            else if (values[0].toUpperCase().equals("GEN") && number==selectedGender) {
                                processCriterion(criterionObj.optString("ct_continue"));
                                break;
                            }
                            else if (values[0].toUpperCase().equals("EDU") && number==selectedEducation) {
                                processCriterion(criterionObj.optString("ct_continue"));
                                break;
                            }
                        }
                        else if (value.contains("<")) {
                            String values[] = value.split("\\<");
                            int number = Integer.parseInt(values[1]);
                            if (values[0].toUpperCase().equals("AGE") && number<selectedAge) {
                                processCriterion(criterionObj.optString("ct_continue"));
                                break;
                            }
                            else if (values[0].toUpperCase().equals("GEN") && number<selectedGender) {
                                processCriterion(criterionObj.optString("ct_continue"));
                                break;
                            }
                            else if (values[0].toUpperCase().equals("EDU") && number<selectedEducation) {
                                processCriterion(criterionObj.optString("ct_continue"));
                                break;
                            }
                        }
                        else if (value.contains(">")) {
                            String values[] = value.split("\\>");
                            int number = Integer.parseInt(values[1]);
                            if (values[0].toUpperCase().equals("AGE") && number>selectedAge) {
                                processCriterion(criterionObj.optString("ct_continue"));
                                break;
                            }
                            else if (values[0].toUpperCase().equals("GEN") && number>selectedGender) {
                                processCriterion(criterionObj.optString("ct_continue"));
                                break;
                            }
                            else if (values[0].toUpperCase().equals("EDU") && number>selectedEducation) {
                                processCriterion(criterionObj.optString("ct_continue"));
                                break;
                            }
                        }
                        else if (value.contains("-")) {
                            // Range form such as "0-7" matches when partScore is between 0 and 7
                            // inclusive, for example 5. A match with ct_continue 0 or missing ends
                            // the run in presentResult instead of jumping.
                            String values[] = value.split("\\-");
                            if (partScore>=Integer.parseInt(values[0]) && partScore<=Integer.parseInt(values[1])) {
                                if (criterionObj.optInt("ct_continue")>0) {
                                    processCriterion(criterionObj.optString("ct_continue"));
                                }
                                else {
                                    presentResult();
                                }
                                break;
                            }
                        }
                    }
                    // i equals the length only when the loop ended without a break, which means no
                    // criterion matched.
                    if (i==criterion.length()) {
                        presentResult();
                    }
                }
                else {
                    // Criteria exist but none routes onward, so they can only serve as result
                    // ranges for presentResult.
                    Log.e("QuizActivity","in hasResult...");
                    presentResult();
                }
            }
            else {
                // An empty criterion list leaves presentResult nothing to match, so it only
                // switches panels.
                presentResult();
            }
        }
    }

    /**
     * Stores a scored choice value when the current quiz, read at quizNo - 1, is tagged AGE, GEN
     * or EDU in qz_varname. It must therefore run before quizNo advances. Any other tag leaves the
     * three values unchanged; they feed the routing conditions in updateQuiz.
     */
    private void updateAppValue(int score){
        String value = quizzes.optJSONObject(quizNo - 1).optString("qz_varname");
        if (value.equals("AGE")) {
            selectedAge = score;
        }
        else if (value.equals("GEN")) {
            selectedGender = score;
        }
        else if (value.equals("EDU")) {
            selectedEducation = score;
        }
    }

    /**
     * Jumps to the subcategory whose ct_refno equals continueSubcat: it swaps in that
     * subcategory's quizzes and criterion, restarts at question 1 with partScore 0 and redraws.
     * totalScore and jarrAnswer carry over. If no subcategory matches, no state changes and
     * nothing is redrawn.
     */
    private void processCriterion(String continueSubcat){
        int i;
        JSONObject subcat;

        Log.e("QuizActivity","processCriterion...subcatNo: "+continueSubcat);
        for (i=0;i<subcategories.length();i++) {
            subcat = subcategories.optJSONObject(i);
            if (continueSubcat.equals(subcat.optString("ct_refno"))) {
                Log.e("QuizActivity","processCriterion...subcatNo: "+continueSubcat+","+subcat.optString("ct_refno"));
                subcategory = subcat;
                criterion = subcategory.optJSONArray("criterion");
                quizzes = subcategory.optJSONArray("quizzes");
                quizNo = 1;
                partScore = 0;
                updateQuiz();
                break;
            }
        }
    }

    /**
     * Applies a tap on choice slot id to arrAnswer and the markers. A qz_multianswer above 1 is
     * the most choices that may be held at once; otherwise each tap replaces the previous pick.
     */
    private void processAnswer(int id){
        JSONObject quiz;
        int multianswer,i,idx;

        quiz = quizzes.optJSONObject(quizNo - 1);
        multianswer = quiz.optInt("qz_multianswer");
        if (multianswer>1) {
            // At the limit a tap can only remove: it hides the slot's marker, drops the index if
            // present and returns without adding. Example with limit 2 and picks [0, 3]: tapping 3
            // leaves [0], while tapping 5 leaves [0, 3] unchanged.
            if (arrAnswer.size()==multianswer) {
                if (id == 0) {
                    iconAnswer1.setVisibility(View.INVISIBLE);
                }
                else if (id==1) {
                    iconAnswer2.setVisibility(View.INVISIBLE);
                }
                else if (id==2) {
                    iconAnswer3.setVisibility(View.INVISIBLE);
                }
                else if (id==3) {
                    iconAnswer4.setVisibility(View.INVISIBLE);
                }
                else if (id==4) {
                    iconAnswer5.setVisibility(View.INVISIBLE);
                }
                else if (id==5) {
                    iconAnswer6.setVisibility(View.INVISIBLE);
                }
                else if (id==6) {
                    iconAnswer7.setVisibility(View.INVISIBLE);
                }
                else if (id==7) {
                    iconAnswer8.setVisibility(View.INVISIBLE);
                }
                else if (id==8) {
                    iconAnswer9.setVisibility(View.INVISIBLE);
                }
                else if (id==9) {
                    iconAnswer10.setVisibility(View.INVISIBLE);
                }
                // Linear search by value, because arrAnswer holds strings and remove(int) needs a
                // position.
                idx = -1;
                for (i=0;i<arrAnswer.size();i++) {
                    if (Integer.parseInt(arrAnswer.get(i).toString())==id) {
                        idx = i;
                        break;
                    }
                }
                if (idx>=0) {
                    arrAnswer.remove(idx);
                }
                return;
            }
            else if (arrAnswer.size()<multianswer) {
                // Below the limit, any earlier entry for id is removed before the code below adds
                // it again. One index is therefore never held twice, and an already chosen index
                // stays chosen but moves to the end.
                if (id == 0) {
                    iconAnswer1.setVisibility(View.INVISIBLE);
                }
                else if (id==1) {
                    iconAnswer2.setVisibility(View.INVISIBLE);
                }
                else if (id==2) {
                    iconAnswer3.setVisibility(View.INVISIBLE);
                }
                else if (id==3) {
                    iconAnswer4.setVisibility(View.INVISIBLE);
                }
                else if (id==4) {
                    iconAnswer5.setVisibility(View.INVISIBLE);
                }
                else if (id==5) {
                    iconAnswer6.setVisibility(View.INVISIBLE);
                }
                else if (id==6) {
                    iconAnswer7.setVisibility(View.INVISIBLE);
                }
                else if (id==7) {
                    iconAnswer8.setVisibility(View.INVISIBLE);
                }
                else if (id==8) {
                    iconAnswer9.setVisibility(View.INVISIBLE);
                }
                else if (id==9) {
                    iconAnswer10.setVisibility(View.INVISIBLE);
                }
                idx = -1;
                for (i=0;i<arrAnswer.size();i++) {
                    if (Integer.parseInt(arrAnswer.get(i).toString())==id) {
                        idx = i;
                        break;
                    }
                }
                if (idx>=0) {
                    arrAnswer.remove(idx);
                }
            }
        }
        else {
            // Single-answer question: every marker is hidden and the list emptied, so the new pick
            // replaces the old one.
            iconAnswer1.setVisibility(View.INVISIBLE);
            iconAnswer2.setVisibility(View.INVISIBLE);
            iconAnswer3.setVisibility(View.INVISIBLE);
            iconAnswer4.setVisibility(View.INVISIBLE);
            iconAnswer5.setVisibility(View.INVISIBLE);
            iconAnswer6.setVisibility(View.INVISIBLE);
            iconAnswer7.setVisibility(View.INVISIBLE);
            iconAnswer8.setVisibility(View.INVISIBLE);
            iconAnswer9.setVisibility(View.INVISIBLE);
            iconAnswer10.setVisibility(View.INVISIBLE);
            arrAnswer.clear();
        }
        // Marks the slot and records its index as a string; an id outside 0 to 9 adds nothing.
        if (id==0) {
            iconAnswer1.setVisibility(View.VISIBLE);
            arrAnswer.add("0");
        }
        if (id==1) {
            iconAnswer2.setVisibility(View.VISIBLE);
            arrAnswer.add("1");
        }
        if (id==2) {
            iconAnswer3.setVisibility(View.VISIBLE);
            arrAnswer.add("2");
        }
        if (id==3) {
            iconAnswer4.setVisibility(View.VISIBLE);
            arrAnswer.add("3");
        }
        if (id==4) {
            iconAnswer5.setVisibility(View.VISIBLE);
            arrAnswer.add("4");
        }
        if (id==5) {
            iconAnswer6.setVisibility(View.VISIBLE);
            arrAnswer.add("5");
        }
        if (id==6) {
            iconAnswer7.setVisibility(View.VISIBLE);
            arrAnswer.add("6");
        }
        if (id==7) {
            iconAnswer8.setVisibility(View.VISIBLE);
            arrAnswer.add("7");
        }
        if (id==8) {
            iconAnswer9.setVisibility(View.VISIBLE);
            arrAnswer.add("8");
        }
        if (id==9) {
            iconAnswer10.setVisibility(View.VISIBLE);
            arrAnswer.add("9");
        }
        layoutNext.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a radial gauge canvas for the page's gauge script. It draws a needle at score on a
     * fixed 0 to 24 scale with major ticks every 2, uses title as the units text and highlights
     * the band from lowScore to highScore in translucent green. All values are pasted into the
     * markup without escaping.
     */
    private String processChartView1(String title,int score,int lowScore,int highScore) {

        String value = "<div style=\"padding:10px 0 10px 0\">\n" +
                "\t<canvas data-type=\"radial-gauge\"\n" +
                "\t    data-width=\"240\"\n" +
                "\t    data-height=\"240\"\n" +
                "\t    data-units=\""+title+"\"\n" +
                "\t\tdata-value=\""+score+"\"\n" +
                "\t    data-min-value=\"0\"\n" +
                "\t    data-start-angle=\"70\"\n" +
                "\t    data-ticks-angle=\"220\"\n" +
                "\t    data-value-box=\"false\"\n" +
                "\t    data-max-value=\"24\"\n" +
                "\t    data-major-ticks=\"0,2,4,6,8,10,12,14,16,18,20,22,24\"\n" +
                "\t    data-minor-ticks=\"2\"\n" +
                "\t    data-stroke-ticks=\"true\"\n" +
                "\t    data-highlights='[\n" +
                "\t        {\"from\": "+lowScore+", \"to\": "+highScore+", \"color\": \"rgba(50, 200, 50, .75)\"}\n" +
                "\t    ]'\n" +
                "\t    data-color-plate=\"#fff\"\n" +
                "\t    data-border-shadow-width=\"0\"\n" +
                "\t    data-borders=\"false\"\n" +
                "\t    data-needle-type=\"arrow\"\n" +
                "\t    data-needle-width=\"2\"\n" +
                "\t    data-needle-circle-size=\"7\"\n" +
                "\t    data-needle-circle-outer=\"true\"\n" +
                "\t    data-needle-circle-inner=\"false\"\n" +
                "\t    data-animation-duration=\"1500\"\n" +
                "\t    data-animation-rule=\"linear\">\n" +
                "\t</canvas>\n" +
                "</div>\n";
        return value;
    }

    /**
     * Linear gauge markup that presentResult adds for each score set: a 240 by 80 canvas on a
     * fixed 0 to 24 scale, with the title, a needle at score and a green band. Example: ("Mood",
     * 5, 0, 7) gives data-value 5 and a highlight from 0 to 7.
     */
    private String processChartView(String title,int score,int lowScore,int highScore) {

        String value = "<div style=\"padding:10px 0 10px 0\">\n" +
                "<canvas data-type=\"linear-gauge\"\n" +
                "data-width=\"240\"\n" +
                "data-height=\"80\"\n" +
                "data-border-radius=\"0\"\n" +
            "data-borders=\"0\"\n" +
            "data-bar-begin-circle=\"false\"\n" +
                "data-title=\""+title+"\"\n" +
                "data-tick-side=\"left\"\n" +
                "data-number-side=\"left\"\n" +
                "data-needle-side=\"left\"\n" +
                "data-needle-type=\"line\"\n" +
                "data-needle-width=\"10\"\n" +
                "data-color-needle=\"#f90\"\n" +
                "data-color-needle-end=\"#f90\"\n" +
                "data-borders=\"false\"\n" +
                "data-major-ticks=\"0,2,4,6,8,10,12,14,16,18,20,22,24\"\n" +
                "data-minor-ticks=\"2\"\n" +
                "data-highlights='[{\"from\":"+lowScore+", \"to\":"+highScore+", \"color\": \"#00ff00\"}]'\n" +
                "data-min-value=\"0\"\n" +
                "data-max-value=\"24\"\n" +
                "data-value=\""+score+"\"\n" +
                "></canvas>\n" +
                "</div>\n";

        return value;
    }

    /**
     * Scores the current question from arrAnswer and advances. Each chosen index becomes one
     * record in jarrAnswer and adds its ch_value to partScore and totalScore. Then quizNo moves
     * on, the selection is cleared and updateQuiz draws the next step.
     */
    private void processNext(){
        int i,ans,score;
        JSONObject quiz,answer,choice;
        JSONArray choices;

        quiz = quizzes.optJSONObject(quizNo - 1);
        choices = quiz.optJSONArray("choice");
        // Multi-answer: every selected index is scored in the order it was picked, and for an AGE,
        // GEN or EDU quiz updateAppValue keeps the last one. Picks worth 2 and 4 add 6 to both
        // sums.
        if (quiz.optInt("qz_multianswer")>1) {
            for (i = 0; i < arrAnswer.size(); i++) {
                ans = Integer.parseInt(arrAnswer.get(i).toString());
                choice = choices.optJSONObject(ans);
                score = choice.optInt("ch_value");
                updateAppValue(score);
                answer = new JSONObject();
                // qz_id is the position within the current subcategory and restarts at 1 after
                // each jump. qz_no is the server's quiz number, which presentResult matches score
                // sets against.
                try {answer.put("qz_id", quizNo);} catch (Exception e) {}
                try {answer.put("qz_no", quiz.optInt("qz_no"));} catch (Exception e) {}
                try {answer.put("qz_answer", ans);} catch (Exception e) {}
                try {answer.put("qz_answer_text", choice.optString("ch_name"));} catch (Exception e) {}
                try {answer.put("qz_score", score);} catch (Exception e) {}
                jarrAnswer.put(answer);

                partScore = partScore + score;
                totalScore = totalScore + score;
            }
        }
        else {
            // Single answer: only the first entry is used, and -1 stands for no pick.
            ans = -1;
            if (arrAnswer.size()>0) {
                ans = Integer.parseInt(arrAnswer.get(0).toString());
            }
            // Nothing is scored when nothing was picked, as when Next is pressed on a question
            // with no choices; the run still advances.
            if (ans>-1 && ans<choices.length()) {
                choice = choices.optJSONObject(ans);
                score = choice.optInt("ch_value");
                updateAppValue(score);
                answer = new JSONObject();
                try {answer.put("qz_id", quizNo);} catch (Exception e) {}
                try {answer.put("qz_no", quiz.optInt("qz_no"));} catch (Exception e) {}
                try {answer.put("qz_answer", ans);} catch (Exception e) {}
                try {answer.put("qz_answer_text", choice.optString("ch_name"));} catch (Exception e) {}
                try {answer.put("qz_score", score);} catch (Exception e) {}
                jarrAnswer.put(answer);

                partScore = partScore + score;
                totalScore = totalScore + score;
            }
        }
        Log.e("QuizActivity","partscore: "+partScore);
        Log.e("QuizActivity","totalscore: "+totalScore);
        // quizNo only moves after scoring because updateAppValue reads quizzes at quizNo - 1, and
        // the selection is cleared before updateQuiz resets the markers.
        quizNo += 1;
        arrAnswer.clear();
        updateQuiz();
    }

    /**
     * Builds and shows the result page for the current subcategory. Each criterion whose ct_value
     * is a lo-hi range is tested against partScore when ct_resultscore is PART, or against
     * totalScore when it is TOTAL. Every match loads a page into webResult and starts a save, so
     * with overlapping ranges the last match stays on screen; the result panel appears even when
     * nothing matched.
     */
    private void presentResult() {
        JSONObject crit;
        String value;
        String condition[];
        int i,x,setScore;

        for (i=0;i<criterion.length();i++) {
            crit = criterion.optJSONObject(i);
            value = crit.optString("ct_value");
            // Only values containing "-" are treated as result ranges. Example: "8-14" with
            // partScore 10 matches.
            if (value.contains("-")) {
                condition = value.split("\\-");
                if (subcategory.optString("ct_resultscore").equals("PART")) {
                    if (partScore>=Integer.parseInt(condition[0]) && partScore<=Integer.parseInt(condition[1])) {
                        value = "<html>" +
                                "<head>" +
                                "</head>" +
                                "<body style=\"background:#f7921e;color:#fff;padding:20px;font-size:14pt\">";

                            // The page pulls the gauge script from the app's assets so the canvas
                            // markup added below can be drawn; ct_result and ct_suggest go in as
                            // raw HTML.
                            value += "<script src=\"file:///android_asset/gauge.min.js\" type=\"text/javascript\" charset=\"utf-8\"></script>";


                        value += "</head><body>";
                        // Fixed Thai headings are written before ct_result and before ct_suggest.
                        value += "<p><center><b>ผลการประเมิน</b><center><p>";
                        value += crit.optString("ct_result");
                        // Charts are added only when ct_options is exactly CHART and ct_score_set
                        // is non-empty.
                        if (crit.optString("ct_options").equals("CHART")) {
                            if (!crit.optString("ct_score_set").equals("")) {
                                Log.e("QuizActivity","ct_score_set: "+crit.optString("ct_score_set"));
                                // Three parallel lists split on "|": score_set holds
                                // comma-separated quiz numbers per set, and score_name and
                                // score_range give the title and the lo-hi band at the same index.
                                // Each set needs a name and a range, or the index lookup throws
                                // ArrayIndexOutOfBoundsException.
                                String score_set[] = crit.optString("ct_score_set").split("\\|");
                                String score_name[] = crit.optString("ct_score_name").split("\\|");
                                String score_range[] = crit.optString("ct_score_range").split("\\|");
                                int idx;
                                idx = 0;
                                // A set's score sums qz_score over every recorded answer whose
                                // qz_no is listed, across all subcategories in jarrAnswer.
                                // Example: set "1,2" with qz_no 1 scoring 2 and qz_no 2 scoring 3
                                // gives 5; empty items such as the tail of "1,2," are skipped.
                                for (String set: score_set) {
                                    String answer[] = set.split("\\,");
                                    setScore = 0;
                                    for (String ans: answer) {
                                        if (!ans.equals("")) {
                                            Log.e("QuizActivity","set/ans: "+idx+"/"+ans);
                                            for (x = 0;x < jarrAnswer.length(); x++) {
                                                JSONObject ans_obj = jarrAnswer.optJSONObject(x);
                                                if (Integer.parseInt(ans) == ans_obj.optInt("qz_no")) {
                                                    setScore += ans_obj.optInt("qz_score");
                                                }
                                            }
                                        }
                                    }
                                    Log.e("QuizActivity","set/partscore: "+idx+"/"+setScore);
                                    // A range of "0-7" becomes a highlight from 0 to 7 on the
                                    // gauge that shows this set's score.
                                    String range[] = score_range[idx].split("\\-");
                                    value += processChartView(score_name[idx],setScore,Integer.parseInt(range[0]),Integer.parseInt(range[1]));
                                    idx += 1;
                                }
                            }
                        }
                        // The advice section is added only when ct_suggest is non-empty.
                        if (!crit.optString("ct_suggest").equals("")) {
                            value += "<p><center><b>คำแนะนำ</b><center><p>";
                            value += crit.optString("ct_suggest");
                        }
                        value += "</body></html>";

                        // Shows this match's page; a later matching range in the loop replaces it.
                        webResult.loadDataWithBaseURL("", value, "text/html", "UTF-8", "");
                        // Each task is handed its own page, as the loop goes on to later ranges.
                        try {
                            new PostSaveResult().execute(value);
                        }catch (Exception ee){

                        }
                    }
                }
                else if (subcategory.optString("ct_resultscore").equals("TOTAL")) {
                    // Same page as the PART branch, but chosen by totalScore, which is not reset
                    // on jumps.
                    if (totalScore>=Integer.parseInt(condition[0]) && totalScore<=Integer.parseInt(condition[1])) {
                        value = "<html>" +
                                "<head>" +
                                "</head>" +
                                "<body style=\"background:#f7921e;color:#fff;padding:20px;font-size:14pt\">";

                        value += "<script src=\"file:///android_asset/gauge.min.js\" type=\"text/javascript\" charset=\"utf-8\"></script>";


                        value += "</head><body>";
                        value += "<p><center><b>ผลการประเมิน</b><center><p>";
                        value += crit.optString("ct_result");
                        if (crit.optString("ct_options").equals("CHART")) {
                            if (!crit.optString("ct_score_set").equals("")) {
                                Log.e("QuizActivity", "ct_score_set: " + crit.optString("ct_score_set"));
                                String score_set[] = crit.optString("ct_score_set").split("\\|");
                                String score_name[] = crit.optString("ct_score_name").split("\\|");
                                String score_range[] = crit.optString("ct_score_range").split("\\|");
                                int idx;
                                idx = 0;
                                for (String set : score_set) {
                                    String answer[] = set.split("\\,");
                                    setScore = 0;
                                    for (String ans : answer) {
                                        if (!ans.equals("")) {
                                            Log.e("QuizActivity", "set/ans: " + idx + "/" + ans);
                                            for (x = 0; x < jarrAnswer.length(); x++) {
                                                JSONObject ans_obj = jarrAnswer.optJSONObject(x);
                                                if (Integer.parseInt(ans) == ans_obj.optInt("qz_no")) {
                                                    setScore += ans_obj.optInt("qz_score");
                                                }
                                            }
                                        }
                                    }
                                    Log.e("QuizActivity", "set/partscore: " + idx + "/" + setScore);
                                    String range[] = score_range[idx].split("\\-");
                                    value += processChartView(score_name[idx], setScore, Integer.parseInt(range[0]), Integer.parseInt(range[1]));
                                    idx += 1;
                                }
                            }
                        }
                        if (!crit.optString("ct_suggest").equals("")) {
                            value += "<p><center><b>คำแนะนำ</b><center><p>";
                            value += crit.optString("ct_suggest");
                        }
                        value += "</body></html>";

                        webResult.loadDataWithBaseURL("", value, "text/html", "UTF-8", "");
                        try {
                            new PostSaveResult().execute(value);
                        } catch (Exception ee) {

                        }
                    }
                }
            }
        }
        // Runs after the loop whatever matched. Hiding Next keeps processNext from running again
        // on the finished quizzes.
        layoutResult.setVisibility(View.VISIBLE);
        layoutQuiz.setVisibility(View.INVISIBLE);
        layoutNext.setVisibility(View.INVISIBLE);
    }

    /**
     * Posts one finished result to siteUrl plus result/jsave: the category ct_refno,
     * selectedGenderAge, every recorded answer, totalScore and the result page passed as the first
     * parameter. The reply is only logged and parsed, and nothing is shown on success or failure.
     */
    private class PostSaveResult extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {

            try {
                OkHttpClient client = new OkHttpClient();
                // String concatenation turns a null selectedGenderAge into the text "null", so the
                // age field is always sent.
                Log.e("QuizActivity","PostSaveResult ...answer: "+jarrAnswer.toString());
                // Runs off the main thread and reads jarrAnswer and totalScore as they are when it
                // runs. The result page is the one it was handed.
                RequestBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("category",application.jCategory.optString("ct_refno"))
                        .addFormDataPart("age",""+selectedGenderAge)
                        .addFormDataPart("answer",jarrAnswer.toString())
                        .addFormDataPart("score",""+totalScore)
                        .addFormDataPart("result",params[0])
                        .build();
                Request request = new Request.Builder()
                        .url(application.siteUrl+"result/jsave")
                        .post(requestBody)
                        .build();

                Response response = client.newCall(request).execute();
                // The body is read in full here; on any network or read error the method returns
                // null instead.
                return response.body().string();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            // Each save shows its own dialog, so several matching ranges open several dialogs.
            dialog = new ProgressDialog(QuizActivity.this);
            dialog.setMessage("Loading...");
            dialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            try {
                Log.e("QuizActivity","PostSaveResult ...response: "+result);
                // status is read but not acted on; a missing key, a bad body or a null result ends
                // in the empty catch.
                JSONObject response = new JSONObject(result);
                response.getString("status");
            }catch (Exception ee){

            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }
    }

}
