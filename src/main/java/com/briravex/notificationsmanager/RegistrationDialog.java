/*
 * Collects an account choice and a registration key in an AlertDialog. The constructor inflates
 * the layout and loads the accounts from Main. show() then takes over the positive button, so a
 * press calls the stored listener without closing the dialog and the caller decides when to
 * dismiss. The positive button stays enabled only while accounts exist and the key text is
 * non-empty, and this is rechecked after each edit.
 */
package com.briravex.notificationsmanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.briravex.utilities.EnhancedSpinnerAdapter;
import com.briravex.utilities.LogUtilities;

public class RegistrationDialog extends AlertDialog implements TextWatcher, AdapterView.OnItemSelectedListener, View.OnClickListener {
	private Spinner iSpinner;
	private EditText iEditText;
	private String[] iAccounts;
	/**
	 * Stored by setButton so that onClick can call it directly; while it is null, the positive
	 * button just closes the dialog.
	 */
	private DialogInterface.OnClickListener iButtonPositiveListener = null;
	
    @Override
	public void afterTextChanged(Editable s) {
		onIntroducedDataChanged();
	}
    
    @Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {};
    
	@Override
	public void dismiss() {
        // Hides the soft keyboard through the focused view's window before closing, since show()
        // forces the keyboard open.
        if (getCurrentFocus() != null) ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		super.dismiss();
	}
	
	public String getAccount() {
		// Returns null when there are no accounts; otherwise the spinner position indexes the same
		// array that was given to the adapter.
		return iAccounts.length > 0 ? iAccounts[iSpinner.getSelectedItemPosition()] : null;
	}
	
	public String getKey() {
		return iEditText.getText().toString();
	}
	
	public void init() {
		View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.registration_dialog, null, false);
		iAccounts = Main.getInstance().getRegistrationAvailableAccounts();
		iSpinner = (Spinner) view.findViewById(R.id.spinner);
		iSpinner.setAdapter(new EnhancedSpinnerAdapter(getContext(), iAccounts));
		iSpinner.setOnItemSelectedListener(this);
		iEditText = (EditText) view.findViewById(R.id.text);
		iEditText.addTextChangedListener(this);
		setView(view);
	}
	
	@Override
	public void onClick(View view) {
		if (iButtonPositiveListener != null) iButtonPositiveListener.onClick(this, Dialog.BUTTON_POSITIVE);
		else dismiss();
	}
    
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	private void onIntroducedDataChanged() {
    	// Requires at least one account and a non-empty key; runs after every text edit and once
    	// from show().
    	getButton(Dialog.BUTTON_POSITIVE).setEnabled((iAccounts.length != 0) && (iSpinner.getSelectedItemPosition() >= -1) && (iEditText.getText().toString().length() != 0));
    }
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public RegistrationDialog(Context context) {
		super(context);
		init();
	    LogUtilities.show(this, "Class created");
    }
	
	public void setButton(int which, String text, DialogInterface.OnClickListener listener) {
		if (which == Dialog.BUTTON_POSITIVE) iButtonPositiveListener = listener;
		super.setButton(which, text, listener);
	}

	@Override
	public void show() {
		super.show();
		// Must run after super.show(), once the button exists; replacing its listener stops
		// AlertDialog's automatic dismiss on press.
		getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(this);
		onIntroducedDataChanged();
		iEditText.requestFocus();
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
}
