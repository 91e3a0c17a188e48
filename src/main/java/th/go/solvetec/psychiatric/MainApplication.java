/*
 * Holds state shared by all activities through the application context: the API base URL, the
 * downloaded category list, the selected category and the icon typeface loaded once at startup.
 */
package th.go.solvetec.psychiatric;

import android.graphics.Typeface;
import android.support.multidex.MultiDexApplication;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainApplication extends MultiDexApplication {
    public String siteUrl = "https://quiz-api.example/services/index.php/";
    public String ONE_ID = "", ONE_TOKEN = "";
    public JSONObject jCategory;
    /**
     * Starts as an empty array, so index lookups made before the download return null instead of
     * throwing.
     */
    public JSONArray jarrCategory = new JSONArray();
    public JSONArray jarrQuiz = new JSONArray();
    public Typeface fontawesome;

    @Override
    public void onCreate() {
        super.onCreate();

        fontawesome = Typeface.createFromAsset(getAssets(), "fontawesome.ttf");
    }
}
