/*
 * Shows a dialog with a search box above a list; typing filters the list, and tapping a row passes
 * the item and its position to a caller-supplied callback, then dismisses the dialog. The items
 * travel in the fragment arguments, so they survive recreation. The callback is written into the
 * saved instance state and read back in onCreateDialog. onCreateDialog inflates the layout, wires
 * it through initViews and wraps it in an AlertDialog. Soft input is kept hidden so the keyboard
 * stays closed until the search field is tapped.
 */
package com.fenbezo.musicplayer.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import com.fenbezo.musicplayer.R;

import java.io.Serializable;
import java.util.List;

/**
 * Fragment to dialog displaying list with search included.
 *
 */
public class SearchListDialogFragment extends DialogFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {

    private SearchView searchView;
    private ListView listItems;
    private ArrayAdapter adapter;
    private OnItemSelectedListener selectionCallback;

    private String title;
    private String positiveText;
    private DialogInterface.OnClickListener positiveListener;

    private OnQueryListener queryListener;

    // Public method to allow to instantiate this fragment outside
    public static SearchListDialogFragment newInstance(List items) {
        // The list passed in must implement Serializable, or the cast below throws
        // ClassCastException; an ArrayList qualifies.
        SearchListDialogFragment frag = new SearchListDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("items", (Serializable) items);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // The content comes from onCreateDialog; this override only sets the dialog window's soft
        // input mode.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        View view;
        view = super.onCreateView(inflater,container,bundle);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Restores the callback after recreation; this works because OnItemSelectedListener
        // extends Serializable.
        if (savedInstanceState != null) {
            selectionCallback = (OnItemSelectedListener) savedInstanceState.getSerializable("item");
        }

        View view = inflater.inflate(R.layout.searchable_list_dialog, null);
        initViews(view);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        // Fallback labels are used when positiveText or title is null.
        builder.setPositiveButton(positiveText == null ? "CLOSE" : positiveText, positiveListener);
        builder.setTitle(title == null ? "Select Item" : title);

        AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the callback so onCreateDialog can restore it after the fragment is recreated.
        outState.putSerializable("item", selectionCallback);
        super.onSaveInstanceState(outState);
    }

    public void setSelectionCallback(OnItemSelectedListener callback) {
        selectionCallback = callback;
    }

    private void initViews(View view) {
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        searchView = (SearchView) view.findViewById(R.id.search);
        // Uses the host activity's component to look up its searchable configuration.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        // Clearing focus and hiding the keyboard keep the dialog from opening with the keyboard
        // up.
        searchView.clearFocus();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

        List items = (List) getArguments().getSerializable("items");
        listItems = (ListView) view.findViewById(R.id.listItems);
        adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, items);
        listItems.setAdapter(adapter);
        listItems.setTextFilterEnabled(true);
        // position and adapter.getItem refer to the filtered rows, so after filtering, the first
        // visible row reports position 0 even if it was fifth originally; setSelectionCallback
        // must have been called before a row is tapped.
        listItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Trigger item selected listener
                selectionCallback.onItemSelected(adapter.getItem(position), position);
                getDialog().dismiss();
            }
        });
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        searchView.clearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // An empty query passes null to the filter, which brings back the full list.
        if (TextUtils.isEmpty(s)) {
            ((ArrayAdapter) listItems.getAdapter()).getFilter().filter(null);
        } else {
            ((ArrayAdapter) listItems.getAdapter()).getFilter().filter(s);
        }

        // The query listener is optional and is notified only when one is set.
        if(queryListener != null) {
            queryListener.onQueryChanged(s);
        }
        return true;
    }

    @Override
    public boolean onClose() {
        // Returning false lets SearchView handle closing with its default behavior.
        return false;
    }

    /**
     * Serializable so an instance can be stored in the saved instance state bundle.
     */
    public interface OnItemSelectedListener<T> extends Serializable {
        void onItemSelected(T item, int position);
    }

    public interface OnQueryListener {
        void onQueryChanged(String query);
    }
}
