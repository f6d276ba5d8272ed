package com.briravex.notificationsmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startsAndShowsTheStoredEntries() {
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS);
		ContentValues values = new ContentValues();
		values.put("monitorized_app", "com.example.mail");
		ApplicationPreferences.NotificationsData.add(application, values);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		TextView info = list.getChildAt(0).findViewById(R.id.info);
		assertEquals("Repeats 5 times every 5 minutes", info.getText().toString());
	}
}
