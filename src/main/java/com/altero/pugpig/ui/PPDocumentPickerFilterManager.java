/*
 * Lists the filters' display names and tracks which filter is current. filters and the names
 * adapter are filled in parallel, so a list position equals a filter index. Tapping a row sets the
 * current index and then sends the value-changed actions. documentsForFilterIndex applies one
 * filter to every document the DocumentManager holds.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;

import java.util.ArrayList;

/**
 * The picker's filter menu: lists its filters by name; choosing one makes it current and fires the
 * "value changed" (2) actions.
 */
public class PPDocumentPickerFilterManager extends ListView {
    private final ArrayList<PPDocumentFilter> filters = new ArrayList<PPDocumentFilter>();
    private final ControlActions actions = new ControlActions();
    private final ArrayAdapter<String> names;
    private int currentFilterIndex = 0;

    public PPDocumentPickerFilterManager(Context context, AttributeSet attrs) {
        super(context, attrs);
        names = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        setAdapter(names);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The index is set before the actions are sent, so targets read the newly chosen
                // filter.
                setCurrentFilterIndex(position);
                actions.send(PPDocumentPickerFilterManager.this, ControlActions.VALUE_CHANGED);
            }
        });
    }

    public void addActionForControlEvents(Object target, String action, int controlEvents) {
        actions.add(target, action, controlEvents);
    }

    public void reset() {
        // Both lists are cleared together to keep list positions and filter indexes aligned.
        filters.clear();
        names.clear();
    }

    public void addFilter(PPDocumentFilter filter) {
        filters.add(filter);
        names.add(filter.displayName());
    }

    public int currentFilterIndex() {
        return currentFilterIndex;
    }

    /**
     * An index past the filters falls back to the first.
     */
    public void setCurrentFilterIndex(int index) {
        // An index out of range falls back to filter 0: with three filters, both 5 and -1 select
        // the first.
        currentFilterIndex = (index >= 0 && index < filters.size()) ? index : 0;
        // With no filters there is no row to check, so the index alone is stored.
        if (!filters.isEmpty()) {
            setItemChecked(currentFilterIndex, true);
        }
    }

    public PPDocumentFilter currentFilter() {
        return filters.isEmpty() ? null : filters.get(currentFilterIndex);
    }

    public ArrayList<Document> documentsForFilterIndex(int index) {
        // An out-of-range index gives null here, unlike setCurrentFilterIndex, which falls back to
        // 0.
        if (index < 0 || index >= filters.size()) {
            return null;
        }
        ArrayList<Document> documents = new ArrayList<Document>();
        // The manager's document order is kept. A filter that matches nothing returns an empty
        // list, not null.
        for (Document document : DocumentManager.sharedManager().documents()) {
            if (filters.get(index).includesDocument(document)) {
                documents.add(document);
            }
        }
        return documents;
    }
}
