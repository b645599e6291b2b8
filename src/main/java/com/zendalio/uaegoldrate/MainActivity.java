/*
 * Scrapes a table of gold prices from a web page and shows them on one screen. refreshScreen
 * stamps today's date, checks connectivity and starts a background task. The task's background
 * half, fetchRates, runs off the UI thread and fills fifteen string fields from the table rows
 * labelled OUNCE, 24K, 22K, 21K and 18K. Its completion half, back on the UI thread, either copies
 * those fields into text views through showRatesOnScreen or shows an alert. The fields are the
 * only state shared between the two halves, and AsyncTask ensures they are written before
 * onPostExecute reads them.
 */
package com.zendalio.uaegoldrate;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MainActivity extends AppCompatActivity {

    // Banner Ads
    private AdView mAdView;

    // Progress dialog
    ProgressDialog dialog=null;

    // For showing small alert messages.
    private String msgTitle = "UAE Gold Rate";

    /**
     * A row with each label fills three of these fields from its second, third and fourth cells,
     * kept as page text. The fields stay null until such a row is parsed, and they keep an earlier
     * fetch's values if a later page lacks that row.
     */
    private String ttMorning = null;
    private String ttEvening = null;
    private String ttYesterday = null;
    private String morning24 = null;
    private String evening24 = null;
    private String yesterday24 = null;
    private String morning22 = null;
    private String evening22 = null;
    private String yesterday22 = null;
    private String morning21 = null;
    private String evening21 = null;
    private String yesterday21 = null;
    private String morning18 = null;
    private String evening18 = null;
    private String yesterday18 = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Later returns come through onRestart, so the first showing fetches only once.
        refreshScreen();
    } // onCreate() method

    /**
     * Shows today's date and starts fetching the rates. It
     * runs from both onCreate and onRestart, so every return to the screen fetches again and
     * requests a new ad.
     */
    private void refreshScreen(){

        final Calendar c = Calendar.getInstance();
        // Locale.US keeps the month abbreviation in English whatever the device language, giving a
        // three-letter month, a two-digit day, a comma and a four-digit year.
        SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
        String formattedDate = df.format(c.getTime());

        TextView textView = findViewById(R.id.todayDate);
        textView.setText(formattedDate);

        // Check network
        if(isOnline(getApplicationContext())){
            // Show progress bar.
            dialog = ProgressDialog.show(MainActivity.this, msgTitle, "Loading Today's Gold Rate, Please Wait...");
            // The dialog is kept in a field so onPostExecute can close it when the fetch ends.
            // Each task takes the one shown for it, so a return that starts another fetch leaves
            // neither open.
            dialog.setIcon(R.drawable.ic_launcher);
            // Run an AsyncTask
            LoadDataFromWeb loadTask = new LoadDataFromWeb();
            // execute returns at once: doInBackground runs on a worker thread and onPostExecute on
            // the UI thread, and the progress dialog stays up in between.
            loadTask.execute();
        }
        else{
            // Without a network no task or progress dialog starts, but the ad request below still
            // runs.
            showMessage("Please connect to Internet and than try again thanks.");
        }

        // Call banner ads. Banner Ads
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

    }

     class LoadDataFromWeb extends AsyncTask {

        /**
         * This is read when the task is built, just after refreshScreen assigns the new dialog, so
         * a later refresh that replaces the activity field does not change which dialog this task
         * closes.
         */
        ProgressDialog dialog = MainActivity.this.dialog;

        @Override
        protected void onPostExecute(Object obj){

            // The cast cannot fail because doInBackground only returns non-null Boolean objects.
            Boolean result = (Boolean)obj;
            if(result){
                // The views are filled before the dialog closes, reading fields that the worker
                // thread wrote.
                showRatesOnScreen();
                dialog.cancel();
            }
            else{
                dialog.cancel();
                showMessage("Please try later, or upgrade the application.");
            }
        } // onPostExecute() method.

        @Override
        protected Object doInBackground(Object... arg0) {

            // This runs on the worker thread, and fetchRates has already turned any network or
            // parsing error into false.
            if (fetchRates())
                return new Boolean(true);
            else
                return new Boolean(false);
        } // doInBackground() method.
    } // Inner class

    private boolean fetchRates(){

        // The ratesUrl system property can replace the default address. Jsoup's get throws on
        // network or HTTP errors, and the catch below turns those into false.
        try {

            // Using Jsoup
            Document document = Jsoup.connect(System.getProperty("ratesUrl", "https://www.khaleejtimes.com/gold-forex")).userAgent("Mozilla").get();
            // Every element with the gold_table class is taken, and their rows are gathered in
            // document order, so the rows of several such tables are scanned as one list.
            Elements tableEls = document.getElementsByClass("gold_table");
            Elements trEls = tableEls.select("tr");

            boolean isOunce = false;
            boolean is24K = false;
            boolean is22K = false;
            boolean is21K = false;
            boolean is18K = false;

            // Rows are matched on their first cell's trimmed text, ignoring case. Until all five
            // labels are seen, a repeated label overwrites the earlier values.
            // A row with no td cell, such as a header of th cells, is skipped.
            for (int i = 0; i < trEls.size(); i++) {

                Element trE = trEls.get(i);
                Elements tdEls = trE.select("td");

                String str = tdEls.isEmpty() ? null : tdEls.get(0).text();

                if(str != null && str.trim().equalsIgnoreCase("OUNCE")){

                    // A matched row needs at least four td cells. With fewer, get throws
                    // IndexOutOfBoundsException and the method returns false, but fields already
                    // set from earlier rows keep their new values.
                    ttMorning = tdEls.get(1) != null ? tdEls.get(1).text() : "";
                    ttEvening = tdEls.get(2) != null ? tdEls.get(2).text() : "";
                    ttYesterday = tdEls.get(3) != null ? tdEls.get(3).text() : "";
                    isOunce = true;
                }
                else if(str != null && str.trim().equalsIgnoreCase("24K")){

                    morning24 = tdEls.get(1) != null ? tdEls.get(1).text() : "";
                    evening24 = tdEls.get(2) != null ? tdEls.get(2).text() : "";
                    yesterday24 = tdEls.get(3) != null ? tdEls.get(3).text() : "";
                    is24K = true;
                }
                else if(str != null && str.trim().equalsIgnoreCase("22K")){

                    morning22 = tdEls.get(1) != null ? tdEls.get(1).text() : "";
                    evening22 = tdEls.get(2) != null ? tdEls.get(2).text() : "";
                    yesterday22 = tdEls.get(3) != null ? tdEls.get(3).text() : "";
                    is22K = true;
                }
                else if(str != null && str.trim().equalsIgnoreCase("21K")){

                    morning21 = tdEls.get(1) != null ? tdEls.get(1).text() : "";
                    evening21 = tdEls.get(2) != null ? tdEls.get(2).text() : "";
                    yesterday21 = tdEls.get(3) != null ? tdEls.get(3).text() : "";
                    is21K = true;
                }
                else if(str != null && str.trim().equalsIgnoreCase("18K")){

                    morning18 = tdEls.get(1) != null ? tdEls.get(1).text() : "";
                    evening18 = tdEls.get(2) != null ? tdEls.get(2).text() : "";
                    yesterday18 = tdEls.get(3) != null ? tdEls.get(3).text() : "";
                    is18K = true;
                }

                // No need to process rest of the page.
                if(isOunce && is24K && is22K && is21K && is18K)
                    break;

             } // For loop.

            // True is returned even if some labels never appeared. Their fields then keep their
            // previous values, which are null on the first fetch.
            return true;

           } catch (Exception ex) {
              // Every exception ends here, whether from a failed connection or a short row, and
              // only its message is logged.
              Log.e("Fetching Gold Rates:", "Message: " + ex.getMessage());
           }

        return false;

    } // fetchRates() method

    private void showRatesOnScreen(){

        // Each field goes to the TextView with the matching id. This touches views, so it must run
        // on the UI thread, which onPostExecute provides.
        TextView tv = findViewById(R.id.ttmorning);
        tv.setText(ttMorning);
        tv = findViewById(R.id.ttevening);
        tv.setText(ttEvening);
        tv = findViewById(R.id.ttyesterday);
        tv.setText(ttYesterday);

        tv = findViewById(R.id.morning24);
        tv.setText(morning24);
        tv = findViewById(R.id.evening24);
        tv.setText(evening24);
        tv = findViewById(R.id.yesterday24);
        tv.setText(yesterday24);

        tv = findViewById(R.id.morning22);
        tv.setText(morning22);
        tv = findViewById(R.id.evening22);
        tv.setText(evening22);
        tv = findViewById(R.id.yesterday22);
        tv.setText(yesterday22);

        tv = findViewById(R.id.morning21);
        tv.setText(morning21);
        tv = findViewById(R.id.evening21);
        tv.setText(evening21);
        tv = findViewById(R.id.yesterday21);
        tv.setText(yesterday21);

        tv = findViewById(R.id.morning18);
        tv.setText(morning18);
        tv = findViewById(R.id.evening18);
        tv.setText(evening18);
        tv = findViewById(R.id.yesterday18);
        tv.setText(yesterday18);

    } // showRatesOnScreen()


    private boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ani = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no default network. A network that is
        // still connecting counts as online, so a fetch may start and fail, which leads to the
        // failure alert.
        return ani != null && ani.isConnectedOrConnecting();
    } // isOnline() method


    private void showMessage(String msg){

        // The builder uses the activity as its context, so this must run on the UI thread while
        // the activity is alive; both callers run there.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(msgTitle);
        builder.setMessage(msg)
                .setCancelable(true).setIcon(R.drawable.ic_launcher).
                setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    @Override
    protected void onResume() {
        // Nothing reloads here, so a pause without a stop, such as a dialog over the screen, does
        // not fetch again.
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // onRestart follows only onStop and never the first start, so this reloads only after the
        // activity was hidden.
        super.onRestart();

        // Reload
         refreshScreen();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.main,menu);
        // Returning true lets the inflated menu be shown.
        return true;

    }

}
