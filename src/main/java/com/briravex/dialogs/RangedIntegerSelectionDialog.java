/*
 * Shows a titled dialog whose seek bar picks an integer from min to max in fixed steps, with an
 * optional description and checkbox. The seek bar works in step indexes from 0, and both
 * onProgressChanged and getProgress turn an index back into min plus index times step. The
 * checkbox can disable the seek bar and value label while checked. init sets the starting state
 * before attaching listeners, so show runs both handlers once to fill the label and apply the
 * checkbox.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briravex.notificationsmanager.R;
import com.briravex.utilities.LogUtilities;

public class RangedIntegerSelectionDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
	private CheckBox iCheckBox;
	private SeekBar iSeekBar;
	private TextView iProgressView;
	private boolean iDisableSeekBarIfCheckChecked;
	/**
	 * iProgressValueFormat is a string resource id used to format the value label, or 0 for the
	 * bare number.
	 */
	private int iMin, iMax, iStepSize, iProgressValueFormat;
	
	public RangedIntegerSelectionDialog(Context pContext, String pTitle, String pDescription, int pMin, int pProgress, int pMax, int pStepSize) {
		this(pContext, pTitle, pDescription, pMin, pProgress, pMax, pStepSize, 0);
	}
	
	public RangedIntegerSelectionDialog(Context pContext, String pTitle, String pDescription, int pMin, int pProgress, int pMax, int pStepSize, int pProgressValueFormat) {
		this(pContext, pTitle, pDescription, null, false, false, pMin, pProgress, pMax, pStepSize, pProgressValueFormat);
	}
	
	public RangedIntegerSelectionDialog(Context pContext, String pTitle, String pDescription, String pCheckboxText, boolean pCheckboxStatus, boolean pDisableSeekBarIfCheckboxChecked, int pMin, int pProgress, int pMax, int pStepSize) {
		this(pContext, pTitle, pDescription, pCheckboxText, pCheckboxStatus, pDisableSeekBarIfCheckboxChecked, pMin, pProgress, pMax, pStepSize, 0);
	}
	
	public RangedIntegerSelectionDialog(Context pContext, String pTitle, String pDescription, String pCheckboxText, boolean pCheckboxStatus, boolean pDisableSeekBarIfCheckboxChecked, int pMin, int pProgress, int pMax, int pStepSize, int pProgressValueFormat) {
		super(pContext);
		init(pTitle, pDescription, pCheckboxText, pCheckboxStatus, pDisableSeekBarIfCheckboxChecked, pMin, pProgress, pMax, pStepSize, pProgressValueFormat);
		LogUtilities.show(this, "Class created");
	}

	@SuppressWarnings("unused")
	private void init (String pTitle, String pDescription, String pCheckboxText, boolean pCheckboxStatus, boolean pDisableSeekBarIfCheckboxChecked, int pMin, int pProgress, int pMax, int pStepSize, int pProgressValueFormat) {
		LayoutInflater lInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View lView = lInflater.inflate(getLayout(), null);
		
		setTitle(pTitle);
		iCheckBox = (CheckBox)lView.findViewById(R.id.check);
		iCheckBox.setText(pCheckboxText);
		iCheckBox.setChecked(pCheckboxStatus);
		iCheckBox.setVisibility(((pCheckboxText == null)?View.GONE:View.VISIBLE));
		iCheckBox.setOnCheckedChangeListener(this);
		
		((TextView)lView.findViewById(R.id.subtitle)).setText(pDescription);
		lView.findViewById(R.id.subtitle).setVisibility((pDescription == null)?View.GONE:View.VISIBLE);
		
		iDisableSeekBarIfCheckChecked = pDisableSeekBarIfCheckboxChecked;
		iMin = pMin;
		iMax = pMax;
		iStepSize = pStepSize;
		
		iSeekBar = (SeekBar)lView.findViewById(R.id.seekbar);
		// Positions count steps, so pStepSize must not be 0; with min 5, max 60 and step 5 the bar
		// has positions 0 to 11.
		iSeekBar.setMax((pMax - pMin) / iStepSize);
		// The start value becomes a truncated step index clamped to the bar: with those numbers 23
		// gives (23 - 5) / 5 = 3, shown as 20, and a value below min gives 0.
		iSeekBar.setProgress(Math.min(iSeekBar.getMax(), Math.max(0, (pProgress - pMin) / iStepSize)));
		iSeekBar.setOnSeekBarChangeListener(this);
		
		iProgressView = (TextView)lView.findViewById(R.id.value);
		iProgressValueFormat = pProgressValueFormat;
		
		setView(lView);
	}
	
	/**
	 * Subclasses may supply another layout; it must still hold the check, subtitle, seekbar and
	 * value views init looks up.
	 */
	protected int getLayout() {
		return R.layout.ranged_integer_selection_dialog;
	}
	
	public int getProgress() {
		// Position 3 with min 5 and step 5 gives 20.
		return iMin + ((iSeekBar.getProgress()) * iStepSize);
	}

	public boolean isChecked() {
		return iCheckBox.isChecked();
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int pProgress, boolean fromUser) {
		int lProgress = iMin + (pProgress * iStepSize);
		// The format resource receives the value as its single argument.
		iProgressView.setText(((iProgressValueFormat == 0)?(Integer.toString(lProgress)):(getContext().getString(iProgressValueFormat, lProgress))));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onCheckedChanged(CompoundButton pCheckBox, boolean pIsChecked) {
		// Without the disable option the checkbox only records a choice and leaves the seek bar
		// active.
		if (iDisableSeekBarIfCheckChecked) {
			iSeekBar.setEnabled(!pIsChecked);
			iProgressView.setEnabled(!pIsChecked);
		}
	}
	
	@Override
	public void show() {
		super.show();
		// Called directly because init set the checkbox and progress before attaching listeners,
		// so the label and enablement would otherwise stay unset until the user touches a control.
		onCheckedChanged(iCheckBox, iCheckBox.isChecked());
		onProgressChanged(iSeekBar, iSeekBar.getProgress(), false);
	}
}
