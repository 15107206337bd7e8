package com.privenex.cursorcontrol.ui.listDialog;

/**
 * One row of a DefaultListDialog: a header (no id) or a selectable item.
 */
public class Entry {

    public static String TAG = Entry.class.getSimpleName();

    private String mId;
    private String mTitle;

    /**
     * A header: a label over the items that follow it, not selectable.
     */
    public Entry(String title) {
        this(null, title);
    }

    public Entry(String id, String title) {
        mId = id;
        mTitle = title;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isHeader() {
        return mId == null;
    }
}
