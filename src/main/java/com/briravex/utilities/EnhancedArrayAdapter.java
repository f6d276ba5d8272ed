/*
 * Backs an Android list with EnhancedListItem objects, where each item chooses its own layout and
 * fills its own view. getView inflates the item's layout only when no recycled view is offered,
 * then passes the view to the item's initializeView. The optional layout array from the
 * constructor maps each layout id to a view type index. getItemViewType and getViewTypeCount both
 * read that array, so recycled views are reused only for items with the same layout.
 */
package com.briravex.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class EnhancedArrayAdapter extends ArrayAdapter<EnhancedListItem> {
	private int[] iLayoutViews = null;
	
	public EnhancedArrayAdapter(Context context) { this(context, null); }
	public EnhancedArrayAdapter(Context context, int[] layoutViews) {
		super(context, 0, new ArrayList<EnhancedListItem>());
		iLayoutViews = layoutViews;
	}
	
	public void add(EnhancedListItem item) { super.add(item); }
	
	public void addAll(List<? extends EnhancedListItem> list) {
		if (list != null) for (EnhancedListItem item : list) add(item);
	}
	
	public EnhancedListItem getItem(int position) { return super.getItem(position); }
	
	/**
	 * Returns the index of the item's layout within the array; with layouts {A, B}, an item using
	 * B gets type 1. A layout missing from the array, or no array at all, gives type 0.
	 */
	public int getItemViewType(int position) {
		if (iLayoutViews != null) {
			int layoutId = getItem(position).getLayout();
	    	for (int i = 0; i < iLayoutViews.length; i++) if (iLayoutViews[i] == layoutId) return i;
		}
		return 0;
	}
	
	public List<EnhancedListItem> getItems() {
		List<EnhancedListItem> items = new ArrayList<EnhancedListItem>();
		for (int i = 0; i < getCount(); i++) items.add(getItem(i));
		return items;
	}
	
	public List<EnhancedListItem> getItems(int layout) {
		List<EnhancedListItem> items = new ArrayList<EnhancedListItem>();
		for (int i = 0; i < getCount(); i++) {
			EnhancedListItem item = getItem(i);
			if (item.getLayout() == layout) items.add(item);
		}
		return items;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
    	EnhancedListItem item = getItem(position);
        if (convertView == null) {
        	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null root, so the layout root's own layout parameters are not
            // applied here.
            convertView = inflater.inflate(item.getLayout(), null);
        }
        item.initializeView(getContext(), convertView, position);
        return convertView;
    }
	
	/**
	 * Must cover every value getItemViewType can return; with no array, every item shares type 0.
	 */
	public int getViewTypeCount() { return (iLayoutViews == null ? 1 : iLayoutViews.length); }
	public boolean isEnabled(int position) { return getItem(position).isEnabled(); }
	
	public void reload(List<? extends EnhancedListItem> list) {
		clear();
		addAll(list);
	}
}
