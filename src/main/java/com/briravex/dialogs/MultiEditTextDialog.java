/*
 * Builds an alert dialog with one to three labelled, pre-filled text fields and keeps its positive
 * button enabled only while every field that must not be empty has text. Each constructor packs
 * its arguments into parallel arrays for init, which fills the inflated layout and registers this
 * dialog as text watcher on the required fields. Edits reach setAcceptButtonState, whose proposed
 * button state passes through an optional listener that may replace it. show opens the keyboard on
 * the first field.
 */
package com.briravex.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.briravex.notificationsmanager.R;
import com.briravex.utilities.LogUtilities;

@SuppressWarnings({ "UnusedDeclaration", "unused" })
public class MultiEditTextDialog extends AlertDialog implements TextWatcher {
	// Parallel to iTextEditViews, one entry per shown field; true means the field may stay empty
	// and is skipped when deciding the button state.
	private Boolean[] iAcceptEmptyValues;
	private EditText[] iTextEditViews;
	
	// Receives each proposed positive-button state and returns the state actually applied, so a
	// caller can add its own conditions.
	public interface OnButtonStateChanged {
		boolean onButtonStateChanged(MultiEditTextDialog pDialog, boolean pEnabled);
	}
	
	private OnButtonStateChanged iOnButtonStateChangedListener = null;
	
	@SuppressWarnings("unused")
	public MultiEditTextDialog(Context pContext, String pText1, String pText2, String pText3, boolean pAcceptEmptyValue1, boolean pAcceptEmptyValue2, boolean pAcceptEmptyValue3, int pTitleResId1, int pTitleResId2, int pTitleResId3) {
		// A title resource id of 0 becomes a null title, which init turns into a hidden label; the
		// other resource-id constructors do the same.
		this(pContext, pText1, pText2, pText3, pAcceptEmptyValue1, pAcceptEmptyValue2, pAcceptEmptyValue3,(pTitleResId1==0)?null:pContext.getString(pTitleResId1),(pTitleResId2==0)?null:pContext.getString(pTitleResId2),(pTitleResId3==0)?null:pContext.getString(pTitleResId3));
	}
	
	// getButton gives the button only once the dialog has been shown, which is why show calls
	// super.show before reaching this.
	private void OnButtonStateChanged(boolean pEnabled) {
		if (iOnButtonStateChangedListener != null) pEnabled = iOnButtonStateChangedListener.onButtonStateChanged(this, pEnabled);
		getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(pEnabled);
	}
	
	public MultiEditTextDialog(Context pContext, String pText1, String pText2, String pText3, boolean pAcceptEmptyValue1, boolean pAcceptEmptyValue2, boolean pAcceptEmptyValue3, String pTitle1, String pTitle2, String pTitle3) {
		super(pContext);
		String[] lTextList = { pText1, pText2, pText3 };
		Boolean[] lAcceptEmptyValuesArray = { pAcceptEmptyValue1, pAcceptEmptyValue2, pAcceptEmptyValue3 };
		String[] lTitleList = { pTitle1, pTitle2, pTitle3 };
		init(lTextList, lAcceptEmptyValuesArray, lTitleList);
		LogUtilities.show(this, "Class created");
	}
	
	@SuppressWarnings("unused")
	public MultiEditTextDialog(Context pContext, String pText1, String pText2, boolean pAcceptEmptyValue1, boolean pAcceptEmptyValue2, int pTitleResId1, int pTitleResId2) {
		this(pContext, pText1, pText2, pAcceptEmptyValue1, pAcceptEmptyValue2,(pTitleResId1==0)?null:pContext.getString(pTitleResId1),(pTitleResId2==0)?null:pContext.getString(pTitleResId2));
	}

	public MultiEditTextDialog(Context pContext, String pText1, String pText2, boolean pAcceptEmptyValue1, boolean pAcceptEmptyValue2, String pTitle1, String pTitle2) {
		super(pContext);
		String[] lTextList = { pText1, pText2 };
		Boolean[] lAcceptEmptyValuesArray = { pAcceptEmptyValue1, pAcceptEmptyValue2 };
		String[] lTitleList = { pTitle1, pTitle2 };
		init(lTextList, lAcceptEmptyValuesArray, lTitleList);
		LogUtilities.show(this, "Class created");
	}

	@SuppressWarnings("unused")
	public MultiEditTextDialog(Context pContext, String pText, boolean pAcceptEmptyValue, int pTitleResId) {
		this(pContext, pText, pAcceptEmptyValue,(pTitleResId==0)?null:pContext.getString(pTitleResId));
	}
	
	public MultiEditTextDialog(Context pContext, String pText, boolean pAcceptEmptyValue, String pTitle) {
		super(pContext);
		String[] lTextList = { pText };
		Boolean[] lAcceptEmptyValuesArray = { pAcceptEmptyValue };
		String[] lTitleList = { pTitle };
		init(lTextList, lAcceptEmptyValuesArray, lTitleList);
		LogUtilities.show(this, "Class created");
	}
	
	@SuppressWarnings("UnusedParameters")
	public MultiEditTextDialog(Context pContext, String pText, boolean pAcceptEmptyValue) {
		this(pContext, pText, pAcceptEmptyValue, null);
	}
	
	@SuppressWarnings("UnusedParameters")
	@SuppressLint("InflateParams")
	public void init(String[] pTextList, Boolean[] pAcceptEmptyValuesArray, String[] pTitleList) {
		int[] lEditItems={R.id.name_1, R.id.name_2, R.id.name_3};
		int[] lTextItems={R.id.label_1, R.id.label_2, R.id.label_3};
		LayoutInflater lInflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View lView=lInflater.inflate(R.layout.multi_edit_text_dialog, null);
		// The field count is the length of pTextList; the other two arrays are indexed the same
		// way, and the layout id tables allow at most three fields.
		iTextEditViews=new EditText[pTextList.length];
		iAcceptEmptyValues=new Boolean[pTextList.length];
		for (int i=0;i<pTextList.length;++i) {
			((TextView)lView.findViewById(lTextItems[i])).setText(pTitleList[i]);
			// A null or empty title hides the label, leaving just the edit box.
			lView.findViewById(lTextItems[i]).setVisibility(((pTitleList[i]==null) || (pTitleList[i].length()==0))?(View.GONE):(View.VISIBLE));
			iTextEditViews[i]=((EditText)lView.findViewById(lEditItems[i]));
			// The text is set before the watcher is attached, so pre-filling does not trigger a
			// button update before any button exists.
			iTextEditViews[i].setText(pTextList[i]);
			// Only required fields get the watcher; edits in optional fields never change the
			// button state.
			if (pAcceptEmptyValuesArray[i] == false) iTextEditViews[i].addTextChangedListener(this);
			iAcceptEmptyValues[i]=pAcceptEmptyValuesArray[i];
		}
		// Rows past the requested count are hidden: with one text, rows two and three disappear.
		for (int i=pTextList.length;i<lEditItems.length;++i) {
			lView.findViewById(lEditItems[i]).setVisibility(View.GONE);
			lView.findViewById(lTextItems[i]).setVisibility(View.GONE);
		}
		
		setView(lView);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		setAcceptButtonState();
	}
	
	// Stops at the first required field that is empty and proposes false; for texts "a" and ""
	// with neither accepting empty, the second field gives false. Only when no required field is
	// empty is true proposed.
	private void setAcceptButtonState() {
		for (int i=0;i<iTextEditViews.length;++i) {
			if (iAcceptEmptyValues[i]) continue;
			if (iTextEditViews[i].length()==0) {
				OnButtonStateChanged(false);
				return;
			}
		}
		OnButtonStateChanged(true);
	}
	
	@Override
	public void afterTextChanged(Editable s) {}
	
	@Override
	public void show() {
		// Runs after super.show, which creates the buttons, so the starting state reflects the
		// pre-filled texts.
		super.show();
		setAcceptButtonState();
		iTextEditViews[0].requestFocus();
		((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	// Hides the keyboard opened in show(), using the focused view's window token, before the
	// window goes away. With no focused view there is no keyboard to hide.
	@Override
	public void dismiss() {
		if (getCurrentFocus() != null) ((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		super.dismiss();
	}
	
	@SuppressWarnings("unused")
	public String getText() {
		return getText(0);
	}

	public String getText(int pIndex) {
		// An index at or past the field count gives null.
		if (pIndex >= iTextEditViews.length) return null;
		return iTextEditViews[pIndex].getText().toString();
	}

	@SuppressWarnings("unused")
	public void setInputType(int pInputType) {
		setInputType(0, pInputType);
	}

	public void setInputType(int pIndex, int pInputType) {
		iTextEditViews[pIndex].setInputType(pInputType);
	}
	
	// Replaces any earlier listener; null lets computed states apply unchanged.
	public void setOnButtonStateChanged(OnButtonStateChanged pFunction) {
		iOnButtonStateChangedListener = pFunction;
	}
}
