package nl.lannora.www.mbdcreader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * An empty string means "not loaded yet". Because the fields are static, values pushed through
     * the setters survive recreate() and take precedence over the stored preferences.
     */
    private static String mComUnitLocation = "";
    private static String mReaderPort = "";
    private static String mReaderPort2 = "";

    private static String mMainTitle = "";

    private TextView errormessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // The preference is read only while the static value is still empty, so a location chosen
        // from the menu is kept across recreation.
        if (mComUnitLocation.equals("")) {
            mComUnitLocation = sharedPref.getString(getString(R.string.pref_comunit_location), getString(R.string.pref_comunit_location_defaultvalue));
        }
        if (mReaderPort.equals("")) {
            mReaderPort = sharedPref.getString(getString(R.string.pref_comunit_readerPort), getString(R.string.pref_comunit_readerPort_defaultvalue));
            // A stored empty string is replaced by the default port, so the send URL always has a
            // port part.
            if (mReaderPort.equals("")) {
                mReaderPort = getString(R.string.pref_comunit_readerPort_defaultvalue);
            }
        }
        if (mReaderPort2.equals("")) {
            mReaderPort2 = sharedPref.getString(getString(R.string.pref_comunit_readerPort2), getString(R.string.pref_comunit_readerPort2_defaultvalue));
            if (mReaderPort2.equals("")) {
                mReaderPort2 = getString(R.string.pref_comunit_readerPort2_defaultvalue);
            }
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        errormessage = findViewById(R.id.textMessage);
        errormessage.setMovementMethod(new ScrollingMovementMethod());

        addEditTextListener(R.id.sendText, mReaderPort);

        // A second port equal to its default value means no second reader, so the second box is
        // removed with GONE and takes no layout space.
        if (!mReaderPort2.equals(getString(R.string.pref_comunit_readerPort2_defaultvalue))) {
            addEditTextListener(R.id.sendText2, mReaderPort2);
        } else {
            EditText edittext2 = findViewById(R.id.sendText2);
            edittext2.setVisibility(View.GONE);
        }

        // With no stored title yet, SetMainTitle("") stores the bare app name, which is then read
        // back and shown.
        mMainTitle = GetMainTitle(this);
        if (mMainTitle.equals("")) {
            SetMainTitle(mMainTitle, this);
            mMainTitle = GetMainTitle(this);
        }
        setTitle(mMainTitle);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from Settings or the menu editor: recreation lets onCreate pick up the pushed ports,
        // title and menu.
        recreate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Removing first and then adding keeps the unit entries in step with the current stored
        // list each time the menu is shown.
        RemoveAllComUnitMenuItems(menu);
        AddMenuItems(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    private void AddMenuItems(Menu menu) {
        List<ComUnitHolder> comUnitHolderList = EditMenuFragment.GetFromSharedPrefs(this);
        for(final ComUnitHolder item : comUnitHolderList) {
            int urlId = item.Id;
            if (menu.findItem(urlId) == null && item.ShowInMenu) {
                // Order values are offset by 300, so units sort among themselves by id; for
                // example, id 2 gets order 302.
                int orderId = 300+urlId;
                MenuItem newUrl = menu.add(R.id.comUnitUrlGroup, urlId, orderId, item.Title);
                newUrl.setIcon(R.mipmap.mbdcr);
                newUrl.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                newUrl.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // The click changes the static location used by the next send, stores the
                        // title as "app name (unit title)", and re-applies it to the toolbar.
                        SetComUnitLocation(item.Url);
                        SetMainTitle(item.Title, getApplicationContext());
                        Toolbar toolbar = findViewById(R.id.toolbar);
                        setSupportActionBar(toolbar);
                        toolbar.setTitle(GetMainTitle(getApplicationContext()));
                        return true;
                    }
                });
            }
        }
    }

    private void RemoveAllComUnitMenuItems(Menu menu) {
        int numberOfComUnits = EditMenuFragment.GetNumberOfComUnits(this);
        // Checks item ids 1 up to the stored unit count; findItem skips any id that has no item.
        for (int x = 1; x <= numberOfComUnits; x++) {
            if (menu.findItem(x) != null) {
                menu.removeItem(x);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }

        if (id == R.id.action_manage_menu) {
            Intent intent = new Intent(this, EditMenuActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The port is captured when the listener is registered, so a changed port only takes effect
     * when onCreate runs again. Only the Enter key-down sends; every other key event returns false
     * and keeps its default handling.
     */
    public void addEditTextListener(final int id, final String port){
        final EditText edittext = findViewById(id);
        edittext.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    String text = edittext.getText().toString();
                    // Each Enter starts a new task. The result empties the box and writes a log
                    // line.
                    new CallReader().execute(new TextBoxHolder(text, id, port));
                    return true;
                }
                return false;
            }
        });
    }

    public static void SetComUnitLocation(String ipOrWebAddress) {
        mComUnitLocation = ipOrWebAddress;
    }

    public static void SetReaderPort(String readerPort) {
        mReaderPort = readerPort;
    }

    public static void SetReaderPort2(String readerPort2) {
        mReaderPort2 = readerPort2;
    }

    /**
     * For example, the title "Hall" is stored as the app name followed by " (Hall)", while an
     * empty title stores the plain app name.
     */
    public static void SetMainTitle(String title, Context ctx) {
        String defaultTitle = ctx.getString(R.string.app_name);
        String newTitle = defaultTitle + " (" + title + ")";
        if (title.equals("")) {
            newTitle = defaultTitle;
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("mainTitle", newTitle);
        editor.apply();
        editor.commit();
    }

    /**
     * Returns "" if no title has been stored yet.
     */
    public static String GetMainTitle(Context ctx) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        String mainTitle = sharedPref.getString("mainTitle", "");
        return mainTitle;
    }

    /**
     * Carries the box id, the text and the port into CallReader and back. On return, the text is
     * either the cleaned data that was sent or an error description.
     */
    public class TextBoxHolder {
        public int id;
        public String text;
        public String readerPort;

        public TextBoxHolder(String text, int id, String readerPort) {
            this.id = id;
            this.text = text;
            this.readerPort = readerPort;
        }
    }

    public class CallReader extends AsyncTask<TextBoxHolder, String, TextBoxHolder> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(TextBoxHolder result) {
            try {
                // Empties the box that sent the request, so it is ready for the next code.
                if (result.id > 0) {
                    EditText edittext1 = findViewById(result.id);
                    edittext1.setText("");
                }

                // The newest line goes on top: "HH:mm:ss - port - text", then a line separator,
                // then the earlier log.
                CharSequence errorText = errormessage.getText();
                errormessage.setText("");
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                Date currentTime = Calendar.getInstance().getTime();
                String currentDateandTime = sdf.format(currentTime);
                errormessage.setText(currentDateandTime + " - " + result.readerPort + " - " + result.text + System.getProperty("line.separator") + errorText);

                // After a send from the second box, focus moves back to the first box.
                if (result.id == R.id.sendText2) {
                    EditText edittext1 = findViewById(R.id.sendText);
                    edittext1.requestFocus();
                }
            } catch (Exception ex) {
            }
        }

        @Override
        protected TextBoxHolder doInBackground(TextBoxHolder... textboxHolder) {
            // Both steps always run. For example, " 12 34 " becomes "1234" before it is used as
            // the URL path.
            Boolean trim = true;
            Boolean replaceSpaces = true;

            String urlComUnit = mComUnitLocation;
            String port = textboxHolder[0].readerPort;
            String data = textboxHolder[0].text;
            int id = textboxHolder[0].id;

            if (trim) {
                data = data.trim();
            }
            if (replaceSpaces) {
                data = data.replace(" ", "");
            }
            try {
                String urlString = "http://" + urlComUnit + ":" + port + "/" + data;

                URL url = new URL(urlString);
                URLConnection urlConnection = url.openConnection();
                if (urlConnection instanceof HttpURLConnection) {
                    HttpURLConnection httpConnection = (HttpURLConnection)urlConnection;

                    try {
                        // Only the status code matters, so HEAD is used, with a 5 s connect
                        // timeout and a 2 s read timeout.
                        httpConnection.setRequestMethod("HEAD");
                        httpConnection.setConnectTimeout(5000);
                        httpConnection.setReadTimeout(2000);

                        int responseCode = httpConnection.getResponseCode();
                        // Any status other than 200 replaces the data with text such as "Response
                        // Code:404", which then appears in the log.
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            return new TextBoxHolder("Response Code:" + responseCode, id, port);
                        }
                    }
                    finally {
                        // Runs on both the early return and an exception, so the connection is
                        // released either way.
                        httpConnection.disconnect();
                    }
                }
            }
            catch (Exception ex) {
                // The exception message, such as a timeout or an unknown host, becomes the log
                // text. A null message shows as "null" once concatenated.
                return new TextBoxHolder(ex.getMessage(), id, port);
            }
            // Reached on a 200 response or when the connection is not HTTP; the log then shows the
            // cleaned data.
            return new TextBoxHolder(data, id, port);
        }
    }
}
