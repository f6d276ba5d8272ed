/*
 * Robolectric tests for the dialogs. Each test builds a dialog on a plain activity and opens it
 * through show, which adds an OK button and drains the main looper. It then drives the dialog's
 * views and checks the values it reads back and whether OK is enabled. The click and accept
 * helpers share that pattern, and tearDown resets ApplicationsSelectionDialog after every test.
 */
package com.briravex.dialogs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import com.briravex.notificationsmanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	private Activity iActivity;

	@Before
	public void setUp() {
		// setup() takes the activity through its creation lifecycle, so the dialogs get a live
		// window context.
		iActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		// Runs after every test, so each test starts from the same ApplicationsSelectionDialog
		// state.
		ApplicationsSelectionDialog.clear();
	}

	private <T extends AlertDialog> T show(T pDialog) {
		// The cast selects the OnClickListener overload of setButton, since a bare null would also
		// match the Message overload; accept needs this button to exist.
		pDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (android.content.DialogInterface.OnClickListener) null);
		pDialog.show();
		idle();
		return pDialog;
	}

	private void idle() {
		// Runs the tasks queued on the paused main looper, so posted view work is done before the
		// asserts run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(AlertDialog pDialog, int pListId, int pRow) {
		((ListView) pDialog.findViewById(pListId)).getChildAt(pRow).performClick();
		idle();
	}

	private boolean accept(AlertDialog pDialog) {
		// Whether OK is enabled stands for whether the dialog would accept its current input.
		return pDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled();
	}

	@Test
	public void listSelectionSingleAndMulti() {
		String[] lKeys = { "First", "Second" }, lValues = { "a", "b" };
		// The (String) cast picks the single-choice constructor; with no selection given, it
		// starts on the first value, "a".
		ListSelectionDialog lSingle = show(new ListSelectionDialog(iActivity, "T", lKeys, lValues, (String) null));
		assertEquals("a", lSingle.getSelected());
		click(lSingle, R.id.list, 1);
		assertEquals(Arrays.asList("b"), lSingle.getSelection());
		// The String[] overload makes the list multi-choice, starting with "b" selected.
		ListSelectionDialog lMulti = show(new ListSelectionDialog(iActivity, "T", lKeys, lValues, new String[] { "b" }));
		click(lMulti, R.id.list, 0);
		assertEquals(Arrays.asList("a", "b"), lMulti.getSelection());
		// Toggling both rows off leaves an empty selection, and OK turns disabled.
		click(lMulti, R.id.list, 0);
		click(lMulti, R.id.list, 1);
		assertTrue(lMulti.getSelection().isEmpty());
		assertFalse(accept(lMulti));
	}

	@Test
	public void applicationsSelectionMulti() {
		// b is installed before a, yet row 0 turns out to be a, so the rows do not follow install
		// order.
		for (String lPackage : new String[] { "com.example.b", "com.example.a" }) {
			PackageInfo lInfo = new PackageInfo();
			lInfo.packageName = lPackage;
			lInfo.applicationInfo = new ApplicationInfo();
			lInfo.applicationInfo.packageName = lPackage;
			ActivityInfo lActivity = new ActivityInfo();
			lActivity.name = lPackage + ".Main";
			lActivity.packageName = lPackage;
			lInfo.activities = new ActivityInfo[] { lActivity };
			shadowOf(iActivity.getPackageManager()).installPackage(lInfo);
		}
		// Runs AsyncTask work inline, so the app list is loaded before show returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ApplicationsSelectionDialog lDialog = show(new ApplicationsSelectionDialog(iActivity, Arrays.asList("com.example.b"), true));
		assertEquals(Arrays.asList("com.example.b"), lDialog.getSelection());
		// Row 0 must hold com.example.a, since clicking b would have deselected it, so the
		// selection grows to both packages in this order.
		click(lDialog, android.R.id.list, 0);
		assertEquals(Arrays.asList("com.example.a", "com.example.b"), lDialog.getSelection());
		assertTrue(accept(lDialog));
	}

	@Test
	public void multiEditTextAcceptOnlyWithRequiredText() {
		// OK stays disabled until the required first field gets text.
		MultiEditTextDialog lOne = show(new MultiEditTextDialog(iActivity, "", false, "Name"));
		assertFalse(accept(lOne));
		((EditText) lOne.findViewById(R.id.name_1)).setText("x");
		assertTrue(accept(lOne));
		MultiEditTextDialog lTwo = show(new MultiEditTextDialog(iActivity, "a", "", false, true, "A", "B"));
		assertTrue(accept(lTwo));
		// The second field was given "" and its text reads back as null.
		assertNull(lTwo.getText(2));
		MultiEditTextDialog lThree = show(new MultiEditTextDialog(iActivity, "a", "", "c", false, true, false, "A", null, "C"));
		assertTrue(accept(lThree));
		((EditText) lThree.findViewById(R.id.name_3)).setText("");
		// Emptying the third field turns OK off again, and its text then reads as null.
		assertFalse(accept(lThree));
		assertNull(lThree.getText(3));
	}

	@Test
	public void rangedIntegerStepsAndLock() {
		RangedIntegerSelectionDialog lDialog = show(new RangedIntegerSelectionDialog(iActivity, "T", "D", "Off", true, true, 5, 23, 60, 5, R.string.seconds));
		SeekBar lBar = (SeekBar) lDialog.findViewById(R.id.seekbar);
		// Expected positions run from 5 to 60 in steps of 5, (60 − 5) / 5 = 11; the 23 passed in
		// comes back as 20.
		assertEquals(11, lBar.getMax());
		assertEquals(20, lDialog.getProgress());
		assertEquals("20 seconds", ((TextView) lDialog.findViewById(R.id.value)).getText().toString());
		// The bar starts locked, and one click on the check frees it.
		assertFalse(lBar.isEnabled());
		((CheckBox) lDialog.findViewById(R.id.check)).performClick();
		assertTrue(lBar.isEnabled());
		lBar.setProgress(11);
		assertEquals(60, lDialog.getProgress());
	}

	@Test
	public void snoozeFormatClampsNumber() {
		SetSnoozeTimeDialog lDialog = show(new SetSnoozeTimeDialog(iActivity, "T", null, new String[] { "minutes", "hours" }, 0, new long[] { 60000, 3600000 }, new int[] { 1, 1 }, 45, new int[] { 60, 24 }));
		assertEquals(45, lDialog.getNumber());
		((Spinner) lDialog.findViewById(R.id.format)).setSelection(1);
		idle();
		// Switching to hours, whose limit is 24, cuts 45 down to 24, and the multiplier becomes
		// 3600000 ms.
		assertEquals(24, lDialog.getNumber());
		assertEquals(3600000, lDialog.getFormatMultiplier());
	}

	@Test
	public void timeIntervalCheckboxDisablesInputs() {
		SelectTimeIntervalDialog lDialog = show(new SelectTimeIntervalDialog(iActivity, "D", 3, 1, 60, new String[] { "min", "h" }, 1, true, "Off", true));
		assertEquals(3, lDialog.getValue());
		assertEquals(1, lDialog.getType());
		// The value input starts disabled; unchecking enables both value and type.
		assertFalse(lDialog.findViewById(R.id.value).isEnabled());
		((CheckBox) lDialog.findViewById(R.id.checkbox)).performClick();
		assertFalse(lDialog.isChecked());
		assertTrue(lDialog.findViewById(R.id.value).isEnabled());
		assertTrue(lDialog.findViewById(R.id.type).isEnabled());
	}

	@Test
	public void selectTimeAndRanges() {
		// Short hours are padded to two digits, and unparsable text falls back to "00:00".
		assertEquals("07:05", new SelectTimeDialog(iActivity, "7:05").getTime());
		assertEquals("00:00", new SelectTimeDialog(iActivity, "bad").getTime());
		// A range from 22:00 to 06:00 wraps past midnight, covering both 23:30 and 05:00.
		assertTrue(SelectTimeDialog.inRange("22:00", "06:00", "23:30"));
		assertTrue(SelectTimeDialog.inRange("22:00", "06:00", "05:00"));
		assertFalse(SelectTimeDialog.inRange("22:00", "06:00", "12:00"));
		// The end bound is inclusive.
		assertTrue(SelectTimeDialog.inRange(new String[] { "08:00", "17:00" }, "17:00"));
		// Equal bounds give a range that excludes 08:01 rather than a full day.
		assertFalse(SelectTimeDialog.inRange("08:00", "08:00", "08:01"));
		// A malformed bound makes the check false.
		assertFalse(SelectTimeDialog.inRange("08", "17:00", "09:00"));
		Calendar lMidnight = Calendar.getInstance();
		lMidnight.set(Calendar.HOUR_OF_DAY, 0);
		lMidnight.set(Calendar.MINUTE, 0);
		lMidnight.set(Calendar.SECOND, 0);
		lMidnight.set(Calendar.MILLISECOND, 0);
		assertEquals(lMidnight.getTimeInMillis(), SelectTimeDialog.getTimeFromString("0:00", false));
		// With true, the same midnight comes back one day, 86400000 ms, later.
		assertEquals(lMidnight.getTimeInMillis() + 86400000L, SelectTimeDialog.getTimeFromString("00:00", true));
	}

	@Test
	public void showMessageIconAndCheckbox() {
		// Passing an icon shows it, and true starts the checkbox checked; a click unchecks it.
		ShowMessageDialog lDialog = show(new ShowMessageDialog(iActivity, "Hi", R.mipmap.ic_launcher_gmail_notifier, true));
		assertEquals(View.VISIBLE, lDialog.findViewById(R.id.icon).getVisibility());
		assertTrue(lDialog.isNotShowAnymoreChecked());
		lDialog.findViewById(R.id.checkbox).performClick();
		assertFalse(lDialog.isNotShowAnymoreChecked());
		ShowMessageDialog lPlain = show(new ShowMessageDialog(iActivity, "Hi"));
		// The message-only constructor hides both the icon and the checkbox.
		assertEquals(View.GONE, lPlain.findViewById(R.id.icon).getVisibility());
		assertEquals(View.GONE, lPlain.findViewById(R.id.checkbox).getVisibility());
	}

	@Test
	public void htmlViewerLoadsUri() {
		HtmlViewerDialog lDialog = show(new HtmlViewerDialog(iActivity, "file:///android_asset/licenses/licenses.html"));
		// The shadow records the last URL the WebView was asked to load.
		assertEquals("file:///android_asset/licenses/licenses.html", shadowOf((WebView) lDialog.findViewById(R.id.web_view)).getLastLoadedUrl());
	}
}
