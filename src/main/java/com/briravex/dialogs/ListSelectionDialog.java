/*
 * Shows a dialog of labelled choices where the user picks one (radio buttons) or several (check
 * boxes). Keys and values are paired by index: the key is the text shown, the value is what the
 * selection methods return, and an item starts checked when its value is in the selected list.
 * Constructors taking a single selected string build a single-select dialog, and those taking a
 * list or array build a multi-select one. The adapter keeps each item's checked flag, and every
 * change enables the positive button only while something is checked.
 */
package com.briravex.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.briravex.notificationsmanager.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListSelectionDialog extends AlertDialog {
	private ListViewAdapter iAdapter;

	/**
	 * Used only by the public constructors, each of which calls init afterwards.
	 */
	private ListSelectionDialog(Context context) {
		super(context);
	}

	public ListSelectionDialog(Context context, String title, List<String> keys, List<String> values, String selected) {
		this(context);
		// A null selected means no item starts checked.
		init(title, keys, values, false, (selected == null?null:Arrays.asList(selected)));
	}

	public ListSelectionDialog(Context context, String title, List<String> keys, List<String> values, List<String> selected) {
		this(context);
		init(title, keys, values, true, selected);
	}
	
	public ListSelectionDialog(Context context, String title, String[] keys, String[] values, String selected) {
		this(context, title, Arrays.asList(keys), Arrays.asList(values), selected);
	}

	public ListSelectionDialog(Context context, String title, String[] keys, String[] values, String[] selected) {
		this(context, title, Arrays.asList(keys), Arrays.asList(values), (selected == null?null:Arrays.asList(selected)));
	}

	@SuppressLint("InflateParams")
    private void init(String title, List<String> keys, List<String> values, boolean multiSelect, List<String> selected) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.list_selection_dialog, null);
        
        setTitle(title);
        
        iAdapter = new ListViewAdapter(getContext(), multiSelect);
        // Loops over values, so keys needs at least as many entries; preselection matches on
        // values, not on the displayed keys.
        for (int i=0; i<values.size(); i++) iAdapter.add(new ListViewItem(keys.get(i), values.get(i), (selected != null) && selected.contains(values.get(i))));
 
        ((ListView) view.findViewById(R.id.list)).setAdapter(iAdapter);
        setView(view);
	}

    private void onSelectionChange() {
    	 getButton(BUTTON_POSITIVE).setEnabled(iAdapter.checkExists());
    }

    public String getSelected() {
    	List<String> selection = getSelection();
   		// Returns the first checked value, or the first item's value when nothing is checked.
   		// Example: with values x, y, z and y and z checked, it returns y.
   		return (selection.isEmpty()?iAdapter.getItem(0).getValue():selection.get(0));
    }
    
    public List<String> getSelection() {
    	return iAdapter.getSelection();
    }
    
    private class ListViewItem {
        private final String iDescription;
        private final String iValue;
        private boolean iChecked;

        ListViewItem(String description, String value, boolean checked) {
            iDescription = description;
            iValue = value;
            iChecked = checked;
        }

        public String getDescription() {
            return iDescription;
        }

        public String getValue() {
            return iValue;
        }

        public boolean isChecked() {
            return iChecked;
        }

        public void setChecked(boolean checked) {
        	iChecked = checked;
        }
        
        public void swapChecked() {
        	iChecked = !iChecked;
        }
    }

    private class ListViewAdapter extends ArrayAdapter<ListViewItem> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
        private final boolean iMultiSelect;

        ListViewAdapter(Context context, boolean multiSelect) {
        	super(context, 0, new ArrayList<ListViewItem>());
            iMultiSelect = multiSelect;
        }

        @SuppressLint("InflateParams")
		private View getMultiSelectView(int position, View view, ViewGroup parent) {
        	ListViewItem item = getItem(position);
            if (view == null) view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_selection_dialog_item, null);
            ((TextView) view.findViewById(R.id.description)).setText(item.getDescription());
            View radioButton = view.findViewById(android.support.v7.appcompat.R.id.radio);
            radioButton.setVisibility(View.GONE);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.check);
            checkBox.setVisibility(View.VISIBLE);
            // Detaching the listener before setChecked keeps the binding of a recycled view from
            // changing the item through onCheckedChanged.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(item.isChecked());
            checkBox.setOnCheckedChangeListener(this);
            // The position tag on both the box and the row lets either click path find the item.
            checkBox.setTag(position);
            view.setTag(position);
            view.setOnClickListener(this);
            return view;
        }

        @SuppressLint("InflateParams")
		private View getSingleSelectView(int position, View view, ViewGroup parent) {
        	ListViewItem item = getItem(position);
            if (view == null) view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_selection_dialog_item, null);
            ((TextView) view.findViewById(R.id.description)).setText(item.getDescription());
            view.findViewById(R.id.check).setVisibility(View.GONE);
            RadioButton radioButton = (RadioButton) view.findViewById(android.support.v7.appcompat.R.id.radio);
            radioButton.setVisibility(View.VISIBLE);
            radioButton.setOnCheckedChangeListener(null);
            radioButton.setChecked(item.isChecked());
            radioButton.setOnCheckedChangeListener(this);
            radioButton.setTag(position);
            view.setTag(position);
            view.setOnClickListener(this);
            return view;
        }

        public boolean checkExists() {
        	for (int i=0; i<getCount(); i++) if (getItem(i).isChecked()) return true;
        	return false;
        }

        public List<String> getSelection() {
        	List<String> selection = new ArrayList<String>();
        	for (int i=0; i<getCount(); i++) {
        		ListViewItem item = getItem(i);
        		if (item.isChecked()) selection.add(item.getValue());
        	}
        	return selection;
        }
        
        @Override
        public View getView(int position, View view, ViewGroup parent) {
        	return (iMultiSelect?getMultiSelectView(position, view, parent):getSingleSelectView(position, view, parent));
        }

        public void onCheckedChanged(CompoundButton buttonView, boolean selected) {
            // Multi-select changes and single-select unchecks are written straight to the item; a
            // radio button being checked goes through onClick so the previously checked item is
            // unchecked.
            if (iMultiSelect || !selected) {
            	getItem((Integer) buttonView.getTag()).setChecked(selected);
            	onSelectionChange();
            } else onClick(buttonView);
        }

        @Override
        public void onClick(View view) {
        	ListViewItem item = getItem((Integer) view.getTag());
            // Single-select acts only when the clicked item is unchecked: it unchecks the first
            // checked item and checks this one, so clicking the current choice changes nothing.
            // Example: with B checked, clicking D leaves only D checked.
            if (!iMultiSelect && !item.isChecked()) {
            	for (int i=0; i<getCount(); i++) {
            		ListViewItem anotherItem = getItem(i);
            		if (anotherItem.isChecked()) {
            			anotherItem.swapChecked();
            			break;
            		}
            	}
            	item.swapChecked();
            	onSelectionChange();
            	// Redraws the rows so the old radio button shows as unchecked.
            	notifyDataSetChanged();
            } else if (iMultiSelect) {
            	item.swapChecked();
            	onSelectionChange();
            	notifyDataSetChanged();
            }
        }
    }
}
