/*
 * Shows an alert dialog whose view is a WebView, inflated from the html_viewer layout, loading the
 * given URI at construction.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.briravex.notificationsmanager.R;
import com.briravex.utilities.LogUtilities;

public class HtmlViewerDialog extends AlertDialog {
	public HtmlViewerDialog(Context context, String uri) {
		super(context);
		init(uri);
		LogUtilities.show(this, "Class created");
	}

	public void init(String uri) { 
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.html_viewer, null, false);
        WebView webview = (WebView) view.findViewById(R.id.web_view);
        // Loading begins here during construction, before the dialog is shown.
        webview.loadUrl(uri);
        setView(view);
	}
}
