/*
 * Shows a message in a dialog with an optional icon and an optional checkbox whose state the
 * caller reads through isNotShowAnymoreChecked. Constructors taking a checked flag show the
 * checkbox; the others hide it.
 */
package com.briravex.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.briravex.notificationsmanager.R;
import com.briravex.utilities.LogUtilities;

@SuppressWarnings({ "unused", "UnusedParameters" })
public class ShowMessageDialog extends AlertDialog {
	private CheckBox iCheckBox;
	
	// No icon and no checkbox.
	public ShowMessageDialog(Context pContext, String pMessage) {
		this(pContext, pMessage, 0);
	}
	
	public ShowMessageDialog(Context pContext, String pMessage, int pIconResource) {
		super(pContext);
		init(pMessage, pIconResource, false, false);
		LogUtilities.show(this, "Class created");
	}
	
	public ShowMessageDialog(Context pContext, String pMessage, boolean pIsChecked) {
		// An icon resource of 0 means no icon.
		this(pContext, pMessage, 0 ,pIsChecked);
	}
	
	public ShowMessageDialog(Context pContext, String pMessage, int pIconResource, boolean pIsChecked) {
		super(pContext);
		init(pMessage, pIconResource, true, pIsChecked);
		LogUtilities.show(this, "Class created");
	}

	@SuppressLint("InflateParams")
	public void init(String pMessage, int pIconResource, boolean pUseCheckbox, boolean pIsChecked) {
		LayoutInflater lInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View lView = lInflater.inflate(R.layout.show_message_dialog, null, false);
		((TextView)lView.findViewById(R.id.description)).setText(pMessage);
		iCheckBox = (CheckBox)lView.findViewById(R.id.checkbox);
		// The state is set even when the checkbox is hidden; the hiding constructors pass false,
		// so isNotShowAnymoreChecked then returns false.
		iCheckBox.setVisibility((pUseCheckbox == false)?View.GONE:View.VISIBLE);
		iCheckBox.setChecked(pIsChecked);
		// Resource id 0 both skips loading an image and hides the icon view.
		if (pIconResource != 0) ((ImageView)lView.findViewById(R.id.icon)).setImageResource(pIconResource);
		lView.findViewById(R.id.icon).setVisibility((pIconResource == 0)?View.GONE:View.VISIBLE);
		setView(lView);
	}
	
	public boolean isNotShowAnymoreChecked() {
		return iCheckBox.isChecked();
	}
}
