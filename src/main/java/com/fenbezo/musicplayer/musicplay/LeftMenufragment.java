/*
 * Builds the side menu view: a search field whose query is appended to the url of the site stored
 * under the "searchby" preference, and a list backed by MainScreen.sliderItems, the shown subset
 * of MainScreen.allSliderItems. A tap outside edit mode makes that entry the only locked one,
 * stores its position under PlayerState.selectedListKey and tells the host activity through both
 * listener interfaces. In edit mode a tap flips the entry's dirty flag, and entries that are not
 * dirty are the ones listed after leaving edit mode. header, searchUrl, sliderAdapter and
 * searchSites are static so other classes can reach them.
 */
package com.fenbezo.musicplayer.musicplay;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fenbezo.musicplayer.R;
import com.fenbezo.musicplayer.adapter.SliderListAdapter;
import com.fenbezo.musicplayer.adapter.SortOptionAdapter;
import com.fenbezo.musicplayer.database.MusicDatabase;
import com.fenbezo.musicplayer.model.Attribute;
import com.fenbezo.musicplayer.model.Snapshot;
import com.fenbezo.musicplayer.util.PlayerState;

import java.util.ArrayList;

/**
 * The left side menu: a web search box with its "search by" site, and the list of library
 * screens. In edit mode (PlayerState.menuEditMode != 0) every entry is listed and a tap hides or
 * shows it.
 */
public class LeftMenufragment extends Fragment {

    public interface OnSliderItemSelectedListener {
        void onSliderItemSelected(int position);
    }

    public interface OnSliderChangedListener {
        void onSliderChanged();
    }

    public static View header;
    public static String searchUrl;
    public static SliderListAdapter sliderAdapter;
    public static ArrayList<Attribute> searchSites;

    OnSliderItemSelectedListener selectedListener;
    OnSliderChangedListener changedListener;
    SharedPreferences prefs;
    EditText searchText;
    TextView searchByText;
    Button editButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement both interfaces, otherwise these casts throw
        // ClassCastException when the fragment attaches.
        selectedListener = (OnSliderItemSelectedListener) context;
        changedListener = (OnSliderChangedListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.leftmenu, container, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        header = view.findViewById(R.id.leftmenu_header);
        searchText = (EditText) view.findViewById(R.id.leftmenu_search_text);
        searchByText = (TextView) view.findViewById(R.id.leftmenu_search_by);
        editButton = (Button) view.findViewById(R.id.leftmenu_edit);
        ListView sliderList = (ListView) view.findViewById(R.id.leftmenu_list);

        // A fresh list is loaded from the database each time the view is built. showSearchBy and
        // searchWeb index into it with the stored preference.
        searchSites = new ArrayList<Attribute>();
        MusicDatabase.getInstance(getActivity()).loadSearchBy(searchSites);
        showSearchBy();

        searchByText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseSearchBy();
            }
        });
        view.findViewById(R.id.leftmenu_search_go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchWeb();
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs the search. Returning false leaves other
                // actions to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchWeb();
                    return true;
                }
                return false;
            }
        });

        // Each new view starts outside edit mode, which matches the list the adapter is given.
        PlayerState.menuEditMode = 0;
        sliderAdapter = new SliderListAdapter(getActivity(), R.layout.sliderlistadapter, MainScreen.sliderItems);
        sliderList.setAdapter(sliderAdapter);
        sliderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // position indexes sliderItems, the list currently shown, not allSliderItems.
                Snapshot item = MainScreen.sliderItems.get(position);
                if (PlayerState.menuEditMode != 0) {
                    item.setDirty(!item.isDirty());
                    sliderAdapter.notifyDataSetChanged();
                } else {
                    // Clearing the lock on every entry, hidden ones included, before setting it on
                    // the tapped one leaves exactly one locked entry.
                    for (int i = 0; i < MainScreen.allSliderItems.size(); i++) {
                        MainScreen.allSliderItems.get(i).setLocked(false);
                    }
                    item.setLocked(true);
                    sliderAdapter.notifyDataSetChanged();
                    // The stored index is a position in the shown list. commit writes it before
                    // the listeners run.
                    prefs.edit().putInt(PlayerState.selectedListKey, position).commit();
                    selectedListener.onSliderItemSelected(position);
                    changedListener.onSliderChanged();
                }
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEditMode();
            }
        });
        return view;
    }

    /**
     * Edit mode lists every entry; leaving it, which needs one entry shown, lists the shown ones again and saves
     * them all.
     */
    void toggleEditMode() {
        // Entering edit mode is always allowed. Leaving it needs at least one entry that is not
        // dirty, otherwise the tap is ignored and the menu stays in edit mode. For example, three
        // entries that are all dirty give anyShown false and return.
        boolean anyShown = PlayerState.menuEditMode == 0;
        for (Snapshot item : MainScreen.allSliderItems) anyShown |= !item.isDirty();
        if (!anyShown) {
            return;
        }
        MainScreen.sliderItems.clear();
        if (PlayerState.menuEditMode == 0) {
            PlayerState.menuEditMode = 1;
            MainScreen.sliderItems.addAll(MainScreen.allSliderItems);
            editButton.setText(R.string.done);
        } else {
            PlayerState.menuEditMode = 0;
            // If no shown entry is locked, the previously stored position is kept unchanged.
            int selected = prefs.getInt(PlayerState.selectedListKey, 0);
            for (int i = 0; i < MainScreen.allSliderItems.size(); i++) {
                Snapshot item = MainScreen.allSliderItems.get(i);
                if (!item.isDirty()) {
                    // The locked entry's new position is the size of the list just before it is
                    // added. With A dirty, B shown and C locked, C ends up at index 1.
                    if (item.isLocked())
                        selected = MainScreen.sliderItems.size();
                    MainScreen.sliderItems.add(item);
                }
            }
            // Every entry is saved, dirty ones included, so their dirty and locked flags survive a
            // restart.
            saveSliderItems(selected);
            editButton.setText(R.string.edit);
        }
        sliderAdapter.notifyDataSetChanged();
    }

    void saveSliderItems(int selected) {
        prefs.edit()
                .putInt(PlayerState.selectedListKey, selected)
                .putString("jsonSliderlist", new Gson().toJson(MainScreen.allSliderItems))
                .commit();
    }

    void showSearchBy() {
        // The site choice is stored as a string and parsed, so a non-numeric value throws
        // NumberFormatException. An index past the end of searchSites leaves the label unchanged.
        int index = Integer.parseInt(prefs.getString("searchby", "0"));
        if (index < searchSites.size()) {
            searchByText.setText(getString(R.string.leftmenu_search_by, searchSites.get(index).getName()));
        }
    }

    void chooseSearchBy() {
        // The sites are reloaded so the dialog lists the database's current rows. The OK button
        // only refreshes the label from the preference, and this method writes nothing itself.
        searchSites.clear();
        MusicDatabase.getInstance(getActivity()).loadSearchBy(searchSites);
        ListView list = new ListView(getActivity());
        list.setAdapter(new SortOptionAdapter(getActivity(), searchSites));
        new AlertDialog.Builder(getActivity())
                .setView(list)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showSearchBy();
                    }
                })
                .show();
    }

    /**
     * Opens the chosen site's url followed by the query in DownloadScreen.
     */
    void searchWeb() {
        int index = Integer.parseInt(prefs.getString("searchby", "0"));
        if (index < searchSites.size()) {
            // The query is trimmed and encoded by Uri.encode, so "a b" becomes "a%20b" before it
            // is appended to the site url. DownloadScreen is started with no extras, so the url
            // reaches it only through the static searchUrl.
            searchUrl = searchSites.get(index).getValue() + Uri.encode(searchText.getText().toString().trim());
            startActivity(new Intent(getActivity(), DownloadScreen.class));
        }
    }
}
