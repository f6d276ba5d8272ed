/*
 * Builds a dialog for picking an amount and a unit from a list, with an optional checkbox that,
 * when shown and checked, disables both pickers. init fills the number picker, unit spinner and
 * checkbox, then runs the checkbox handler once so the enabled state matches the starting check.
 * getValue, getType and isChecked read the choices back.
 */
package com.briravex.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.briravex.notificationsmanager.R;

@SuppressWarnings("unused")
public class SelectTimeIntervalDialog extends AlertDialog implements CompoundButton.OnCheckedChangeListener {
	private NumberPicker iNumberPicker;
	private Spinner iSpinner;
	/**
	 * When false the checkbox is hidden and both onCheckedChanged and isChecked treat it as
	 * unchecked, whatever its stored state.
	 */
	private boolean iCheckBoxVisible;
	private CheckBox iCheckBox;
	
	public SelectTimeIntervalDialog(Activity pContext, String pDescription, int pValue, int pMinValue, int pMaxValue, String[] pTypes, int pTypeSelection) {
		super(pContext);
		init(pDescription, pValue, pMinValue, pMaxValue, pTypes, pTypeSelection, false, null, false);
	}
	
	public SelectTimeIntervalDialog(Activity pContext, String pDescription, int pValue, int pMinValue, int pMaxValue, String[] pTypes, int pTypeSelection, boolean pCheckBoxVisible, String pCheckBoxText, boolean pCheckBoxChecked) {
		super(pContext);
		init(pDescription, pValue, pMinValue, pMaxValue, pTypes, pTypeSelection, pCheckBoxVisible, pCheckBoxText, pCheckBoxChecked);
	}
	
	@SuppressLint("InflateParams")
	private void init(String pDescription, int pValue, int pMinValue, int pMaxValue, String[] pTypes, int pTypeSelection, boolean pCheckBoxVisible, String pCheckBoxText, boolean pCheckBoxChecked) {
		LayoutInflater lInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View lView = lInflater.inflate(R.layout.select_time_interval_dialog, null);
		((TextView)lView.findViewById(R.id.subtitle)).setText(pDescription);
		lView.findViewById(R.id.subtitle).setVisibility((pDescription==null)?(View.GONE):(View.VISIBLE));
		iNumberPicker = (NumberPicker)lView.findViewById(R.id.value);
		iNumberPicker.setMinValue(pMinValue);
		iNumberPicker.setMaxValue(pMaxValue);
		// A start value below the minimum is raised to it; this line does not lower it toward the
		// maximum.
		iNumberPicker.setValue(Math.max(pMinValue, pValue));
		ArrayAdapter<String> lAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, pTypes);
		lAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		iSpinner = (Spinner)lView.findViewById(R.id.type);
		iSpinner.setAdapter(lAdapter);
		// pTypeSelection is a position within pTypes.
		iSpinner.setSelection(pTypeSelection);
		iCheckBoxVisible = pCheckBoxVisible;
		iCheckBox = (CheckBox)lView.findViewById(R.id.checkbox);
		iCheckBox.setText(pCheckBoxText);
		iCheckBox.setChecked(pCheckBoxChecked);
		iCheckBox.setVisibility(pCheckBoxVisible ? View.VISIBLE : View.GONE);
		iCheckBox.setOnCheckedChangeListener(this);
		setView(lView);
		// The listener was attached after setChecked, so the handler is called directly to apply
		// the starting check.
		onCheckedChanged(iCheckBox, iCheckBox.isChecked());
	}
	
	public int getValue() {
		return iNumberPicker.getValue();
	}
	
	public int getType() {
		// Returns the position in pTypes, not its text.
		return iSpinner.getSelectedItemPosition();
	}
	
	public boolean isChecked() {
		return (iCheckBoxVisible)?iCheckBox.isChecked():false;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton pCheckBox, boolean pIsChecked) {
		// A hidden checkbox never disables the controls.
		if (iCheckBoxVisible == false) pIsChecked = false;
		iNumberPicker.setEnabled(!pIsChecked);
		iSpinner.setEnabled(!pIsChecked);
	}
}
