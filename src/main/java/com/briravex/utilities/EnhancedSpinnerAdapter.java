/*
 * Spinner adapter over a sparse map from integer identifiers to strings, kept ordered by
 * identifier. Positions are indexes into that ordering and item ids are the identifiers;
 * getItemIndex converts an id or a value back into a position. The closed view and the dropdown
 * view are both inflated fresh on each call, and each shows the text shortened by
 * StringUtilities.reduce to its own length. Changes made through addItem are pushed to the
 * registered DataSetObservers, whose list is guarded by its own lock.
 */
package com.briravex.utilities;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.briravex.notificationsmanager.R;

import java.util.ArrayList;
import java.util.List;

public class EnhancedSpinnerAdapter implements SpinnerAdapter {
    public static final int NO_ITEM = -1;

    private Context iContext;
    private SparseArray<String> iItems;
    private List<DataSetObserver> iObservers;

    private static final int MAX_SHORT_TITLE_LENGTH = 25;
    private static final int MAX_DROP_DOWN_TITLE_LENGTH = 40;

    EnhancedSpinnerAdapter(Context context) { this(context, (SparseArray<String>) null); }

    public EnhancedSpinnerAdapter(Context context, SparseArray<String> items) {
        super();
        iContext = context;
        iItems = new SparseArray<String>();
        // Entries are copied into a new map, so later changes to the caller's map do not reach
        // this adapter.
        if (items != null) for (int i = 0; i < items.size(); i++) iItems.put(items.keyAt(i), items.valueAt(i));
        iObservers = new ArrayList<DataSetObserver>();
    }
    
    public EnhancedSpinnerAdapter(Context context, List<String> items) {
        this(context);
        // The list and array constructors use each element's index as its identifier, so {"a",
        // "b"} maps 0 to "a" and 1 to "b".
        if (items != null) for (int i = 0; i < items.size(); i++) iItems.put(i, items.get(i));
    }
    
    public EnhancedSpinnerAdapter(Context context, String[] items) {
        this(context);
        if (items != null) for (int i = 0; i < items.length; i++) iItems.put(i, items[i]);
    }

    public int addItem(int identifier, String value) {
        iItems.put(identifier, value);
        notifyDataSetChanged();
        // Returns size minus one; because keys stay sorted, this is the new item's position only
        // when its identifier is the largest. Reusing an identifier replaces the value without
        // adding a row.
        return iItems.size() - 1;
    }

    /**
     * Uses the current size as the identifier. Items 0..2 give the new item 3, but with keys {1,
     * 2} the size 2 matches an existing key and that value is replaced.
     */
    public void addItem(String value) { addItem(iItems.size(), value); }

    public int getCount() { return iItems.size(); }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.simple_spinner_dropdown_item, parent, false);
        TextView textView = (TextView) row.findViewById(android.R.id.text1);
        textView.setText(StringUtilities.reduce((String) getItem(position), MAX_DROP_DOWN_TITLE_LENGTH));
        return row;
    }

	public List<Integer> getIdentifiers() {
		List<Integer> identifiers = new ArrayList<Integer>();
		for (int i = 0; i < iItems.size(); i++) identifiers.add(iItems.keyAt(i));
		return identifiers;
	}

    /**
     * Position is an index into the sorted identifiers, not an identifier itself.
     */
    public Object getItem(int position) { return iItems.valueAt(position); }

    public long getItemId(int position) { return iItems.keyAt(position); }

    public int getItemIndex(long id) {
        for (int i = 0; i < iItems.size(); i++) if (iItems.keyAt(i) == id) return i;
        return NO_ITEM;
    }
    
    public int getItemIndex(String value) {
        // Returns the first entry with an equal value, in identifier order.
        for (int i = 0; i < iItems.size(); i++) if (iItems.valueAt(i).equals(value)) return i;
        return NO_ITEM;
    }

    public int getItemViewType(int position) { return 0; }

    public List<String> getValues() {
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < iItems.size(); i++) values.add(iItems.valueAt(i));
        return values;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
        TextView textView = (TextView) row.findViewById(android.R.id.text1);
        textView.setText(StringUtilities.reduce((String) getItem(position), MAX_SHORT_TITLE_LENGTH));
        return row;
    }

    public int getViewTypeCount() { return 1; }

    public boolean hasStableIds() { return false; }

    public boolean isEmpty() { return (getCount() == 0); }

    public void notifyDataSetChanged() {
        // Notifies while holding the observer lock, so registration cannot change the list during
        // iteration.
        synchronized (iObservers) {
            for (DataSetObserver observer : iObservers) observer.onChanged();
        }
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        synchronized (iObservers) {
            // Null and duplicate registrations are ignored, so each observer is told once per
            // change.
            if ((observer != null) && (! iObservers.contains(observer))) iObservers.add(observer);
        }
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        synchronized (iObservers) {
            if (observer != null) iObservers.remove(observer);
        }
    }	
	
}
