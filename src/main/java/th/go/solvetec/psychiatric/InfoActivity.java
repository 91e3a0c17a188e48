/*
 * Shows a static about screen: a back button closes the activity, and a WebView renders a fixed
 * Thai-language HTML page built in onCreate. The back icon uses the icon typeface that
 * MainApplication loads in its own onCreate, which Android runs before any activity starts.
 */
package th.go.solvetec.psychiatric;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

public class InfoActivity extends AppCompatActivity {
    MainApplication application;

    Button btnBack;
    TextView iconBack;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        application = (MainApplication) getApplicationContext();

        btnBack = (Button)findViewById(R.id.btnBack);
        iconBack = (TextView)findViewById(R.id.iconBack);
        // iconBack is a TextView whose glyph comes from the shared icon typeface rather than from
        // an image.
        iconBack.setTypeface(application.fontawesome);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webView = (WebView)findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebClient());
        // An initial scale of 0 leaves the WebView at its default zoom, and the zoom settings
        // below let the user enlarge the text.
        webView.setInitialScale(0);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultFontSize(16);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);

        String sHTML = "<html><head>";
        sHTML += "</head><body style=\"background:#f7921e;color:#fff;padding:30px\">";
        sHTML += "ข้อมูลแอพ<br /><br />";
        sHTML += "Mental health Check Up 6 Packages เป็นเครื่องมือประเมินสุขภาพจิตเบื้องต้น และคัดกรองความเสี่ยงต่อปัญหาจิตเวช พัฒนาขึ้นเพื่อให้ประชาชนและผู้มีความเสี่ยงต่อปัญหาสุขภาพจิตสามารถเข้าถึงบริการได้อย่างรวดเร็ว ประกอบด้วย 6 รายการ ได้แก่ ความเครียด ภาวะซึมเศร้า ภาวะสมองเสื่อม ความสุข พลังสุขภาพจิต และความฉลาดทางอารมณ์<br /><br />";
        sHTML += "พัฒนาโดย กรมสุขภาพจิต กระทรวงสาธารณสุข<br /><br />";
        sHTML += "</body></html>";

        // The HTML is loaded straight from the string and declared as UTF-8 so the Thai characters
        // render correctly; the base URL is empty.
        webView.loadDataWithBaseURL("", sHTML, "text/html", "UTF-8", "");
    }
}
