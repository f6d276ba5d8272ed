/*
 * Shows the stored list of apps whose notifications are monitored. From it the user can add, edit,
 * enable, disable and swipe-remove entries, and an action-bar switch turns the background service
 * on or off. loadAppsData builds one AppData row per stored NotificationsData entry, and a row's
 * storage index is what its writes go to. Removal takes two steps: a row is first flagged removed
 * and shows an undo view, then flagged entries are deleted from storage by addMonitorizedApp,
 * removeDismissedApps or onDestroy, and the list is reloaded. Editing always goes through an
 * interstitial ad, then startEditApptPreferences, the editor activity and
 * endEditAccountPreferences in onActivityResult.
 */
package com.briravex.notificationsmanager;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.swipedismiss.SwipeDismissListViewTouchListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.briravex.dialogs.ApplicationsSelectionDialog;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PackageManagerUtilities;
import com.briravex.utilities.StatusBarUtilities;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity
						  implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, SwipeDismissListViewTouchListener.DismissCallbacks {
	/**
	 * Each of the three request codes is handled in onActivityResult; results with any other code
	 * are handed to Main.
	 */
	private static final int APPLICATION_PREFERENCES_ACTIVITY_REQUEST_CODE = 101;
	private static final int ACCOUNT_PREFERENCES_ACTIVITY_REQUEST_CODE = 102;
	private static final int AUTH_NOTIFICATIONS_LISTENER_REQUEST_CODE = 103;
	
	/**
	 * Free users may keep this many entries, counting only those not flagged removed.
	 */
	private static final int FREE_USER_MAX_NUMBER_OF_MONITORIZED_APPS = 1;
	
	private MainActivityBroadcastReceiver iReceiver;
	
	private EnhancedArrayAdapter iAdapter;
	/**
	 * Set in onDestroy so that removeDismissedApps does not reload rows into an activity that is
	 * going away.
	 */
	private boolean iDestroyed = false; 
	/**
	 * Storage index of the entry open in the editor. For a new app it equals the current stored
	 * size, one past the last entry.
	 */
	private int iEditedAppIndex;
	
	private AdLoadedListener iAdLoadedListener;
	private InterstitialAd iInterstitialAd;
	
	private void addMonitorizedApp () {
		boolean monitorize_app = true;
		// Paying users skip the limit check entirely. Others first purge the flagged entries,
		// walking from the end so a deletion never shifts an index still to be visited. Example:
		// one live entry gives a count of 1 >= 1, so the limit dialog appears. A single flagged
		// entry is deleted instead, the count is 0, and the editor opens at index 0.
		if (!Main.getInstance().hasPayedFor()) {
			boolean status_changed = false;
			int number_of_monitorized_apps = 0;
			for (int i=iAdapter.getCount()-1; i>=0; i--) {
				if (((AppData) iAdapter.getItem(i)).isRemoved()) {
					ApplicationPreferences.NotificationsData.remove(MainActivity.this, i);
					status_changed = true;
				} else {
					number_of_monitorized_apps ++;
				}
			}
			// Reloads so that adapter positions match storage indices again after the deletions.
			if (status_changed) loadAppsData();
			LogUtilities.show(this, String.format("%d monitorized apps of a maximum of %d", number_of_monitorized_apps, FREE_USER_MAX_NUMBER_OF_MONITORIZED_APPS));
			if (number_of_monitorized_apps >= FREE_USER_MAX_NUMBER_OF_MONITORIZED_APPS) {
				monitorize_app = false;
				onMaxNumberOfMonitorizedAppsReached(FREE_USER_MAX_NUMBER_OF_MONITORIZED_APPS);
			}
		}
		if (monitorize_app) {
			LogUtilities.show(this, "Starting settings activity for a new monitorized app");
			startMonitorizedAccountUpdatePreferencesActivity(ApplicationPreferences.NotificationsData.size(this));
		} else {
			LogUtilities.show(this, "Can't monitorize a new app");
		}
	}
	
	private void buyProVersion () {
		Main.getInstance().buyProVersion(this);
	}
	
	private MainActivity getActivity () { return this; }

	/**
	 * The receiver is enabled whenever checkRunnable passes. The reminders and the list load also
	 * need isRunnableChecked, and onRequestPermissionsResult can call this again later.
	 */
	private void initialize() {
		if (Main.getInstance().checkRunnable(this)) {
			iReceiver.enable();
			if (Main.getInstance().isRunnableChecked()) {
				// At most one reminder is shown, and a disabled service takes priority over
				// missing permissions.
				if (!ApplicationPreferences.getBoolean(this, "service-enabled", false)) {
					onServiceNotEnabled();
				} else if (!MainService.hasPermissions(this)) {
					onServicePermissionsNotGranted();
				}
				loadAppsData();
			}
		}
	}
	
	/**
	 * Entries for which get returns null are skipped. Each row still keeps its storage index i, so
	 * after a skip a row's position and its index differ.
	 */
	private void loadAppsData () {
		List<EnhancedListItem> data = new ArrayList<EnhancedListItem>();
		for (int i=0, count=ApplicationPreferences.NotificationsData.size(MainActivity.this); i<count; i++) {
			ContentValues values = ApplicationPreferences.NotificationsData.get(this, i);			
			if (values != null) data.add(new AppData(iAdapter, values, i));
		}
		iAdapter.reload(data);
	}
	
	private void onMaxNumberOfMonitorizedAppsReached (int maximum_number_of_monitorized_apps) {
		ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.max_number_of_monitorized_app_reached_in_the_free_version, maximum_number_of_monitorized_apps));
		dialog.setTitle(R.string.error);
		boolean can_buy_pro_version = Main.getInstance().canBuyProVersion();
		// The buy button is added only when a purchase is possible, and the negative button reads
		// cancel or accept to match.
		if (can_buy_pro_version) {
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.buy_it), new DialogInterface.OnClickListener () {
				@Override
				public void onClick(DialogInterface iDialog, int iID) {
					buyProVersion();
				}
			});
		}
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(can_buy_pro_version ? R.string.cancel_button : R.string.accept_button), (DialogInterface.OnClickListener) null);
		dialog.show();
	}
	
	private void onServiceNotEnabled () {
		ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.remember_to_activate_application_message));
		dialog.setTitle(R.string.information);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
		dialog.show();
	}

	private void onServicePermissionsNotGranted () {
		ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.remember_to_allow_permissions_message));
		dialog.setTitle(R.string.information);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.authorize_now), new DialogInterface.OnClickListener () {
			@Override
			public void onClick(DialogInterface iDialog, int iID) {
				MainService.startAuthActivity(MainActivity.this, AUTH_NOTIFICATIONS_LISTENER_REQUEST_CODE);
			}
		});
		dialog.show();
	}
	
	/**
	 * A forced_position of -1 deletes every flagged row; any other value deletes only the flagged
	 * row at that position. Pending positions above a deleted index are decremented so they still
	 * name the same rows. Example: deleting index 2 turns {2,5} into {2,4}.
	 */
	private void removeDismissedApps (int forced_position, int[] positions) {
		boolean status_changed = false;
		for (int i=iAdapter.getCount()-1; i>=0; i--) {
			if (((AppData) iAdapter.getItem(i)).isRemoved()) {
				if ((forced_position == -1) || (forced_position == i)) {
					ApplicationPreferences.NotificationsData.remove(this, i);
					if (positions != null) {
						for (int j=0; j<positions.length; j++) { if (i<positions[j]) positions[j]--; }
					}
					status_changed = true;
				}
			}
		}
		if (status_changed && !iDestroyed) loadAppsData();
	}
	
	/**
	 * The listener is attached before syncing, so the setChecked call here fires onCheckedChanged.
	 * Because the switch is not pressed, that call re-reads the stored flag and also calls
	 * MainService.setState. The XOR is true only when the switch and the stored flag disagree.
	 */
	private void setSwitchState (Switch the_switch) {
		the_switch.setOnCheckedChangeListener(this);
		boolean state = the_switch.isChecked();
		boolean service_enabled = ApplicationPreferences.getBoolean(this, "service-enabled", false);
		if (state ^ service_enabled) the_switch.setChecked(service_enabled);
	}
	
	/**
	 * The row whose menu button was tapped. onCreateContextMenu and onContextItemSelected both
	 * read it.
	 */
	private AppData iActiveAppData = null;
	
	private void showContextMenu (AppData appData, View view) {
		iActiveAppData = appData;
		// The view is registered only for this one showContextMenu call and is unregistered right
		// after.
		registerForContextMenu(view);
		view.showContextMenu();
		unregisterForContextMenu(view);
	}
	
	private void showPreferences () {
		// The preferences screen is started only from the ad's close callback.
		AdsUtilities.showInterstitialAd(this, iInterstitialAd, new AdListener () {
	        @Override            
	        public void onAdClosed() {
	    		startActivityForResult(new Intent(getBaseContext(), PreferencesActivity.class), APPLICATION_PREFERENCES_ACTIVITY_REQUEST_CODE);
	        }
	    });
		
	}
	
	/**
	 * The index is stored only when the ad closes, just before the editor starts, and kept across
	 * a recreation of this activity. onActivityResult reads it back for that same edit.
	 */
	private void startMonitorizedAccountUpdatePreferencesActivity (final int monitorized_app_index) {
		AdsUtilities.showInterstitialAd(this, iInterstitialAd, new AdListener () {
	        @Override            
	        public void onAdClosed() {
	    		iEditedAppIndex = monitorized_app_index;
	    		// The edit must be opened before the editor starts, and it is closed with the same
	    		// index in onActivityResult.
	    		ApplicationPreferences.NotificationsData.startEditApptPreferences(MainActivity.this.getBaseContext(), iEditedAppIndex);
	    		startActivityForResult(new Intent(MainActivity.this.getBaseContext(), MonitorizedApplicationPreferencesActivity.class), ACCOUNT_PREFERENCES_ACTIVITY_REQUEST_CODE);
	        }
	    });
	}
	
	private void undoRemovedAccount (int index) {
		((AppData) iAdapter.getItem(index)).setRemoved(false);
		iAdapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean canDismiss(int position) { return true; }
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		if (requestCode == ACCOUNT_PREFERENCES_ACTIVITY_REQUEST_CODE) {
			// A false result shows a toast that no app was selected and leaves the list as it was.
			// A true result reloads the list.
			if (!ApplicationPreferences.NotificationsData.endEditAccountPreferences(this, iEditedAppIndex)) {
				Toast.makeText(this, R.string.app_has_not_been_selected, Toast.LENGTH_LONG).show();
			} else {
				loadAppsData();
			}
		} else if (requestCode == AUTH_NOTIFICATIONS_LISTENER_REQUEST_CODE) {
			if (MainService.hasPermissions(this)) {
				// Only sets the stored flag when permission was granted; the service itself is not
				// started here.
				ApplicationPreferences.putBoolean(this, "service-enabled", true);
			}
		} else {
			Main.getInstance().onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public synchronized void onCheckedChanged (CompoundButton button, boolean is_checked) {
		// Without permission, turning the switch on is reverted and the permissions dialog is
		// shown, while turning it off does nothing more. With permission, a change the user did
		// not press snaps back to the stored flag, and a pressed change is stored. Both permitted
		// cases end in MainService.setState.
		if (!MainService.hasPermissions(this)) {
			if (is_checked) {
				onServicePermissionsNotGranted();
				button.setChecked(false);
			}
		} else {
			if (!button.isPressed()) {
				is_checked = ApplicationPreferences.getBoolean(this, "service-enabled", false);
				button.setChecked(is_checked);
			} else {
				ApplicationPreferences.putBoolean(this, "service-enabled", is_checked);
			}
			MainService.setState(this, is_checked);
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.add_app:
				addMonitorizedApp();
				break;
		}
	}
	
	@Override
	public boolean onContextItemSelected (MenuItem item) {
		switch (item.getItemId()) {
			case R.id.enable_or_disable:
				// Flips the row's state, persists it through setEnabled, then redraws the list.
				iActiveAppData.setEnabled(!iActiveAppData.areNotificationsEnabled());
				iAdapter.notifyDataSetChanged();
				break;
			case R.id.preferences:
				// Passes the row's adapter position, not its stored index.
				startMonitorizedAccountUpdatePreferencesActivity(iAdapter.getPosition(iActiveAppData));
				break;
			case R.id.remove:
				iActiveAppData.setRemoved(true);
				iAdapter.notifyDataSetChanged();
				break;
		}
		return true;
	}
	
	@Override
    protected void onCreate (Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.apps_list);
        // Restores the index so that a result arriving after recreation closes the right edit.
        if (icicle != null) iEditedAppIndex = icicle.getInt("edited-app-index");
        
        iAdapter = new EnhancedArrayAdapter(this);
        ((ListView) findViewById(R.id.list)).setAdapter(iAdapter);
        // The same listener also serves as the list's scroll listener, which it uses to pause
        // swipes while the list scrolls.
        SwipeDismissListViewTouchListener dismissController = new SwipeDismissListViewTouchListener(((ListView) findViewById(R.id.list)), this);
        findViewById(R.id.list).setOnTouchListener(dismissController);
        ((ListView) findViewById(R.id.list)).setOnScrollListener(dismissController.makeScrollListener());
		
		findViewById(R.id.add_app).setOnClickListener(this);
		
		iReceiver = new MainActivityBroadcastReceiver(this);
		
		StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.red));
		
		// A service that is already running forces the stored flag to true.
		if (MainService.isRunning(this)) ApplicationPreferences.putBoolean(this, "service-enabled", true);
		
		LogUtilities.show(this, "Class created");
		
		iAdLoadedListener = new AdLoadedListener(this);
		iInterstitialAd = AdsUtilities.loadInterstitialAd(this, "ca-app-pub-0000000000000000/0000000000");
	}
	
	@Override
	public void onCreateContextMenu (ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		getMenuInflater().inflate(R.menu.application_context_menu, menu);
		// The menu title offers the opposite of the row's current state.
		menu.findItem(R.id.enable_or_disable).setTitle(iActiveAppData.areNotificationsEnabled() ? R.string.disable : R.string.enable);
	}
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		getMenuInflater().inflate(R.menu.main_activity, menu);
		// The buy item is shown only to users who have not paid, and only while a purchase is
		// possible.
		menu.findItem(R.id.buy_it).setVisible(!Main.getInstance().hasPayedFor() && Main.getInstance().canBuyProVersion());
		setSwitchState((Switch) menu.findItem(R.id.switch_button).getActionView());
		return true;
	}
	
	@Override
	protected void onDestroy () {
		// Set before the purge below so that removeDismissedApps skips the reload.
		iDestroyed = true;
		Main.getInstance().canBuyProVersion();
		super.onDestroy();
		AdsUtilities.destroyAds(this);
		// Rows still flagged when the activity is destroyed are deleted for good.
		removeDismissedApps(-1, null);
		LogUtilities.show(this, "Class destroyed");
	}

	@Override
	public void onDismiss (ListView view, int[] positions) {
		boolean need_reload_view = false;
		for (int i=0; i<positions.length; i++) {
			if (((AppData) iAdapter.getItem(positions[i])).isRemoved()) {
				removeDismissedApps(positions[i], positions);
				need_reload_view = false;
			} else {
				removeDismissedApps(-1, positions);
				((AppData) iAdapter.getItem(positions[i])).setRemoved(true);
				need_reload_view = true;
			}
		}
		if (need_reload_view) iAdapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch (item.getItemId()) {
			case R.id.preferences:
				showPreferences();
				break;
			case R.id.buy_it:
				buyProVersion();
				break;
		}
	    return true;
	}
	
	@Override
	protected void onPause () {
		// The receiver listens only between onResume and onPause.
		iReceiver.disable();
		super.onPause();
	}
	
	@Override
	public void onRequestPermissionsResult (int request_code, String[] permissions, int[] grant_results) {
		// Runs initialize again only when Main reports the permission result as handled.
		if (Main.getInstance().onRequestPermissionsResult(this, request_code, permissions, grant_results)) initialize();
	}
	
	@Override
	protected void onSaveInstanceState (Bundle icicle) {
		super.onSaveInstanceState(icicle);
		icicle.putInt("edited-app-index", iEditedAppIndex);
	}
	
	@Override
	protected void onResume () {
		super.onResume();
		initialize();
	}
	
	private class AppData extends EnhancedListItem  implements View.OnClickListener {
		private final ContentValues iValues;
		private final int iIndex;
		private String iLabel = null;
		private String iDescription = null;
		private Drawable iIcon = null;
		
		/**
		 * index is the storage index that setEnabled and setRemoved write to.
		 */
		AppData (EnhancedArrayAdapter adapter, ContentValues values, int index) {
			super(adapter);
			iValues = values;
			iIndex = index;
		}
		
		/**
		 * The description is built once per row. It uses the largest unit that divides the
		 * interval exactly. Example: 7,200,000 ms is not a whole number of days but is exactly 2
		 * hours. 90,000 ms is not whole minutes, so it reads 90 seconds.
		 */
		private String getDescription () {
			if (iDescription == null) {
				long interval = iValues.getAsLong("repeats_interval") ;
				String time;
				if ((interval%(24*60*60*1000)) == 0) time = getString(R.string.days, (interval/(24*60*60*1000)));
				else if ((interval%(60*60*1000)) == 0) time = getString(R.string.hours, (interval/(60*60*1000)));
				else if ((interval%(60*1000)) == 0) time = getString(R.string.minutes, (interval/(60*1000)));
				else time = getString(R.string.seconds, (interval/1000));
				
				int count = iValues.getAsInteger("repeats_count");
				// A count of zero or less selects the until-all-dismissed wording instead of a
				// number.
				String count_text = getString(count <= 0 ? R.string.repeats_count_until_all_dismissed : R.string.repeats_count_number, count);	
				iDescription = getString(R.string.app_notifications_info, count_text, time);
			}
			return iDescription;
		}
		
		/**
		 * The icon is looked up on first display only. A reload creates new rows, so the cache
		 * does not outlive it.
		 */
		private Drawable getIcon () {
			if (iIcon == null) {
				iIcon = PackageManagerUtilities.getApplicationIcon(getBaseContext(),
								iValues.getAsString("monitorized_app"));
			}
			return iIcon;
		}
		
		/**
		 * The label is cached per row in the same way as the icon.
		 */
		private String getLabel () {
			if (iLabel == null) {
				iLabel = ApplicationsSelectionDialog.getApplicationLabel(getBaseContext(),
								iValues.getAsString("monitorized_app"));
			}
			return iLabel;
		}
		
		/**
		 * Writes the whole value set back at this row's storage index.
		 */
		private void setEnabled (boolean enabled) {
			iValues.put("enable_app_monitorization", enabled);
			ApplicationPreferences.NotificationsData.set(getBaseContext(), iValues, iIndex);
		}
		
		public boolean areNotificationsEnabled () {
			return iValues.getAsBoolean("enable_app_monitorization");
		}
		
		@Override
		public int getLayout() { return R.layout.app_item; }
		
		@Override
		public void initializeView(Context context, View view, int index) {
			// A flagged row shows only its undo layout. Otherwise the data layout is filled,
			// greyed out when monitoring is disabled.
			boolean is_removed = isRemoved();
			view.findViewById(R.id.app_not_removed_item).setVisibility(is_removed ? View.INVISIBLE : View.VISIBLE);
			view.findViewById(R.id.app_removed_item).setVisibility(is_removed ? View.VISIBLE : View.INVISIBLE);
			if (is_removed) {
				view.findViewById(R.id.undo_button_layout).setOnClickListener(this);
			} else {
				boolean enabled = areNotificationsEnabled();
				((TextView) view.findViewById(R.id.name)).setText(getLabel());
				view.findViewById(R.id.name).setEnabled(enabled);
				((TextView) view.findViewById(R.id.info)).setText(getDescription());
				view.findViewById(R.id.info).setEnabled(enabled);
				view.findViewById(R.id.data_layout).setOnClickListener(this);
				((ImageView) view.findViewById(R.id.icon)).setImageDrawable(getIcon());
				view.findViewById(R.id.icon).setEnabled(enabled);
				view.findViewById(R.id.menu).setOnClickListener(this);
			}
		}
		
		public boolean isRemoved () {
			return iValues.getAsBoolean("app_removed");
		}
		
		@Override
		public void onClick (View view) {
			switch (view.getId()) {
				case R.id.undo_button_layout:
					undoRemovedAccount(iIndex);
					break;
				case R.id.data_layout:
					startMonitorizedAccountUpdatePreferencesActivity(iAdapter.getPosition(this));
					break;
				case R.id.menu:
					showContextMenu(this, view);
					break;
			}
		}
		
		/**
		 * The flag is persisted, so a flagged row stays flagged in storage until it is purged or
		 * undone.
		 */
		public void setRemoved (boolean removed) {
			iValues.put("app_removed", removed);
			ApplicationPreferences.NotificationsData.set(getBaseContext(), iValues, iIndex);
		}
	}
	
	private class MainActivityBroadcastReceiver extends EnhancedBroadcastReceiver {
		
		public MainActivityBroadcastReceiver (Context context) { super(context); }
		
		/**
		 * Subscribes to the pro-state and billing-availability broadcasts.
		 */
		public void enable () {
			super.enable(new String[] {InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED,
						 InAppPurchaseObserver.ACTION_BILLING_AVAILABILITY_STATE_CHANGED});
		}
		
		@Override
		protected void onEnabled() {
			// Ads and the menu are refreshed on enable because either state may have changed while
			// the receiver was off.
			AdsUtilities.setAdsVisibility(getActivity(), iAdLoadedListener);
			invalidateOptionsMenu();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtilities.show(this, "Received event " + action);
			// A pro-state change updates the ads; a billing-availability change rebuilds the menu,
			// which controls the buy item.
			if (action.equals(InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED)) {
				AdsUtilities.setAdsVisibility(getActivity(), iAdLoadedListener);
			} else if (action.equals(InAppPurchaseObserver.ACTION_BILLING_AVAILABILITY_STATE_CHANGED)) {
				invalidateOptionsMenu();
			}
		}
	}
	
}
