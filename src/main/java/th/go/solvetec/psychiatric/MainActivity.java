/*
 * Presents six category buttons, downloads the category list once at startup, and shows a
 * category's detail text before the quiz begins. GetData posts to the category endpoint in the
 * background and stores the returned array in MainApplication.jarrCategory. Each menu button then
 * picks one entry by index into MainApplication.jCategory, and presentSuggest renders that entry
 * in an overlay. Next hides the overlay and opens QuizActivity, with the chosen category still
 * held on the application object, while Info opens InfoActivity. Until a download succeeds the
 * array is empty, so menu taps do nothing.
 */
package th.go.solvetec.psychiatric;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    MainApplication application;

    /**
     * layoutSuggest is the overlay holding the detail WebView and the Close and Next buttons; it
     * starts hidden and only presentSuggest makes it visible.
     */
    LinearLayout layoutSuggest, layoutMenu;
    Button btnInfo, btnClose, btnNext;
    Button btnMenu1, btnMenu2, btnMenu3, btnMenu4, btnMenu5, btnMenu6;
    TextView labelMenu1, labelMenu2, labelMenu3, labelMenu4, labelMenu5, labelMenu6;
    WebView webSuggest;
    TextView iconClose, iconNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        application = (MainApplication) getApplicationContext();

        layoutMenu = (LinearLayout)findViewById(R.id.layoutMenu);
        layoutSuggest = (LinearLayout)findViewById(R.id.layoutSuggest);
        layoutSuggest.setVisibility(View.GONE);
        btnMenu1 = (Button) findViewById(R.id.btnMenu1);
        btnMenu2 = (Button) findViewById(R.id.btnMenu2);
        btnMenu3 = (Button) findViewById(R.id.btnMenu3);
        btnMenu4 = (Button) findViewById(R.id.btnMenu4);
        btnMenu5 = (Button) findViewById(R.id.btnMenu5);
        btnMenu6 = (Button) findViewById(R.id.btnMenu6);
        btnClose = (Button)findViewById(R.id.btnClose);
        btnNext = (Button)findViewById(R.id.btnNext);
        btnInfo = (Button)findViewById(R.id.btnInfo);
        iconClose = (TextView)findViewById(R.id.iconClose);
        iconNext = (TextView)findViewById(R.id.iconNext);
        iconClose.setTypeface(application.fontawesome);
        iconNext.setTypeface(application.fontawesome);
        webSuggest = (WebView)findViewById(R.id.webSuggest);

        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(MainActivity.this, InfoActivity.class);
                startActivity(myIntent);
            }
        });
        // Close only hides the overlay; jCategory keeps the last selection until another menu
        // button overwrites it.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutSuggest.setVisibility(View.GONE);
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay is hidden before the quiz starts, so returning to this screen shows
                // the menu rather than the previous category's detail.
                layoutSuggest.setVisibility(View.GONE);
                Intent intent = new Intent(MainActivity.this, QuizActivity.class);
                startActivity(intent);
            }
        });
        // Buttons 1 to 6 map to array indexes 0 to 5 of the server's list. optJSONObject yields
        // null for a missing index or a non-object entry. For example, if only five categories
        // came back, tapping button 6 stores null in jCategory, and presentSuggest then returns
        // without showing anything.
        btnMenu1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                application.jCategory = application.jarrCategory.optJSONObject(0);
                presentSuggest();
            }
        });
        btnMenu2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                application.jCategory = application.jarrCategory.optJSONObject(1);
                presentSuggest();
            }
        });
        btnMenu3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                application.jCategory = application.jarrCategory.optJSONObject(2);
                presentSuggest();
            }
        });
        btnMenu4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                application.jCategory = application.jarrCategory.optJSONObject(3);
                presentSuggest();
            }
        });
        btnMenu5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                application.jCategory = application.jarrCategory.optJSONObject(4);
                presentSuggest();
            }
        });
        btnMenu6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                application.jCategory = application.jarrCategory.optJSONObject(5);
                presentSuggest();
            }
        });

        // The download runs once per creation of this activity, and its result is kept on the
        // shared application object rather than in this activity.
        try {
            new GetData().execute();
        } catch (Exception e) {
        }
    }
    /**
     * Renders the selected category's ct_detail HTML into the overlay. A missing ct_detail key
     * makes optString return an empty string, so the overlay opens blank instead of failing.
     */
    private void presentSuggest() {
        if (application.jCategory == null) {
            return;
        }
        layoutSuggest.setVisibility(View.VISIBLE);

        String sHTML = "</head><body></head><body ";
        sHTML += "style=\"background:#f7921e;color:#fff;padding:20px;font-size:12pt\">";
        sHTML += application.jCategory.optString("ct_detail");
        sHTML += "</body></html>";

        webSuggest.loadDataWithBaseURL("", sHTML, "text/html", "UTF-8", "");
    }
    /**
     * Posts a multipart form with id=0 to siteUrl plus "category/jlist" off the main thread. It
     * then hands the raw body to onPostExecute on the UI thread, with a progress dialog shown in
     * between.
     */
    private class GetData extends AsyncTask<String, Integer, String> {
        ProgressDialog dialog;

        @Override
        protected String doInBackground(String... params) {
            try {
                OkHttpClient client = new OkHttpClient();
                MultipartBody.Builder formBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("id", "0");
                RequestBody requestBody = formBody.build();
                Request request = new Request.Builder().url(application.siteUrl + "category/jlist").post(requestBody).build();
                Response response = client.newCall(request).execute();
                // Any failure of the call or of reading the body is caught below and becomes a
                // null result, which onPostExecute reports as a connection error.
                return response.body().string();
            } catch(Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created on the UI thread before the request starts and is dismissed
            // first thing in onPostExecute, whatever the outcome.
            dialog = new ProgressDialog(MainActivity.this);
            dialog.setMessage("Loading...");
            dialog.show();
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
        @Override
        protected void onPostExecute(String s) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            try {
                Log.e("MainActivity", "GetData ...response: " + s);
                // The expected reply is a JSON object whose status equals SUCCESS and whose models
                // array holds the categories. Any other status shows an alert and leaves the
                // previous jarrCategory in place, which is empty on first launch.
                JSONObject jObj = new JSONObject(s);
                if (jObj.getString("status").equals("SUCCESS")) {
                    application.jarrCategory = jObj.getJSONArray("models");
                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                    alertDialog.setCancelable(false);
                    alertDialog.setTitle("ไม่พบข้อมูล หรือไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ได้");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "ตกลง", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                    return;
                }
            } catch (Exception e){
                // A null or malformed body, or a missing status or models key, throws and lands
                // here, showing the same non-cancellable alert. Its OK button only closes the
                // alert, so the menu stays inert until the activity is created again.
                e.printStackTrace();
                AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog.setCancelable(false);
                alertDialog.setTitle("ไม่พบข้อมูล หรือไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ได้");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "ตกลง", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
            }
        }
    }
}
