/*
 * Hosts a settings screen for one notification record, which the nested fragment reads and writes
 * through ApplicationPreferences.NotificationsData with index -1. onPreferenceChange only rewrites
 * summaries and enables or disables dependent entries; initializePreferences also calls it
 * directly to show the stored values. Other entries open custom dialogs from onPreferenceClick,
 * whose accept buttons put the new value into the ContentValues record, save it with
 * NotificationsData.set and then call onPreferenceChange to refresh the summary. The activity
 * keeps itself in a static field so the static fragment can use it as a Context for ringtone
 * lookups and dialogs.
 */
package com.briravex.notificationsmanager;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.briravex.dialogs.ApplicationsSelectionDialog;
import com.briravex.dialogs.ListSelectionDialog;
import com.briravex.dialogs.MultiEditTextDialog;
import com.briravex.dialogs.RangedIntegerSelectionDialog;
import com.briravex.dialogs.SelectTimeDialog;
import com.briravex.dialogs.SetSnoozeTimeDialog;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PackageManagerUtilities;
import com.briravex.utilities.StatusBarUtilities;
import com.briravex.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class MonitorizedApplicationPreferencesActivity extends AppCompatActivity {
	/**
	 * Listens for both changes and clicks on the entries inflated from
	 * R.xml.monitorized_app_preferences and dispatches on each preference's key string.
	 */
	public static class PreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
		/**
		 * Stays false while initializePreferences replays stored values through
		 * onPreferenceChange, so the recommendation dialog in showOwnerAdsIfNeeded appears only
		 * when the user picks an app later, not each time the screen opens.
		 */
		private boolean iInitialized = false;
		
		/**
		 * Treats the two arrays as parallel lists: the loop stops at the first value equal to
		 * aValue and returns the description at the same index, or null if no value matches.
		 */
		private String getDescriptionFromValue(String[] aDescriptions, String[] aValues, String aValue) {
			String res = null;
			for (int i=0; (i<aValues.length) && (res == null); i++) {
				if (aValues[i].equals(aValue)) res = aDescriptions[i];
			}
			return res;
		}
	    
	    private String getRingtoneName (String aRingtoneUri) {
	        // Any exception, including one from a null Ringtone, is logged and turned into a null
	        // result, so the caller falls back to the default ringtone summary.
	        try { Ringtone ringtone = RingtoneManager.getRingtone(MonitorizedApplicationPreferencesActivity.getActivityInstance(), Uri.parse(aRingtoneUri)); return ringtone.getTitle(MonitorizedApplicationPreferencesActivity.getActivityInstance());
	        } catch (Exception e) { LogUtilities.show(this, e); return null; }
	    }
	    
		/**
		 * Must run after addPreferencesFromResource, since every findPreference call here expects
		 * the keys to exist in the inflated XML.
		 */
		private void initializePreferences() {
			findPreference("monitorized_app").setOnPreferenceClickListener(this);
			findPreference("notifications-type").setOnPreferenceClickListener(this);
			findPreference("text").setOnPreferenceChangeListener(this);
			findPreference("ringtone").setOnPreferenceChangeListener(this);
	        findPreference("stream").setOnPreferenceChangeListener(this);
			findPreference("vibration").setOnPreferenceChangeListener(this);
			findPreference("vibration_pattern").setOnPreferenceClickListener(this);
            findPreference("led_color").setOnPreferenceChangeListener(this);
            findPreference("led_speed").setOnPreferenceChangeListener(this);
			findPreference("repeats_interval").setOnPreferenceClickListener(this);
			findPreference("repeats_count").setOnPreferenceClickListener(this);
            findPreference("silent_hours_begin").setOnPreferenceClickListener(this);
            findPreference("silent_hours_end").setOnPreferenceClickListener(this);
            findPreference("notify-original-event").setOnPreferenceChangeListener(this);

            // Loads a fresh copy of the record and feeds each stored value to onPreferenceChange
            // so the summaries and the enabled state of dependent entries match what is saved.
            ContentValues aNotification = ApplicationPreferences.NotificationsData.get(getActivity(), -1);
			onPreferenceChange(findPreference("monitorized_app"), aNotification.getAsString("monitorized_app"));
			onPreferenceChange(findPreference("text"), aNotification.getAsString("text"));
			onPreferenceChange(findPreference("ringtone"), aNotification.getAsString("ringtone"));
            onPreferenceChange(findPreference("vibration"), aNotification.getAsString("vibration"));
			onPreferenceChange(findPreference("vibration_pattern"), aNotification.getAsString("vibration_pattern"));
            onPreferenceChange(findPreference("led_color"), aNotification.getAsString("led_color"));
			onPreferenceChange(findPreference("led_speed"), aNotification.getAsString("led_speed"));
			// These two values are passed as Long and Integer because onPreferenceChange casts
			// them to long and int.
			onPreferenceChange(findPreference("repeats_interval"), aNotification.getAsLong("repeats_interval"));
			onPreferenceChange(findPreference("repeats_count"), aNotification.getAsInteger("repeats_count"));
            onPreferenceChange(findPreference("silent_hours_begin"), aNotification.getAsString("silent_hours_begin"));
            onPreferenceChange(findPreference("silent_hours_end"), aNotification.getAsString("silent_hours_end"));
            // notifications-type is built from two boolean fields and stream has its own summary
            // helper, so neither is replayed through onPreferenceChange.
            setNotificationsTypeSummary();
            setNotificationSoundStreamSummary();
            iInitialized = true;
		}

        private void setNotificationSoundStreamSummary () {
            ContentValues aNotification = ApplicationPreferences.NotificationsData.get(getActivity(), -1);
            setNotificationSoundStreamSummary(aNotification.getAsString("stream"));
        }

		/**
		 * Any value other than ALARMS_STREAM_VALUE, including null, shows the notifications-stream
		 * text.
		 */
		private void setNotificationSoundStreamSummary (String aValue) {
		    findPreference("stream").setSummary(ApplicationPreferences.NotificationsData.ALARMS_STREAM_VALUE.equals(aValue) ? R.string.alarms_stream_extended : R.string.notifications_stream_extended);
        }

		/**
		 * Reads the clearable and ongoing flags afresh, so it must run after the record is saved.
		 * With clearable=true and ongoing=false, aResult is the clearable text and aContinue ends
		 * false, so only that text shows. With both true the summary is the "all" string, and with
		 * both false it is the "none" string.
		 */
		final void setNotificationsTypeSummary() {
            ContentValues aNotification = ApplicationPreferences.NotificationsData.get(getActivity(), -1);

            String aResult = null;
            boolean aContinue = true;
            if (aNotification.getAsBoolean("clearable")) { aResult = getString(R.string.clearable); aContinue = true; } else aContinue = false;
            if (aNotification.getAsBoolean("ongoing")) { aResult = getString(R.string.ongoing); aContinue &= true; } else aContinue = false;
            if (aResult != null) findPreference("notifications-type").setSummary(aContinue ? getString(R.string.notifications_type_all) : aResult);
            else findPreference("notifications-type").setSummary(R.string.notifications_type_none);
		}
		
		/**
		 * Does nothing during initialization or for a null package. Otherwise it offers a download
		 * dialog only when the selected package equals the one literal package name checked below.
		 */
		private void showOwnerAdsIfNeeded(String aApplication) {
			if (iInitialized && (aApplication != null)) {
				if (aApplication.equals("com.google.android.gm")) showRecommendationDialog(getString(R.string.we_recommend_to_use_gmail_notifier), R.mipmap.ic_launcher_gmail_notifier, Uri.parse(GMAIL_NOTIFIER_PLAY_STORE_APP_LINK));
			}
		}
		
		/**
		 * Uses the activity's static instance as the dialog's Context. The positive button opens
		 * aPlayStoreLink in a viewer.
		 */
		private void showRecommendationDialog(String aDescription, int aIconId, final Uri aPlayStoreLink) {
			ShowMessageDialog aDialog = new ShowMessageDialog(iInstance, aDescription, aIconId);
			aDialog.setTitle(R.string.information);
			aDialog.setButton(ShowMessageDialog.BUTTON_POSITIVE, getString(R.string.download_now),
    	        new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface aDialog, int aWhich) {
			    		Intent intent = new Intent(Intent.ACTION_VIEW, aPlayStoreLink);
			    		// FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task instead of on
			    		// top of this settings screen.
			    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    		startActivity(intent);
					}
			    });
			aDialog.show();
		}
		
		@Override public void onCreate(Bundle aSavedInstanceState) {
			super.onCreate(aSavedInstanceState);
			addPreferencesFromResource (R.xml.monitorized_app_preferences);
			initializePreferences();
		}
		
		/**
		 * Returning true lets the framework accept a change made in the UI. Returning false, as
		 * the pro-feature branch does, rejects it. Direct calls from this class ignore the result
		 * and only use the summary side effects.
		 */
		@Override public boolean onPreferenceChange(Preference aPreference, Object aNewValue) {
			LogUtilities.show(this, String.format("Preference '%s' has changed. New value is '%s'", aPreference.getKey(), aNewValue));
			if (aPreference.getKey().equals("monitorized_app")) {
                // An empty package name shows a prompt to pick an app. Any other value shows that
                // app's label and icon.
                aPreference.setSummary(aNewValue.toString().length() == 0 ? getString(R.string.click_to_select_app) : ApplicationsSelectionDialog.getApplicationLabel(getActivity(), aNewValue.toString()));
			    aPreference.setIcon(PackageManagerUtilities.getApplicationIcon(getActivity(), aNewValue.toString()));
			    showOwnerAdsIfNeeded(aNewValue.toString());
            } else if (aPreference.getKey().equals("text")) {
				aPreference.setSummary(getString(aNewValue.toString().length() == 0 ? R.string.search_for_all_notifications : R.string.search_for_notifications_containing_a_word, aNewValue.toString()));
            } else if (aPreference.getKey().equals("ringtone")) {
			    // A null value skips the lookup, and a failed lookup also yields null; both show
			    // the default ringtone summary.
			    String aRingtoneName = (aNewValue != null) ? getRingtoneName(aNewValue.toString()) : null;
			    aPreference.setSummary((aRingtoneName == null) ? getString(R.string.ringtone_summary) : aRingtoneName);
			} else if (aPreference.getKey().equals("stream")) {
                setNotificationSoundStreamSummary((String) aNewValue);
            } else if (aPreference.getKey().equals("vibration")) {
				aPreference.setSummary(getDescriptionFromValue(getResources().getStringArray(R.array.vibration_entries), getResources().getStringArray(R.array.vibration_values), aNewValue.toString()));
				// The pattern entry is greyed out whenever vibration is set to
				// VIBRATION_OFF_VALUE.
				findPreference("vibration_pattern").setEnabled(! aNewValue.equals(ApplicationPreferences.NotificationsData.VIBRATION_OFF_VALUE));
            } else if (aPreference.getKey().equals("vibration_pattern")) {
				// Stored patterns begin with a "0," delay that is not shown
				aPreference.setSummary(aNewValue.toString().substring(("0" + ApplicationPreferences.VIBRATION_PATTERN_VALUES_SEPARATOR).length()));
            } else if (aPreference.getKey().equals("led_color")) {
				aPreference.setSummary(getDescriptionFromValue(getResources().getStringArray(R.array.led_color_entries), getResources().getStringArray(R.array.led_color_values), aNewValue.toString()));
				// The LED speed entry is disabled while the colour is LED_COLOR_NO_LED_VALUE.
				findPreference("led_speed").setEnabled(! aNewValue.equals(ApplicationPreferences.NotificationsData.LED_COLOR_NO_LED_VALUE));
            } else if (aPreference.getKey().equals("led_speed")) {
				aPreference.setSummary(getDescriptionFromValue(getResources().getStringArray(R.array.led_speed_entries), getResources().getStringArray(R.array.led_speed_values), aNewValue.toString()));
            } else if (aPreference.getKey().equals("repeats_interval")) {
				// The value must be a boxed Long; callers pass getAsLong results or an autoboxed
				// long.
				long aInterval = (long) aNewValue;
	    		// Picks the largest unit that divides the milliseconds exactly. For example,
	    		// 7200000 is not a whole number of days but is 3600000 times 2, so it shows 2
	    		// hours; 90000 is not a whole number of minutes, so it shows 90 seconds.
	    		aPreference.setSummary(getString(R.string.repeats_interval_summary, ((aInterval % 86400000L) == 0) ? getString(R.string.days, (aInterval / 86400000L)) : 
	    							  ((aInterval % 3600000L) == 0) ? getString(R.string.hours, (aInterval / 3600000L)) :
	    							  ((aInterval % 60000L) == 0) ? getString(R.string.minutes, (aInterval / 60000L)) :
	    								 getString(R.string.seconds, (aInterval / 1000L))));
	    				    		
			} else if (aPreference.getKey().equals("repeats_count")) {
				// The value must be a boxed Integer, as passed by initializePreferences and the
				// repeats_count dialog.
				int aCount = (int) aNewValue;
				// A count of zero or less means repeating until all notifications are dismissed
				aPreference.setSummary(getString((aCount <= 0) ? R.string.repeats_count_until_all_dismissed : R.string.repeats_count_number, aCount));
            } else if (aPreference.getKey().equals("silent_hours_begin")) {
				aPreference.setSummary((aNewValue == null) ? getString(R.string.silent_hours_begin_summary) : aNewValue.toString());
            } else if (aPreference.getKey().equals("silent_hours_end")) {
				aPreference.setSummary((aNewValue == null) ? getString(R.string.silent_hours_end_summary) : aNewValue.toString());
			} else if (aPreference.getKey().equals("notify-original-event")) {
                // Only switching the option off is checked: a user who has not paid gets an error
                // dialog, with a buy button only when canBuyProVersion allows it.
                if (! ((Boolean) aNewValue) && (! Main.getInstance().hasPayedFor())) {
                    ShowMessageDialog aDialog = new ShowMessageDialog(getActivity(), getString(R.string.pro_feature));
                    aDialog.setTitle(R.string.error);
                    if (Main.getInstance().canBuyProVersion()) {
                        aDialog.setButton(ShowMessageDialog.BUTTON_POSITIVE, getString(R.string.buy_it),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface aDialog, int aWhich) {
                                        Main.getInstance().buyProVersion(getActivity());
                                    }
                                });
                    }
                    aDialog.show();
                    // Rejecting the change leaves the switch in its previous state.
                    return false;
                }
            }
            return true;
		}
		
		@Override public boolean onPreferenceClick(final Preference aPreference) {
			// Each branch starts from a fresh copy of the stored record. The dialog callbacks
			// change that copy and save it, so nothing is written on cancel.
			if ("monitorized_app".equals(aPreference.getKey())) {
				final ContentValues aNotification = ApplicationPreferences.NotificationsData.get(getActivity(), -1);
				final ApplicationsSelectionDialog aDialog = new ApplicationsSelectionDialog(getActivity(), aNotification.getAsString("monitorized_app"), true);
				aDialog.setTitle(R.string.select_application_title);
				aDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button),
	    			new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface aDialogInterface, int aWhich) {
							// A null selection leaves both the record and the summary unchanged.
							String aValue = aDialog.getSelected();
							if (aValue != null) {
								aNotification.put(aPreference.getKey(), aValue);
								ApplicationPreferences.NotificationsData.set(getActivity(), aNotification, -1);
								onPreferenceChange(aPreference, aValue);
							}
						}
	    		});
				aDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				aDialog.show();
            } else if ("notifications-type".equals(aPreference.getKey())) {
                List<String> aList = new ArrayList<String>();
				final ContentValues aNotification = ApplicationPreferences.NotificationsData.get(getActivity(), -1);
                // Preselects the flags that are currently set in the stored record.
                if (aNotification.getAsBoolean("clearable")) aList.add("clearable");
                if (aNotification.getAsBoolean("ongoing")) aList.add("ongoing");
                ListSelectionDialog aDialog = new ListSelectionDialog(getActivity(), aPreference.getTitle().toString(),
                        new String[]{getString(R.string.clearable), getString(R.string.ongoing)},
                        new String[]{"clearable", "ongoing"}, aList.toArray(new String[aNotification.size()]));
                aDialog.setButton(ListSelectionDialog.BUTTON_POSITIVE, getString(R.string.accept_button),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface aDialogInterface, int aWhich) {
                                // Both flags are rewritten from the selection, so a value left
                                // unticked becomes false.
                                List<String> aSelection = ((ListSelectionDialog) aDialogInterface).getSelection();
                                aNotification.put("clearable", aSelection.contains("clearable"));
                                aNotification.put("ongoing", aSelection.contains("ongoing"));
                                ApplicationPreferences.NotificationsData.set(getActivity(), aNotification, -1);
                                setNotificationsTypeSummary();
                            }
                        }
                );
                aDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
                aDialog.show();
			} else if ("vibration_pattern".equals(aPreference.getKey())) {
				final ContentValues aNotification = ApplicationPreferences.NotificationsData.get(getActivity(), -1);
				// The stored pattern starts with a delay element that is not edited. For
				// "0,200,100" the parts are 0, 200 and 100, and the dialog is given "200,100".
				String[] aParts = aNotification.getAsString("vibration_pattern").split(",");
				final MultiEditTextDialog aDialog = new MultiEditTextDialog(getActivity(), StringUtilities.join(aParts, ",", 1, aParts.length-1),
						false, getString(R.string.vibration_pattern_description));
				aDialog.setTitle(aPreference.getTitle());
	            // The Try button's View listener is replaced once the dialog is shown, so pressing
	            // it plays the pattern typed so far instead of running the button's default dialog
	            // handling.
	            aDialog.setOnShowListener(new DialogInterface.OnShowListener() {
	                @Override public void onShow(DialogInterface aDialogInterface) {
	                    Button aButton = aDialog.getButton(MultiEditTextDialog.BUTTON_NEUTRAL);
	                    aButton.setOnClickListener(new View.OnClickListener() {
	                        @Override public void onClick(View aView) {
	    	                	// Adds the leading zero delay back before vibrating, the same way
	    	                	// the accept button builds the stored value.
	    	                	try { ApplicationPreferences.Vibrator.vibrate(getActivity(), "0" + ApplicationPreferences.VIBRATION_PATTERN_VALUES_SEPARATOR + aDialog.getText()); }
	    	                	catch (Exception aException) { LogUtilities.show(this, aException); }
	                        }
	                    });
	                }
	            });
	    		aDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button),
		    		new DialogInterface.OnClickListener() {
	    				@Override public void onClick(DialogInterface aDialogInterface, int aWhich) {
	    					// Saves the typed durations behind a "0" plus separator prefix, which
	    					// the vibration_pattern summary later strips off.
	    					aNotification.put("vibration_pattern", "0" + ApplicationPreferences.VIBRATION_PATTERN_VALUES_SEPARATOR + aDialog.getText());
        					ApplicationPreferences.NotificationsData.set(getActivity(), aNotification, -1);
        					onPreferenceChange(PreferencesFragment.this.findPreference("vibration_pattern"), aNotification.getAsString("vibration_pattern"));
	    				}
	    		});
				aDialog.setButton(Dialog.BUTTON_NEUTRAL, getString(R.string.try_button), (DialogInterface.OnClickListener) null);
	    		aDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
	    		// When the dialog wants to enable its buttons, this first checks that every
	    		// comma-separated piece parses as a long. The Try button follows the result, and
	    		// the result is handed back to the dialog.
	    		aDialog.setOnButtonStateChanged(new MultiEditTextDialog.OnButtonStateChanged() {
	        		@Override public boolean onButtonStateChanged(MultiEditTextDialog aDialogInterface, boolean aEnabled) {
	        			if (aEnabled) {
	        				boolean aIsCorrect = true;
	        				String[] aDurations = aDialogInterface.getText().split(",");
	        				for (int i=0; (i<aDurations.length) && aIsCorrect; i++) aIsCorrect = StringUtilities.isLong(aDurations[i]);
	        				aEnabled = aIsCorrect;
	        			}
	        			aDialogInterface.getButton(MultiEditTextDialog.BUTTON_NEUTRAL).setEnabled(aEnabled);
	        			return aEnabled;
	        		}
		    	});
	    		aDialog.show();
			} else if ("repeats_interval".equals(aPreference.getKey())) {
				final ContentValues aNotification = ApplicationPreferences.NotificationsData.get(getActivity(), -1);
				long aRepeatsInterval = aNotification.getAsLong("repeats_interval");
		    	int aFormatIndex;
		    	long aNumber;
		    	// Whole minutes open the dialog in minutes, otherwise in seconds. For example,
		    	// 300000 becomes 5 in format 0 and 45000 becomes 45 in format 1.
		    	if ((aRepeatsInterval % 60000L) == 0) {
		    		aFormatIndex = 0;
		    		aNumber = aRepeatsInterval / 60000L;
				} else
					{ aFormatIndex = 1;
		    		  aNumber = aRepeatsInterval / 1000L;
		    	}
	    		// The format labels and the multiplier array share indexes, so index 0 means
	    		// minutes (60000 ms) and index 1 means seconds (1000 ms).
	    		SetSnoozeTimeDialog aDialog = new SetSnoozeTimeDialog(getActivity(), aPreference.getTitle().toString(), getString(R.string.repeats_interval_description),
		    			new String[] { getString(R.string.minutes_title), getString(R.string.seconds_title) }, aFormatIndex,
		    			new long[] { 60000L, 1000L },
		    			new int[] { 1, 10 }, (int) aNumber, new int[] { 59, 59 });
	    		aDialog.setButton(SetSnoozeTimeDialog.BUTTON_POSITIVE, getString(R.string.accept_button),
		    		new DialogInterface.OnClickListener() {
	    				@Override public void onClick(DialogInterface aDialogInterface, int aWhich) {
	    					// Converts back to milliseconds: 5 in minutes gives 60000 × 5 =
	    					// 300000.
	    					long aValue = ((SetSnoozeTimeDialog) aDialogInterface).getFormatMultiplier()*((SetSnoozeTimeDialog) aDialogInterface).getNumber();
	    					aNotification.put("repeats_interval", aValue);
	    					ApplicationPreferences.NotificationsData.set(getActivity(), aNotification, -1);
	    					onPreferenceChange(aPreference, aValue);
	    				}
	    		});
	    		aDialog.setButton(SetSnoozeTimeDialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
	    		aDialog.show();
			} else if ("repeats_count".equals(aPreference.getKey())) {
				final ContentValues aNotification = ApplicationPreferences.NotificationsData.get(getActivity(), -1);
				int aRepeatsCount = aNotification.getAsInteger("repeats_count");
	    		// A stored count of zero or less opens with the "until all dismissed" box ticked,
	    		// and Math.abs shows the count's size.
	    		RangedIntegerSelectionDialog aDialog = new RangedIntegerSelectionDialog(getActivity(), aPreference.getTitle().toString(),
	    				getString(R.string.repeats_count_description), getString(R.string.repeats_count_until_all_dismissed), aRepeatsCount <= 0, true, 1, Math.abs(aRepeatsCount), 30, 1); 
	    		aDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button),
		    		new DialogInterface.OnClickListener() {
	    				@Override public void onClick(DialogInterface aDialogInterface, int aWhich) {
	    					int aValue = ((RangedIntegerSelectionDialog) aDialogInterface).getProgress();
	    					// A ticked box is stored as a negative count. For example, 5 with the
	    					// box ticked is saved as -5, which the summary shows as repeating
	    					// until all notifications are dismissed.
	    					if (((RangedIntegerSelectionDialog) aDialogInterface).isChecked()) aValue = -aValue;
        					aNotification.put("repeats_count", aValue);
        					ApplicationPreferences.NotificationsData.set(getActivity(), aNotification, -1);
        					onPreferenceChange(aPreference, aValue);
	    				}
	    		});
	    		aDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
	    		aDialog.show();
            } else if ("silent_hours_begin".equals(aPreference.getKey()) || "silent_hours_end".equals(aPreference.getKey())) {
                final ContentValues aNotification = ApplicationPreferences.NotificationsData.get(getActivity(), -1);
                // Opens the time picker on whichever of the two stored times matches the clicked
                // key. The accept button writes back under the same key.
                SelectTimeDialog aDialog = new SelectTimeDialog(getActivityInstance(),
                        aNotification.getAsString(aPreference.getKey().equals("silent_hours_begin") ? "silent_hours_begin" : "silent_hours_end"));
                aDialog.setButton(SelectTimeDialog.BUTTON_POSITIVE, getString(R.string.accept_button),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface aDialog, int aWhich) {
                                String aTime = ((SelectTimeDialog) aDialog).getTime();
                                aNotification.put(aPreference.getKey(), aTime);
                                ApplicationPreferences.NotificationsData.set(getActivity(), aNotification, -1);
                                onPreferenceChange(aPreference, aTime);
                            }
                        }
                );
                aDialog.setButton(SelectTimeDialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
                aDialog.show();
                return true;
            }
			return false;
		}
	}
	
	private static final String NOTIFICATIONS_TYPE_KEY = "notifications-type";
	private static final String GMAIL_NOTIFIER_PLAY_STORE_APP_LINK = "https://play.google.com/store/apps/details?id=com.briravex.gmailnotifier";
	/**
	 * Shared with the static fragment, which has no direct reference to its host.
	 */
	private static MonitorizedApplicationPreferencesActivity iInstance = null;
	private static MonitorizedApplicationPreferencesActivity getActivityInstance() { return iInstance; }
	
	@Override protected void onCreate(Bundle aSavedInstanceState) {
		// Set before super.onCreate so that a fragment the framework restores during that call can
		// already reach the instance.
		iInstance = this;
		super.onCreate(aSavedInstanceState);
		setContentView (R.layout.preferences);
		
		// Places the preference fragment in the android.R.id.list container of the preferences
		// layout.
		getFragmentManager().beginTransaction().replace(android.R.id.list, new PreferencesFragment()).commit();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.red));
		LogUtilities.show(this, "Class created");
        AdsUtilities.setAdsVisibility(this, new AdLoadedListener(this));
    }
	
	@Override protected void onDestroy() {
		// Clears the field only if it still points to this activity, so a newer instance that has
		// already set itself is kept.
		if (iInstance == this) iInstance = null;
		super.onDestroy();
		LogUtilities.show(this, "Class destroyed");
		AdsUtilities.destroyAds(this);
	}
	
	/**
	 * Every menu item, including the Up arrow, closes the screen.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem aMenuItem) {
    	finish();
    	return true;
	}
}
