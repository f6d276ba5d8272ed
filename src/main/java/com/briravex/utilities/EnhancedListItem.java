/*
 * Base for rows shown by EnhancedArrayAdapter: each item names the layout it needs and fills an
 * inflated view of that layout. The adapter passed in supplies the context and lets an item ask
 * the list to redraw.
 */
package com.briravex.utilities;

import android.content.Context;
import android.view.View;

public abstract class EnhancedListItem {
	protected EnhancedArrayAdapter iAdapter = null;
	
	protected EnhancedListItem(EnhancedArrayAdapter adapter) {
		super();
		iAdapter = adapter;
	}
	
	protected Context getContext() { return iAdapter.getContext(); }
	
	public abstract int getLayout();
	
	public abstract void initializeView(Context context, View view, int position);
	
	public boolean isEnabled() { return true; }
	
	protected void notifyDataSetChanged() { iAdapter.notifyDataSetChanged(); }
}
