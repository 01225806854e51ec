/*
 * Tests the stored com unit list, the main toolbar menu built from it, and the edit screen.
 * Entries added with storeComUnit appear as menu items 1, 2 and 3 in the order they were stored.
 * In the edit table the test reaches row n as view 1000+n. Inside that row, the title field is
 * 2000+n, the show switch is 3000+n and the delete button is 4000+n.
 */
package nl.lannora.www.mbdcreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

public class EditMenuTest extends AppTest {

    private void storeComUnit(String url, String title) {
        EditMenuFragment.AddToComUnitList(new ComUnitHolder(-1, url, "80", title, true), context);
    }

    private static Menu menuOf(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void pickingComUnitFromMainMenuSetsTitleAndNextSend() throws Exception {
        try (TestComUnit comUnit = new TestComUnit(200)) {
            // Gate is stored first with an address that never answers, so the send only reaches
            // the server if picking item 2 switched to Hall's address. It reaches the server's
            // port rather than the 80 stored with the entry, so the port comes from the
            // reader-port preference.
            storeComUnit("nowhere.invalid", "Gate");
            storeComUnit("127.0.0.1", "Hall");
            store(R.string.pref_comunit_readerPort, comUnit.port());
            MainActivity activity = openMain();

            assertEquals("Gate", menuOf(activity).findItem(1).getTitle().toString());
            assertTrue(menuOf(activity).performIdentifierAction(2, 0));
            send(R.id.sendText, "5");

            assertEquals("Com unit reader (Hall)", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
            assertEquals(Arrays.asList("/5"), comUnit.paths);
        }
    }

    @Test
    public void renameHideAndDeleteReachStoredListAndMainMenu() {
        storeComUnit("a.invalid", "a.invalid");
        storeComUnit("b.invalid", "b.invalid");
        storeComUnit("c.invalid", "c.invalid");
        openMain();
        ActivityController<EditMenuActivity> editMenu = openFromMenu(R.id.action_manage_menu, EditMenuActivity.class);
        // As on turning the device: the screen is built anew from its saved state.
        editMenu.recreate();
        // Looked up after recreate, since the views found before it belong to the screen that was
        // replaced.
        View table = editMenu.get().findViewById(R.id.menuitems_table);

        ((EditText) table.findViewById(1001).findViewById(2001)).setText("Hall");
        ((Switch) table.findViewById(1002).findViewById(3002)).setChecked(false);
        table.findViewById(1003).findViewById(4003).performClick();

        assertNull(table.findViewById(1003));
        List<ComUnitHolder> comUnits = EditMenuFragment.GetFromSharedPrefs(context);
        // The rename and the hide are in the stored list at once, with no save step, and the
        // deleted third entry is gone.
        assertEquals(2, comUnits.size());
        assertEquals("Hall", comUnits.get(0).Title);
        assertFalse(comUnits.get(1).ShowInMenu);
        // Back on main the menu is rebuilt: item 1 carries the new title, and the hidden item 2
        // and the deleted item 3 are absent.
        Menu menu = menuOf(backToMain(editMenu));
        assertEquals("Hall", menu.findItem(1).getTitle().toString());
        assertNull(menu.findItem(2));
        assertNull(menu.findItem(3));
    }
}
