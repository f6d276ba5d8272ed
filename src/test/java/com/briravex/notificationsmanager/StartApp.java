/*
 * Builds MainActivity through setup() and grants any permission request it made. It then prints
 * the list rows, the visible menu titles and the text of any dialog still open. Finally it draws
 * the decor view into an ARGB bitmap and writes it out as a PNG.
 */
package com.briravex.notificationsmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * Starts the app on its host as Android does (Main from the manifest, then the launcher activity),
 * answers the permission request as a user who allows it, prints what the main screen shows and
 * saves it as target/main-screen.png. Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request != null) {
			System.out.println("Permissions asked: " + String.join(", ", request.requestedPermissions));
			// Grant results follow the order of requestedPermissions; two GRANTED values are
			// passed.
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		}
		ListView list = activity.findViewById(R.id.list);
		System.out.println("Rows: " + list.getAdapter().getCount());
		// The row count comes from the adapter, but only the children laid out in the list are
		// printed, so rows off screen are counted and not printed.
		for (int i = 0; i < list.getChildCount(); i++) System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.name)).getText() + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.info)).getText());
		// A fresh MenuBuilder receives whatever onCreateOptionsMenu adds; items the activity hides
		// are skipped.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) System.out.println("Menu item: " + menu.getItem(i).getTitle());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog that was dismissed is skipped; the printed text comes from its R.id.description
		// view.
		if ((dialog != null) && dialog.isShowing()) System.out.println("Dialog: " + ((TextView) dialog.findViewById(R.id.description)).getText());
		View root = activity.getWindow().getDecorView().getRootView();
		// The bitmap takes the decor view's laid-out size; Bitmap.createBitmap throws if either
		// size is zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// PNG is lossless, so the quality value 100 has no effect. The path is relative to the
		// working directory.
		try (FileOutputStream output = new FileOutputStream("target/main-screen.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); }
		System.out.println("Screenshot: target/main-screen.png");
	}
}
