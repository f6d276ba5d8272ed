/*
 * Hosts the settings screen: the activity installs PreferencesFragment, which wires click handlers
 * for notification access, the notification delay, licenses, the store page and the version entry.
 * The activity keeps itself in a static field so the fragment's handlers can reach it for dialogs
 * and intents. The delay is stored in milliseconds, with the sign carrying the on/off choice.
 * Repeated taps on the version entry open RegistrationDialog while no valid key is stored.
 */
package com.briravex.notificationsmanager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.briravex.dialogs.HtmlViewerDialog;
import com.briravex.dialogs.RangedIntegerSelectionDialog;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StatusBarUtilities;

public class PreferencesActivity extends AppCompatActivity {
	private static final String APP_VERSION_KEY = "app_version";
	/**
	 * Only taps 7, 14, 21 and so on open the registration dialog.
	 */
	private static final int REQUIRED_APP_VERSION_KEY_CLICKS = 7;
    private static final String AUTHORIZE_ACCESS_TO_SYSTEM_NOTIFICATIONS_KEY = "autorize_access_to_system_notifications";
	private static final int AUTH_NOTIFICATIONS_LISTENER_REQUEST_CODE = 103;
	private static final String FREE_SOFTWARE_LICENSES_KEY = "free_software_licenses";
	private static final String MORE_BY_RYO_SOFTWARE_KEY = "more_by_ryo_software";
    
    /**
     * Set in onCreate and cleared in onDestroy only by the same instance, so a newer activity
     * created before the old one is destroyed stays registered.
     */
    private static PreferencesActivity iInstance = null;
    
    private static PreferencesActivity getActivityInstance() {
    	return iInstance;
    }
    
    public static class PreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    	/**
    	 * Counts version taps for this fragment instance only, so it restarts at zero when the
    	 * fragment is recreated.
    	 */
    	private int iAppVersionKeyClicks = 0;
    	
    	private void initializePreferences() {
    		findPreference(AUTHORIZE_ACCESS_TO_SYSTEM_NOTIFICATIONS_KEY).setOnPreferenceClickListener(this);
    		// Disabled once MainService reports the permissions, so the entry can only be clicked
    		// while access is missing.
    		findPreference(AUTHORIZE_ACCESS_TO_SYSTEM_NOTIFICATIONS_KEY).setEnabled(!MainService.hasPermissions(getActivity()));
    		findPreference("delay_between_consecutive_notifications").setOnPreferenceClickListener(this);
    		findPreference(FREE_SOFTWARE_LICENSES_KEY).setOnPreferenceClickListener(this);
    		findPreference(MORE_BY_RYO_SOFTWARE_KEY).setOnPreferenceClickListener(this);
    		// Paid users see the pro label appended to the version summary.
    		if (Main.getInstance().hasPayedFor()) findPreference(APP_VERSION_KEY).setSummary(findPreference(APP_VERSION_KEY).getSummary() + " " + getString(R.string.pro));
    		findPreference(APP_VERSION_KEY).setOnPreferenceClickListener(this);
    		// Calling the change handler directly with the stored value fills in the delay summary
    		// on first display; the value has to be a Long for the cast there.
    		onPreferenceChange(findPreference("delay_between_consecutive_notifications"), ApplicationPreferences.getLong(getActivity(), "delay_between_consecutive_notifications", ApplicationPreferences.DELAY_BETWEEN_CONSECUTIVE_NOTIFICATIONS_DEFAULT));
    	}
    	
    	@Override
    	public void onCreate(Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);
			this.addPreferencesFromResource(R.xml.preferences);
			initializePreferences();
    	}
    	
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			if (preference.getKey().equals("delay_between_consecutive_notifications")) {
				// The sign of the value picks the off or on text, and the value divided by 1000
				// gives whole seconds for the format, so 5000 shows 5 with the on text.
				preference.setSummary(getString(((Long) value).longValue() < 0 ? R.string.delay_between_consecutive_notifications_off : R.string.delay_between_consecutive_notifications_on, ((Long) value).longValue() / 1000));
			}
			return true;
		}

		@Override
		public boolean onPreferenceClick(final Preference preference) {
			if (preference.getKey().equals(AUTHORIZE_ACCESS_TO_SYSTEM_NOTIFICATIONS_KEY)) {
				MainService.startAuthActivity(getActivity(), AUTH_NOTIFICATIONS_LISTENER_REQUEST_CODE);
			} else if (preference.getKey().equals("delay_between_consecutive_notifications")) {
				long value = ApplicationPreferences.getLong(getActivity(), "delay_between_consecutive_notifications", ApplicationPreferences.DELAY_BETWEEN_CONSECUTIVE_NOTIFICATIONS_DEFAULT);
				// The checkbox starts checked when the stored delay is negative, and the selector
				// starts at the absolute number of seconds, so -5000 ms opens checked at 5.
				RangedIntegerSelectionDialog dialog = new RangedIntegerSelectionDialog(getActivity(), getString(R.string.select_delay), getString(R.string.delay_between_consecutive_notifications_description), getString(R.string.dont_take_account_the_delay_between_notifications), (value < 0), true, 1, (int) Math.abs(value / 1000), 30, 1, R.string.seconds);
				dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new Dialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Seconds become milliseconds and a checked box negates them, so 5
							// with the box checked stores -5000; the summary is then refreshed
							// through onPreferenceChange.
							long value = ((RangedIntegerSelectionDialog) dialog).getProgress() * 1000L;
							if (((RangedIntegerSelectionDialog) dialog).isChecked()) value *= -1;
							ApplicationPreferences.putLong(getActivity(), "delay_between_consecutive_notifications", value);
							onPreferenceChange(preference, value);
						}
					});
				dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (Dialog.OnClickListener) null);
				dialog.show();
			} else if (preference.getKey().equals(FREE_SOFTWARE_LICENSES_KEY)) {
				// Shows the bundled licenses page from the app assets, using the activity kept in
				// iInstance.
				HtmlViewerDialog dialog = new HtmlViewerDialog(getActivityInstance(), "file:///android_asset/licenses/licenses.html");
				dialog.setTitle(R.string.free_software_licenses);
				dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), (Dialog.OnClickListener) null);
				dialog.show();
			} else if (preference.getKey().equals(MORE_BY_RYO_SOFTWARE_KEY)) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Apps"));
				// NEW_TASK opens the store page as a separate task instead of inside this one.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getActivityInstance().startActivity(intent);
			} else if (preference.getKey().equals(APP_VERSION_KEY)) {
				iAppVersionKeyClicks++;
				if ((iAppVersionKeyClicks % REQUIRED_APP_VERSION_KEY_CLICKS) == 0) {
					// Users who are already registered get no dialog, even on a seventh tap.
					if (!Main.getInstance().isRegistrationKeyValid()) {
						RegistrationDialog dialog = new RegistrationDialog(getActivity());
						dialog.setTitle(R.string.registration);
						// Saves the account and key first, because validation reads them back
						// through Main. The dialog closes only on a valid key: RegistrationDialog
						// takes over its positive button and never dismisses on its own, so an
						// invalid key keeps the dialog open for another try.
						dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new Dialog.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ApplicationPreferences.putString(getActivity(), "pro-account", ((RegistrationDialog) dialog).getAccount());
									ApplicationPreferences.putString(getActivity(), "pro-key", ((RegistrationDialog) dialog).getKey());
									if (Main.getInstance().isRegistrationKeyValid()) {
										Toast.makeText(getActivity(), R.string.registration_key_is_valid, Toast.LENGTH_LONG).show();
										// Guards against appending the pro label twice when the
										// summary already ends with it.
										if (!preference.getSummary().toString().endsWith(getString(R.string.pro))) preference.setSummary(preference.getSummary() + " " + getString(R.string.pro));
										dialog.dismiss();
									} else Toast.makeText(getActivity(), R.string.registration_key_isnt_valid, Toast.LENGTH_LONG).show();
								}
							});
						dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (Dialog.OnClickListener) null);
						dialog.show();
					}
				}
			}
			// Every branch returns false, reporting the click to the framework as not handled
			// here.
			return false;
		}
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Registered first, so the fragment's handlers can reach this activity through
    	// getActivityInstance.
    	iInstance = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences);
        // The fragment replaces android.R.id.list, so the preferences layout must contain a view
        // with that id.
        getFragmentManager().beginTransaction().replace(android.R.id.list, new PreferencesFragment()).commit();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.red));
    	LogUtilities.show(this, "Class created");
        AdsUtilities.setAdsVisibility(this, new AdLoadedListener(this));
    }
    
    @Override
    protected void onDestroy() {
    	if (iInstance == this) iInstance = null;
        super.onDestroy();
        AdsUtilities.destroyAds(this);
    	LogUtilities.show(this, "Class destroyed");
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any selected menu item closes the screen, including the up arrow enabled in onCreate.
		finish();
		return true;
	}
    
}
