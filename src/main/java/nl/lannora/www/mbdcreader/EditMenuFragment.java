/*
 * Shows the stored com unit list as editable table rows and provides static helpers that keep that
 * list as one Gson JSON array under a single key in the default SharedPreferences. Each row lets
 * the user retitle, show or hide, or delete its entry. Every change reads the whole list, changes
 * one item and writes the whole list back, so edits are never kept only in memory.
 * AddToComUnitList gives a new entry the next id and skips URLs that are already stored.
 */
package nl.lannora.www.mbdcreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EditMenuFragment extends Fragment {

    private TableLayout tl;
    private View rootView;
    public EditMenuFragment() {
    }


    public static EditMenuFragment newInstance(String param1, String param2) {
        EditMenuFragment fragment = new EditMenuFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_edit_menu, container, false);
        tl = rootView.findViewById(R.id.menuitems_table);
        // Builds one row for each stored entry, in stored order.
        SetupTableLayout();
        return rootView;
    }


    private void AddRow(TableLayout tl, final ComUnitHolder comUnitHolder){
        TableRow tr = new TableRow(getActivity());
        // Row id is 1000 + Id so the delete button can find its row. Child ids are 2000, 3000 and
        // 4000 + Id, so no two views share an id (and saved view state) while Id stays below 1000.
        // For example, Id 3 gives row 1003, text 2003, switch 3003 and button 4003.
        final int tableRowId = 1000 + comUnitHolder.Id;
        tr.setId(tableRowId);
        tr.setLayoutParams(new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT));

        EditText edittextUrlName = new EditText(getActivity());
        edittextUrlName.setText(comUnitHolder.Title);
        int edittextID = 2000 + comUnitHolder.Id;
        edittextUrlName.setId(edittextID);
        // beforeTextChanged captures the text before an edit and onTextChanged the text after it.
        // Typing "s" after "Lab" gives oldValue "Lab" and newValue "Labs", and the rename only
        // applies if the stored title is still "Lab".
        edittextUrlName.addTextChangedListener(new TextWatcher() {
            String oldValue;
            String newValue;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                oldValue = s.toString();
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                newValue = s.toString();
            }
            @Override
            public void afterTextChanged(Editable s) {
                RenameComUnitLocationNameInList(comUnitHolder.Id, oldValue, newValue, rootView.getContext());
            }
        });
        tr.addView(edittextUrlName);

        Switch switchAddToMenu = new Switch(getActivity());
        int switchID = 3000 + comUnitHolder.Id;
        switchAddToMenu.setText("Hide/Show");
        switchAddToMenu.setId(switchID);
        // The checked state is set before the listener is attached, so filling in the row does not
        // trigger a write.
        switchAddToMenu.setChecked(comUnitHolder.ShowInMenu);
        switchAddToMenu.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SetComUnitShowInMenu(comUnitHolder.Id, isChecked, rootView.getContext());
            }
        });
        tr.addView(switchAddToMenu);

        Button buttonDelete = new Button(getActivity());
        int buttonID = 4000 + comUnitHolder.Id;
        buttonDelete.setText("Del");
        buttonDelete.setId(buttonID);
        buttonDelete.setMinHeight(0);
        buttonDelete.setMinWidth(0);
        buttonDelete.setTextSize(10);
        buttonDelete.setPadding(10,0,0,0);
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The entry is removed from preferences first, and then the row is found by its id
                // 1000 + Id and removed from the table.
                RemoveFromComUnitLocationList(comUnitHolder.Id, rootView.getContext());
                RemoveTableRow(tableRowId);
            }
        });
        tr.addView(buttonDelete);

        // Add row to TableLayout.
        tl.addView(tr, new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT));
    }

    private void SetupTableLayout(){
        List<ComUnitHolder> comUnitHolderList =  GetFromSharedPrefs(rootView.getContext());
        for(ComUnitHolder item : comUnitHolderList) {
            AddRow(tl, item);
        }
    }

    private void RemoveTableRow(int id){
        TableRow row = rootView.findViewById(id);
        tl.removeView(row);
        tl.invalidate();
        tl.refreshDrawableState();
    }

    public static void AddToComUnitList(ComUnitHolder newComUnitHolder, Context ctx) {
        int NewId = 1;
        // The list is copied into an ArrayList because GetFromSharedPrefs can return a fixed-size
        // list from Arrays.asList, which cannot take add.
        List<ComUnitHolder> comUnitHolderList = new ArrayList<>();
        comUnitHolderList.addAll(GetFromSharedPrefs(ctx));
        // The new id is the highest id plus one: ids 1, 2 and 5 give 6, and an empty list gives 1.
        // A deleted id is reused only if it was the highest.
        Collections.sort(comUnitHolderList);
        int lastIndex = comUnitHolderList.size();
        if(lastIndex < 1){
            NewId = 1;
        } else {
            ComUnitHolder lastItem = comUnitHolderList.get(lastIndex-1);
            NewId = lastItem.Id + 1;
        }
        // The id is written onto the argument even when its URL turns out to be a duplicate that
        // is not stored.
        newComUnitHolder.Id = NewId;
        boolean found = false;
        for(ComUnitHolder item : comUnitHolderList) {
            // Duplicates are found by exact URL match. A duplicate leaves the list and the main
            // title unchanged, though the list is still written back.
            if(item.Url.equals(newComUnitHolder.Url)){
                found = true;
                break;
            }
        }
        if(!found) {
            comUnitHolderList.add(newComUnitHolder);
            MainActivity.SetMainTitle(newComUnitHolder.Title, ctx);
        }
        AddToSharedPrefs(ctx, comUnitHolderList);
    }

    public static void RemoveFromComUnitLocationList(int id, Context ctx){
        List<ComUnitHolder> comUnitHolderList = GetFromSharedPrefs(ctx);
        List<ComUnitHolder> newComUnitHolderList = new ArrayList<>();
        for(ComUnitHolder item : comUnitHolderList) {
            // Drops every entry with this id, and a missing id leaves the list unchanged.
            if(item.Id != id){
                newComUnitHolderList.add(item);
            }
        }
        AddToSharedPrefs(ctx, newComUnitHolderList);
    }

    public static void SetComUnitShowInMenu(int id, boolean showInMenu, Context ctx) {
        List<ComUnitHolder> comUnitHolderList = GetFromSharedPrefs(ctx);
        for(ComUnitHolder item : comUnitHolderList) {
            if(item.Id == id){
                // Changes the item in place, which works on the fixed-size list because no element
                // is added or removed.
                item.ShowInMenu = showInMenu;
                break;
            }
        }
        AddToSharedPrefs(ctx, comUnitHolderList);
    }

    public static void RenameComUnitLocationNameInList(int id, String oldTitle, String newTitle, Context ctx){
        List<ComUnitHolder> comUnitHolderList = GetFromSharedPrefs(ctx);
        for(ComUnitHolder item : comUnitHolderList) {
            // Both id and old title must match, so a stored title that differs from the text
            // before the edit is left alone.
            if(item.Id == id && item.Title.equals(oldTitle)){
                item.Title = newTitle;
                break;
            }
        }
        AddToSharedPrefs(ctx, comUnitHolderList);
    }

    public static List<ComUnitHolder> GetFromSharedPrefs(Context ctx){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        // A missing key reads as an empty string, which Gson parses to null, so the caller gets an
        // empty list instead.
        String json = sharedPref.getString(ctx.getString(R.string.pref_comunit_locations_list), "");
        Gson gson = new Gson();
        ComUnitHolder[] comUnitHolders = gson.fromJson(json, ComUnitHolder[].class);
        if (comUnitHolders == null) {
            return new ArrayList<>(); // just to avoid null pointer exceptions
        } else {
            // The list is fixed-size and backed by the array: fields can be changed, but add and
            // remove throw.
            return Arrays.asList(comUnitHolders);
        }
    }

    public static void AddToSharedPrefs(Context ctx, List<ComUnitHolder> comUnitHolderList){
        ComUnitHolder[] comUnitHolders = new ComUnitHolder[comUnitHolderList.size()];
        comUnitHolders = comUnitHolderList.toArray(comUnitHolders);
        Gson gson = new Gson();
        // The whole list is serialised and replaces the stored value, so writing a shorter list is
        // how entries get deleted.
        String json = gson.toJson(comUnitHolders);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(ctx.getString(R.string.pref_comunit_locations_list), json);
        editor.apply();
        editor.commit();
    }

    public static int GetNumberOfComUnits(Context ctx){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        String json = sharedPref.getString(ctx.getString(R.string.pref_comunit_locations_list), "");
        Gson gson = new Gson();
        // Counts entries the same way GetFromSharedPrefs reads them, with a missing or empty value
        // giving 0.
        ComUnitHolder[] comUnitHolders = gson.fromJson(json, ComUnitHolder[].class);
        if (comUnitHolders == null) {
            return 0; // just to avoid null pointer exceptions
        } else {
            return comUnitHolders.length;
        }
    }

}
