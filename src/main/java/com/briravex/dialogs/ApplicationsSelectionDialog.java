/*
 * Shows a dialog listing installed applications that have activities, each row with icon, label
 * and package name, and lets the user pick one (radio buttons) or several (check boxes). show()
 * starts an ApplicationsLoader task that scans the package manager in the background, sorts the
 * apps by label and builds list items, checking those whose package is in the initial selection;
 * onPostExecute then hands the items to the ListViewAdapter. The scanned application list and the
 * label cache are static, so every instance shares them and reuses them until clear() is called.
 * Row and button clicks flip each item's checked flag and enable the positive button only while
 * something is checked.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.briravex.notificationsmanager.R;
import com.briravex.utilities.LogUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ApplicationsSelectionDialog extends AlertDialog {
    private ListViewAdapter iAdapter;
    private List<String> iSelection;
    private ListView iListView;
    private PackageManager iPackageManager;
    /**
     * Static: filled by the first loader that scans and reused by later dialogs, so a newly
     * installed app appears only after clear().
     */
    private static List<ApplicationInfo> iApplicationsInfo = new ArrayList<ApplicationInfo>();
    /**
     * Label cache keyed by package name and shared by all instances; a stored entry is not
     * refreshed until clear().
     */
    private static HashMap<String, String> iApplicationsLabels = new HashMap<String, String>();
    /**
     * Non-null only while a load is running; show() checks it to avoid starting a second loader.
     */
    private ApplicationsLoader iApplicationsLoader;
    /**
     * When true, this app's own package is left out of the list.
     */
    private boolean iHideYourSelf;

    /**
     * Single-select form: a non-null packageName becomes the only preselected entry, and null
     * means nothing starts checked.
     */
    public ApplicationsSelectionDialog(Context context, String packageName, boolean hideYourSelf) {
        super(context);
        List<String> selection = null;
        if (packageName != null) {
            selection = new ArrayList<String>();
            selection.add(packageName);
        }
        init(false, selection, hideYourSelf);
		LogUtilities.show(this, "Class created");
    }

    /**
     * Multi-select form; init copies the selection, so later changes to the caller's list have no
     * effect.
     */
    public ApplicationsSelectionDialog(Context context, List<String> selection, boolean hideYourSelf) {
        super(context);
        init(true, selection, hideYourSelf);
		LogUtilities.show(this, "Class created");
    }
    
    /**
     * Empties both static caches so the next loader rescans installed packages and reloads labels.
     */
    public static void clear() {
    	iApplicationsInfo.clear();
    	iApplicationsLabels.clear();
    }
    
    /**
     * Looks up the ApplicationInfo and returns its cached label; any failure, such as an unknown
     * package, is logged and the package name is returned instead.
     */
    public static String getApplicationLabel(Context context, String packageName) {
		try {
			PackageManager packageManager = context.getPackageManager();
			String label = getApplicationLabel(packageManager, packageManager.getApplicationInfo(packageName, 0));
			return (label != null ? label : packageName);
		} catch (Exception e) {
			LogUtilities.show(ApplicationsSelectionDialog.class, e);
			return packageName;
		}
    }

    /**
     * Loads the label on first request and caches it; a null label falls back to
     * applicationInfo.name, and an exception caches the package name so a failing package is not
     * tried again.
     */
    public static String getApplicationLabel(PackageManager packageManager, ApplicationInfo applicationInfo) {
    	try {
    		if (!iApplicationsLabels.containsKey(applicationInfo.packageName)) {
    			CharSequence label = applicationInfo.loadLabel(packageManager);
    			iApplicationsLabels.put(applicationInfo.packageName, (label == null?applicationInfo.name:label.toString()));
    		}
    		return iApplicationsLabels.get(applicationInfo.packageName);
    	} catch (Exception e) {
        	LogUtilities.show(ApplicationsSelectionDialog.class, e);
        	iApplicationsLabels.put(applicationInfo.packageName, applicationInfo.packageName);
    		return iApplicationsLabels.get(applicationInfo.packageName);
    	}
    }

    /**
     * Builds the list view and adapter but leaves the list empty; items arrive only when show()
     * runs the loader.
     */
    private void init(boolean multiSelect, List<String> selection, boolean hideYourSelf) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.list, null);
        iSelection = new ArrayList<String>();
        if (selection != null) for (String packageName : selection) iSelection.add(packageName);

       	iPackageManager = getContext().getPackageManager();
       	iAdapter = new ListViewAdapter(getContext(), multiSelect);
        iListView = (ListView) view.findViewById(android.R.id.list);
        iListView.setAdapter(iAdapter);

       	iHideYourSelf = hideYourSelf;
    	iApplicationsLoader = null;
        setView(view);
    }


    /**
     * Called when loading produced no items: tells the user and cancels the dialog, since there is
     * nothing to choose from.
     */
    private void onCantRetrieveInstalledApps() {
        Toast.makeText(getContext(), R.string.cant_retrieve_installed_apps_list, Toast.LENGTH_LONG).show();
        cancel();
    }
    
    /**
     * Enables the positive button only while at least one item is checked.
     */
    private void onSelectionChange() {
    	 getButton(BUTTON_POSITIVE).setEnabled(iAdapter.checkExists());
    }

    @Override
    public void dismiss() {
    	// Stops a load still in progress so its result is not applied to a dismissed dialog.
    	if (iApplicationsLoader != null) iApplicationsLoader.cancel(true);
    	super.dismiss();
    }
    
    /**
     * Returns null while the list is empty, including before loading finishes; otherwise the first
     * checked package, or the first listed package if none is checked. Example: with rows A, B, C
     * and only C checked it returns C; with none checked it returns A.
     */
    public String getSelected() {
    	if (iAdapter.isEmpty()) return null;
    	else {
    		List<String> selection = getSelection();
    		if (selection.isEmpty()) return iAdapter.getItem(0).getPackage(); else return selection.get(0);
    	}
    }
    
    public List<String> getSelection() {
    	return iAdapter.getSelection();
    }


    @Override
    public void show() {
    	// Starts a load only when none is running; each finished load clears iApplicationsLoader,
    	// so a later show() rebuilds the items from the cached application list.
    	if (iApplicationsLoader == null) {
    		iApplicationsLoader = new ApplicationsLoader();
        	iApplicationsLoader.execute();
    	}
    	super.show();
    }
    
    private class ApplicationsComparator implements Comparator<ApplicationInfo> {
		public int compare(ApplicationInfo app1, ApplicationInfo app2) {
			// Sorts case-insensitively by display label; calling getApplicationLabel here also
			// fills the label cache for every scanned app.
			return getApplicationLabel(iPackageManager, app1).compareToIgnoreCase(getApplicationLabel(iPackageManager, app2));
		}
	}

    /**
     * One row: icon and label load on first display and are then kept, and the checked flag is the
     * selection state the adapter reads.
     */
    private class ListViewItem {
        private final ApplicationInfo iApplicationInfo;
        private String iName;
        private Drawable iIcon;
        private boolean iChecked;

        ListViewItem(ApplicationInfo applicationInfo, boolean checked) {
            iApplicationInfo = applicationInfo;
            iName = null;
            iIcon = null;
            iChecked = checked;
        }

        public Drawable getIcon() {
            if (iIcon == null) iIcon = iApplicationInfo.loadIcon(iPackageManager);
            return iIcon;
        }

        public String getName() {
            if (iName == null) 
            	iName = getApplicationLabel(iPackageManager, iApplicationInfo);
            return iName;
        }

        public String getPackage() {
            return iApplicationInfo.packageName;
        }

        public boolean isChecked() {
            return iChecked;
        }

        public void swapChecked() {
        	iChecked = !iChecked;
        }
    }

    /**
     * Scans packages and builds the items off the UI thread, collecting them in its own iItems
     * list, which onPostExecute hands to the adapter.
     */
    private class ApplicationsLoader extends AsyncTask<Void, Void, Void> {
        private final List<ListViewItem> iItems; 
        
    	public ApplicationsLoader() {
    		super();
    		iItems = new ArrayList<ListViewItem>();
    	}
    	
        private void getInstalledApplications() {
    		try {
            	// GET_ACTIVITIES is requested so packageInfo.activities can be tested below;
            	// packages without activities are skipped.
            	List<PackageInfo> packages = iPackageManager.getInstalledPackages(PackageManager.GET_ACTIVITIES);
            	if (packages != null) {
	        		for (PackageInfo packageInfo : packages) {
	        			// A partial list is cleared on cancel because doInBackground scans only
	        			// when the list is empty; left partial, it would be reused as if complete.
	        			if (isCancelled()){ iApplicationsInfo.clear(); break; }
	        			if ((packageInfo.applicationInfo != null) && (packageInfo.applicationInfo.packageName != null) && (packageInfo.activities != null))
	        				iApplicationsInfo.add(packageInfo.applicationInfo);
	        		}
		    		Collections.sort(iApplicationsInfo, new ApplicationsComparator());
	    		}
    		} catch (Exception e) { LogUtilities.show(this, e); }
    	}

		@Override
		protected Void doInBackground(Void... args) {
            // Scans only when the static list is empty; otherwise it reuses the list an earlier
            // dialog built.
            if (iApplicationsInfo.isEmpty()) getInstalledApplications();
            if (isCancelled()) return null;
            
            String ownPackage = getContext().getPackageName();
            for (ApplicationInfo applicationInfo : iApplicationsInfo) {
            	if (isCancelled()) return null;
    			// Skips the own package only when hiding is requested; each item starts checked if
    			// its package is in the initial selection.
    			if (!iHideYourSelf || !ownPackage.equals(applicationInfo.packageName))
    				iItems.add(new ListViewItem(applicationInfo, iSelection.indexOf(applicationInfo.packageName) != -1));
            }
    		return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Clears the reference so a later show() can start a new load.
			iApplicationsLoader = null;
		}
		
    	@Override
		protected void onPostExecute(Void result) {
    		if (!isCancelled()) {
        		iAdapter.setItems(iItems);
	    		iApplicationsLoader = null;
	    		// An empty adapter means no apps could be listed, and that closes the dialog.
	    		if (iAdapter.isEmpty()) onCantRetrieveInstalledApps();
    		}
    	}

    	@Override
		protected void onPreExecute() {
    		// The toast appears only when a full scan is about to run, not when the cached list is
    		// reused.
    		if (iApplicationsInfo.isEmpty()) Toast.makeText(getContext(), R.string.loading_apps, Toast.LENGTH_LONG).show();
		}
    }

    private class ListViewAdapter extends ArrayAdapter<ListViewItem> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
        private final boolean iMultiSelect;

        ListViewAdapter(Context context, boolean multiSelect) {
        	super(context, 0, new ArrayList<ListViewItem>());
            iMultiSelect = multiSelect;
        }

        /**
         * Replaces every row; ArrayAdapter's clear and addAll notify the list so it redraws.
         */
        public void setItems(List<ListViewItem> items) {
        	this.clear();
        	this.addAll(items);
        }
        
        private void initializeMultiSelectView(ListViewItem item, int position, View view, ViewGroup parent) {
            View radioButton = view.findViewById(android.support.v7.appcompat.R.id.radio);
            radioButton.setVisibility(View.GONE);

            CheckBox checkBox = (CheckBox) view.findViewById(R.id.check);
            checkBox.setVisibility(View.VISIBLE);
            // The listener is removed while the state is set, so binding a recycled view to this
            // item does not fire onCheckedChanged; the tag records the row position for the
            // handlers.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(item.isChecked());
            checkBox.setOnCheckedChangeListener(this);
            checkBox.setTag(position);
        }

        private void initializeSingleSelectView(ListViewItem item, int position, View view, ViewGroup parent) {
            View checkBox = view.findViewById(R.id.check);
            checkBox.setVisibility(View.GONE);

            RadioButton radioButton = (RadioButton) view.findViewById(android.support.v7.appcompat.R.id.radio);
            radioButton.setVisibility(View.VISIBLE);
            radioButton.setOnCheckedChangeListener(null);
            radioButton.setChecked(item.isChecked());
            radioButton.setOnCheckedChangeListener(this);
            radioButton.setTag(position);
        }

        public boolean checkExists() {
        	for (int i=0; i<getCount(); i++) if (getItem(i).isChecked()) return true;
        	return false;
        }
        
        public List<String> getSelection() {
        	List<String> selection = new ArrayList<String>();
        	for (int i=0; i<getCount(); i++) {
        		ListViewItem item = getItem(i);
        		if (item.isChecked()) selection.add(item.getPackage());
        	}
        	return selection;
        }
        
        @Override
        public View getView(int position, View view, ViewGroup parent) {
        	ListViewItem item = getItem(position);
            // Inflates only when no recycled view is given; a recycled view is refilled entirely
            // below.
            if (view == null) view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.application_selection_dialog_item, null);
            
            ((TextView) view.findViewById(R.id.app_name)).setText(item.getName());
            ((TextView) view.findViewById(R.id.package_name)).setText(item.getPackage());
            ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(item.getIcon());
            view.setOnClickListener(this);
            // The row's tag holds its position so onClick can find the item.
            view.setTag(position);

            if (iMultiSelect) initializeMultiSelectView(item, position, view, parent); else initializeSingleSelectView(item, position, view,  parent);
            return view;
        }

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        	// Reacts only to presses by the user and routes them through onClick, so button and
        	// row clicks share one path.
        	if (buttonView.isPressed()) onClick(buttonView);
        }

        @Override
        public void onClick(View view) {
        	ListViewItem item = getItem((Integer) view.getTag());
            // Single-select unchecks the first checked item, then checks the clicked one. Example:
            // with A checked, clicking B leaves only B checked; clicking A while it is checked
            // unchecks and rechecks it, so the selection cannot be cleared.
            if (!iMultiSelect) {
            	for (int i=0; i<getCount(); i++) {
            		ListViewItem anotherItem = getItem(i);
            		if (anotherItem.isChecked()) {
            			anotherItem.swapChecked();
            			break;
            		}
            	}
            	if (!item.isChecked()) item.swapChecked();
            	onSelectionChange();
            	// Redraws the rows so the buttons match the new checked flags.
            	notifyDataSetChanged();
            } else {
            	item.swapChecked();
            	onSelectionChange();
            	notifyDataSetChanged();
            }
        }
    }
}
