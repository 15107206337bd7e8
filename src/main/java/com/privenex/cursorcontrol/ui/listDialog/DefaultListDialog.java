/*
 * Shows a themed AlertDialog whose ListView is fed from entries that the factory builds in
 * onCreateDialog. mEntries and mChecked are parallel by position: the adapter reads both to draw
 * rows, and onEntryClicked reads and flips them. A tap in single mode goes to every listener's
 * onItemSelected and then dismisses; in multiple mode it toggles the flag, and the OK button
 * collects the checked items for onItemsSelected. The title, theme, factory and mode are read when
 * the dialog is built, so they must be set before it is shown; the OK button exists only if
 * multiple mode was set by then.
 */
package com.privenex.cursorcontrol.ui.listDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privenex.cursorcontrol.R;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of entries under headers, built by an EntryFactory. In single mode a tap selects an
 * entry and closes the dialog; in multiple mode taps check entries and OK returns them.
 * The factory and listeners are not saved, so a dialog re-created by the FragmentManager
 * dismisses itself.
 */
public class DefaultListDialog extends DialogFragment {

    public static String TAG = DefaultListDialog.class.getSimpleName();

    public static final int SELECTION_MODE_SINGLE = 0;
    public static final int SELECTION_MODE_MULTIPLE = 1;

    /**
     * Builds the rows and their icons when the dialog is created.
     */
    public interface EntryFactory {
        /**
         * Called once per onCreateDialog, and a null result counts as an empty list. The list
         * order is the row order, and a header labels the items after it.
         */
        List<Entry> buildEntries();

        /**
         * Called on each bind of an item row, never for headers; a null result hides the icon
         * view.
         */
        Drawable buildIcon(Entry item);

        Drawable buildEndIcon(Entry item);
    }

    public interface ItemSelectionListener {
        /**
         * Single mode, once per tap on an item.
         */
        void onItemSelected(Entry item);

        /**
         * Multiple mode, on OK; the list may be empty when nothing is checked.
         */
        void onItemsSelected(List<Entry> items);
    }

    private String mTitle;
    private EntryFactory mFactory;
    private int mTheme = 0;
    private int mSelectionMode = SELECTION_MODE_SINGLE;
    /**
     * Listeners are notified in the order they were added.
     */
    private final List<ItemSelectionListener> mListeners = new ArrayList<>();

    private List<Entry> mEntries = new ArrayList<>();
    /**
     * mChecked[i] is the check state of mEntries.get(i); both are replaced together in
     * onCreateDialog so their sizes always match.
     */
    private boolean[] mChecked = new boolean[0];
    private EntryAdapter mAdapter;

    /**
     * Needed by the FragmentManager to re-create the dialog; such a dialog has no factory.
     */
    public DefaultListDialog() {
    }

    public DefaultListDialog(String title, EntryFactory factory) {
        mTitle = title;
        mFactory = factory;
    }

    /**
     * The dialog's theme; 0 keeps the default alert dialog theme of the activity.
     */
    public void setTheme(int style) {
        mTheme = style;
    }

    public void setSelectionMode(int mode) {
        mSelectionMode = mode;
    }

    /**
     * A listener already added is not added twice.
     */
    public void addItemSelectionListener(ItemSelectionListener listener) {
        // contains uses equals, so an equal listener also counts as a duplicate.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public boolean isShowing() {
        Dialog dialog = getDialog();
        // False before the dialog is built and after it is dismissed.
        return dialog != null && dialog.isShowing();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Re-created after a configuration change: without the factory there is nothing to show.
        if (mFactory == null) {
            LogHelper.log(TAG, "no factory, dismissing");
            // With showsDialog off, no empty dialog is built; dismissing allowing state loss lets
            // the removal go through even during a restore.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The builder context carries the dialog theme, so the ListView and rows inflated from it
        // take that theme rather than the activity's.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), mTheme);
        Context context = builder.getContext();

        List<Entry> entries = (mFactory != null) ? mFactory.buildEntries() : null;
        mEntries = (entries != null) ? entries : new ArrayList<Entry>();
        // Every entry starts unchecked, e.g. five entries give five false flags; a rebuilt dialog
        // therefore loses earlier checks.
        mChecked = new boolean[mEntries.size()];

        mAdapter = new EntryAdapter(context);
        ListView listView = new ListView(context);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onEntryClicked(position);
            }
        });

        builder.setTitle(mTitle);
        builder.setView(listView);

        if (mSelectionMode == SELECTION_MODE_MULTIPLE) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    notifyItemsSelected(getCheckedEntries());
                }
            });
        }
        // Cancel closes the dialog without calling any listener.
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }

    private void onEntryClicked(int position) {
        // The adapter maps positions one to one onto mEntries and the list has no extra header
        // views, so the position is a direct index.
        Entry entry = mEntries.get(position);
        if (entry.isHeader()) return;

        if (mSelectionMode == SELECTION_MODE_MULTIPLE) {
            // Tapping position 2 twice sets mChecked[2] true, then false; notifyDataSetChanged
            // redraws the checkboxes from the array.
            mChecked[position] = !mChecked[position];
            mAdapter.notifyDataSetChanged();
        } else {
            LogHelper.log(TAG, "onItemSelected " + entry.getId());
            // Copied, so a listener added or removed during the call does not break the loop.
            for (ItemSelectionListener listener : new ArrayList<>(mListeners)) {
                listener.onItemSelected(entry);
            }
            // Listeners run before dismiss, so they see the dialog still showing.
            dismiss();
        }
    }

    /**
     * The checked entries in list order.
     */
    private List<Entry> getCheckedEntries() {
        List<Entry> checked = new ArrayList<>();
        for (int i = 0; i < mEntries.size(); i++) {
            // Headers are never returned: entries [H, A, B, C] with A and C checked give [A, C].
            if (mChecked[i] && !mEntries.get(i).isHeader()) {
                checked.add(mEntries.get(i));
            }
        }
        return checked;
    }

    private void notifyItemsSelected(List<Entry> items) {
        LogHelper.log(TAG, "onItemsSelected " + items.size());
        // Copied for the same reason as in onEntryClicked; an empty list is still sent when
        // nothing is checked.
        for (ItemSelectionListener listener : new ArrayList<>(mListeners)) {
            listener.onItemsSelected(items);
        }
    }

    /**
     * Two row types: headers (not enabled, so not clickable) and items.
     */
    private class EntryAdapter extends BaseAdapter {
        private static final int TYPE_ITEM = 0;
        /**
         * The type values must stay between 0 and getViewTypeCount() - 1, because ListView
         * recycles convertView per type.
         */
        private static final int TYPE_HEADER = 1;

        private final LayoutInflater mInflater;

        EntryAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mEntries.size();
        }

        @Override
        public Entry getItem(int position) {
            return mEntries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position; the Entry ids are not used here.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).isHeader() ? TYPE_HEADER : TYPE_ITEM;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes ListView ask isEnabled for each row, which keeps headers from
            // taking clicks.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return !getItem(position).isHeader();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Entry entry = getItem(position);

            if (entry.isHeader()) {
                // Recycling is per view type, so a convertView here is always a header layout.
                View view = convertView;
                if (view == null) {
                    view = mInflater.inflate(R.layout.list_dialog_header, parent, false);
                }
                TextView title = (TextView) view.findViewById(R.id.list_dialog_header_title);
                title.setText(entry.getTitle());
                return view;
            }

            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.list_dialog_row, parent, false);
            }
            ImageView icon = (ImageView) view.findViewById(R.id.list_dialog_icon);
            TextView title = (TextView) view.findViewById(R.id.list_dialog_title);
            ImageView endIcon = (ImageView) view.findViewById(R.id.list_dialog_end_icon);
            CheckBox check = (CheckBox) view.findViewById(R.id.list_dialog_check);

            title.setText(entry.getTitle());

            // The factory is asked again on each bind, so scrolling rebuilds the drawables.
            Drawable iconDrawable = (mFactory != null) ? mFactory.buildIcon(entry) : null;
            icon.setImageDrawable(iconDrawable);
            icon.setVisibility(iconDrawable != null ? View.VISIBLE : View.GONE);

            Drawable endDrawable = (mFactory != null) ? mFactory.buildEndIcon(entry) : null;
            endIcon.setImageDrawable(endDrawable);
            endIcon.setVisibility(endDrawable != null ? View.VISIBLE : View.GONE);

            if (mSelectionMode == SELECTION_MODE_MULTIPLE) {
                check.setVisibility(View.VISIBLE);
                // Set from mChecked on every bind so a recycled row does not keep the previous
                // row's check.
                check.setChecked(mChecked[position]);
            } else {
                check.setVisibility(View.GONE);
            }

            return view;
        }
    }
}
