package nl.lannora.www.mbdcreader;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows EditMenuFragment, where the stored com units are renamed, shown or hidden in the main
 * menu, and deleted.
 */
public class EditMenuActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, EditMenuFragment.newInstance(null, null))
                    .commit();
        }
    }
}
