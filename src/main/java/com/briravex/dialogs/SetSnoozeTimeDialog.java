/*
 * Builds a dialog for choosing a count in one of several units, with an optional type spinner
 * above. Each unit in the format spinner has its own minimum, maximum and multiplier, held in
 * arrays indexed by the format position; changing the unit re-ranges the number picker and clamps
 * its value. The constructors taking one range copy it into arrays sized by the multipliers.
 * Callers read back the type position, the count and the chosen unit's multiplier.
 */
package com.briravex.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.briravex.notificationsmanager.R;
import com.briravex.utilities.EnhancedSpinnerAdapter;

public class SetSnoozeTimeDialog extends AlertDialog implements AdapterView.OnItemSelectedListener {
	private Spinner iTypeSpinner;
	private Spinner iFormatSpinner;
	private NumberPicker iNumberPicker;
	private int[] iMinValues;
	private int[] iMaxValues;
	private long[] iFormatMultipliers;
	
	/**
	 * Sets up only the base dialog; each public constructor goes through it and then calls init.
	 */
	private SetSnoozeTimeDialog(Context pContext) {
		super(pContext);
	}

	@SuppressWarnings("unused")
	public SetSnoozeTimeDialog(Context pContext, String pTitle, String pDescription, String[] pFormatValues, int pFormatIndexSelection, long[] pFormatMultipliers, int pMinValue, int pDefaultValue, int pMaxValue) {
		this(pContext);
		// One min and max per multiplier, so a single range applies to every unit.
		int[] lMinValues=new int[pFormatMultipliers.length], lMaxValues=new int[pFormatMultipliers.length];		
		for (int lIndex = 0; lIndex<pFormatMultipliers.length; ++lIndex) { lMinValues[lIndex]=pMinValue; lMaxValues[lIndex]=pMaxValue; }
		init(pTitle, pDescription, null, 0, pFormatValues, pFormatIndexSelection, pFormatMultipliers, lMinValues, pDefaultValue, lMaxValues);
	}
	
	public SetSnoozeTimeDialog(Context pContext, String pTitle, String pDescription, String[] pFormatValues, int pFormatIndexSelection, long[] pFormatMultipliers, int[] pMinValues, int pDefaultValue, int[] pMaxValues) {
		this(pContext);
		init(pTitle, pDescription, null, 0, pFormatValues, pFormatIndexSelection, pFormatMultipliers, pMinValues, pDefaultValue, pMaxValues);
	}
	
	@SuppressWarnings("unused")
	public SetSnoozeTimeDialog(Context pContext, String pTitle, String pDescription, String[] pTypeValues, int pTypeIndexSelection, String[] pFormatValues, int pFormatIndexSelection, long[] pFormatMultipliers, int pMinValue, int pDefaultValue, int pMaxValue) {
		this(pContext);
		int[] lMinValues=new int[pFormatMultipliers.length], lMaxValues=new int[pFormatMultipliers.length];		
		for (int lIndex = 0; lIndex<pFormatMultipliers.length; ++lIndex) { lMinValues[lIndex]=pMinValue; lMaxValues[lIndex]=pMaxValue; }
		init(pTitle, pDescription, pTypeValues, pTypeIndexSelection, pFormatValues, pFormatIndexSelection, pFormatMultipliers, lMinValues, pDefaultValue, lMaxValues);
	}
	
	public SetSnoozeTimeDialog(Context pContext, String pTitle, String pDescription, String[] pTypeValues, int pTypeIndexSelection, String[] pFormatValues, int pFormatIndexSelection, long[] pFormatMultipliers, int[] pMinValues, int pDefaultValue, int[] pMaxValues) {
		this(pContext);
		init(pTitle, pDescription, pTypeValues, pTypeIndexSelection, pFormatValues, pFormatIndexSelection, pFormatMultipliers, pMinValues, pDefaultValue, pMaxValues);
	}

	@SuppressLint("InflateParams")
	public void init(String pTitle, String pDescription, String[] pTypeValues, int pTypeIndexSelection, String[] pFormatValues, int pFormatIndexSelection, long[] pFormatMultipliers, int[] pMinValues, int pDefaultValue, int[] pMaxValues) {
		LayoutInflater lInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View lView=lInflater.inflate(R.layout.set_snooze_time_dialog, null);
		setTitle(pTitle);
		((TextView)lView.findViewById(R.id.description)).setText(pDescription);
		lView.findViewById(R.id.description).setVisibility((pDescription==null)?View.GONE:View.VISIBLE);
		iTypeSpinner=(Spinner)lView.findViewById(R.id.type);
		// Without type values the type spinner gets no adapter and is hidden.
		if (pTypeValues!=null) {
			iTypeSpinner.setAdapter(new EnhancedSpinnerAdapter(getContext(), pTypeValues));
			iTypeSpinner.setSelection(pTypeIndexSelection);
		}
		iTypeSpinner.setVisibility((pTypeValues==null)?View.GONE:View.VISIBLE);
		// pFormatMultipliers, pMinValues and pMaxValues need an entry for every entry of
		// pFormatValues, since all are indexed by the same spinner position.
		iFormatMultipliers=pFormatMultipliers;
		iFormatSpinner=(Spinner)lView.findViewById(R.id.format);
		iFormatSpinner.setAdapter(new EnhancedSpinnerAdapter(getContext(), pFormatValues));
		iFormatSpinner.setSelection(pFormatIndexSelection);
		iFormatSpinner.setOnItemSelectedListener(this);
		iMinValues=pMinValues;
		iMaxValues=pMaxValues;
		// The starting range comes from the preselected unit.
		int lMinValue=pMinValues[pFormatIndexSelection];
		int lMaxValue=pMaxValues[pFormatIndexSelection];
		iNumberPicker=(NumberPicker)lView.findViewById(R.id.number);
    	iNumberPicker.setMinValue(lMinValue);
    	iNumberPicker.setMaxValue(lMaxValue);
    	// The default is clamped into that range: with 1 to 60, a default of 90 shows 60.
    	iNumberPicker.setValue(Math.max(lMinValue, Math.min(lMaxValue, pDefaultValue)));
    	setView(lView);
	}
	
	public int getType() {
		return iTypeSpinner.getSelectedItemPosition();
	}
	
	public long getFormatMultiplier() {
		return iFormatMultipliers[iFormatSpinner.getSelectedItemPosition()];
	}
	
	public int getNumber() {
		// Clearing focus makes the picker commit a number still being typed, so getValue returns
		// what the user entered.
		iNumberPicker.clearFocus();
		return iNumberPicker.getValue();
	}
	
	@Override
	public void onItemSelected(AdapterView<?> pParent, View pView, int pPosition, long pId) {
		// The spinner also reports its initial selection after layout, which just reapplies the
		// range set in init.
		int lMinValue=iMinValues[pPosition];
		int lMaxValue=iMaxValues[pPosition];
		iNumberPicker.setMinValue(lMinValue);
		iNumberPicker.setMaxValue(lMaxValue);
		// A value that fits the new unit's range is kept, others are clamped: moving 45 from a 1
		// to 59 range to a 1 to 24 range gives 24.
		iNumberPicker.setValue(Math.max(lMinValue, Math.min(lMaxValue, iNumberPicker.getValue())));
	}

	@Override
	public void onNothingSelected(AdapterView<?> pParent) {}
}
