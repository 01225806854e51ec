package nl.lannora.www.mbdcreader;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensMainScreenWithTitleAndFirstFieldOnly() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Com unit reader", toolbar.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sendText).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sendText2).getVisibility());
    }
}
