/*
 * Tests the helpers of com.briravex.utilities one class at a time against Robolectric's
 * application context and shadows. The areas covered are time formatting, list operations, colour
 * arithmetic, volume and do-not-disturb mapping, adapters, media playback, shell commands and wake
 * locks. Worked numbers in the assertions pin down rounding, clamping and ordering rules.
 */
package com.briravex.utilities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.database.DataSetObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.briravex.notificationsmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
	private final Application iContext = RuntimeEnvironment.getApplication();

	@Test
	public void timeStrings() {
		// "07/03/2021" is read day first and shown in the test's default US locale as
		// month/day/year, giving "3/7/21".
		assertEquals("3/7/21", TimeUtilities.getLocaleDate(iContext, "07/03/2021"));
		// GregorianCalendar months start at 0, so month 2 is March, and the result is printed day
		// first.
		assertEquals("07/03/21 09:05:03", TimeUtilities.getTimeString(new GregorianCalendar(2021, 2, 7, 9, 5, 3).getTimeInMillis()));
		// 90061000 ms is 86400000 + 3600000 + 60000 + 1000, so one of each unit; plural words are
		// kept for 1.
		assertEquals("Every 1 days, 1 hours, 1 minutes and 1 seconds", TimeUtilities.getTimeString(iContext, R.string.repeats_interval_summary, 90061000L, 0));
		// A remainder below one second is dropped, so 999 ms gives 0 seconds.
		assertEquals("Every 0 seconds", TimeUtilities.getTimeString(iContext, R.string.repeats_interval_summary, 999L, 0));
	}

	@Test
	public void listRules() {
		// [1,1,2] and [2,1,2] count as equal: only the sizes and which values appear are compared,
		// not how often each appears.
		assertTrue(ListUtilities.equals(Arrays.asList(1, 1, 2), Arrays.asList(2, 1, 2)));
		assertFalse(ListUtilities.equals(Arrays.asList(1), Arrays.asList(1, 2)));
		List<String> lList = new ArrayList<String>(Arrays.asList("a"));
		// combine adds only values the list lacks, once each: "b" is added a single time and "a"
		// is skipped.
		ListUtilities.combine(lList, Arrays.asList("b", "a", "b"), false);
		assertEquals(Arrays.asList("a", "b"), lList);
		// Each line is trimmed, and the trailing newline adds no empty entry.
		assertEquals(Arrays.asList(1, 2), ListUtilities.getIntegers(" 1\n2\n"));
		// With false, sort returns the values in descending order.
		assertEquals(Arrays.asList(3L, 2L, 1L), ListUtilities.sort(ListUtilities.getLongs("2,3,1", ","), false));
	}

	@Test
	public void colorsClamp() {
		// Half of 0xFF is 127.5, which is stored as 0x7F; a factor of 2 clamps to white.
		assertEquals(0xFF7F7F7F, ColorUtilities.blend(0xFF000000, 0xFFFFFFFF, 0.5f));
		assertEquals(0xFFFFFFFF, ColorUtilities.blend(0xFF000000, 0xFFFFFFFF, 2f));
		// Each channel is added and clamped at 0xFF (0xF0 + 0x20 becomes 0xFF), and the first
		// colour's alpha 0x80 is kept.
		assertEquals(0x80FF2010, ColorUtilities.increase(0x80F01010, 0xFF201000));
		// Each channel is subtracted and clamped at 0 (0x10 - 0x20 becomes 0), again keeping the
		// first colour's alpha.
		assertEquals(0x80000020, ColorUtilities.decrease(0x80102030, 0xFF204010));
	}

	@Test
	public void volumeZenModesAndScaling() {
		// zen_mode 1 maps to priority, 2 to none, and 0 or any unknown value (9 here) to all.
		int[][] lModes = { { 1, NotificationManager.INTERRUPTION_FILTER_PRIORITY }, { 2, NotificationManager.INTERRUPTION_FILTER_NONE }, { 0, NotificationManager.INTERRUPTION_FILTER_ALL }, { 9, NotificationManager.INTERRUPTION_FILTER_ALL } };
		for (int[] lMode : lModes) {
			Settings.Global.putInt(iContext.getContentResolver(), "zen_mode", lMode[0]);
			assertEquals(lMode[1], VolumeUtilities.getInterruptionFilter(iContext));
		}
		AudioManager lAudio = (AudioManager) iContext.getSystemService(Context.AUDIO_SERVICE);
		lAudio.setStreamVolume(AudioManager.STREAM_RING, 7, 0);
		// Volumes scale between the shadow's stream ranges: 5 on ring gives 10 on music. -1 gives
		// 15, with the ring volume set to 7 just above.
		assertEquals(10, VolumeUtilities.toOtherStreamVolume(iContext, AudioManager.STREAM_RING, 5, AudioManager.STREAM_MUSIC));
		assertEquals(15, VolumeUtilities.toOtherStreamVolume(iContext, AudioManager.STREAM_RING, -1, AudioManager.STREAM_MUSIC));
	}

	@Test
	public void arrayAdapterViewTypes() {
		// An item's view type is the index of its layout in the array passed here. A layout
		// missing from the array (R.layout.list) gets type 0, and the type count equals the
		// array's length.
		EnhancedArrayAdapter lAdapter = new EnhancedArrayAdapter(iContext, new int[] { R.layout.app_item, R.layout.list_selection_dialog_item });
		lAdapter.addAll(Arrays.asList(new Item(lAdapter, R.layout.list_selection_dialog_item), new Item(lAdapter, R.layout.list)));
		assertEquals(2, lAdapter.getViewTypeCount());
		assertEquals(1, lAdapter.getItemViewType(0));
		assertEquals(0, lAdapter.getItemViewType(1));
		assertEquals("0", ((TextView) lAdapter.getView(0, null, null).findViewById(R.id.description)).getText().toString());
	}

	@Test
	public void spinnerAdapterOrdersByIdentifier() {
		SparseArray<String> lItems = new SparseArray<String>();
		lItems.put(5, "a very long account name that is cut");
		lItems.put(2, "b");
		// SparseArray keeps its keys in ascending order, so key 2 ("b") is index 0 and key 5 is
		// index 1.
		EnhancedSpinnerAdapter lAdapter = new EnhancedSpinnerAdapter(iContext, lItems);
		assertEquals("b", lAdapter.getItem(0));
		assertEquals(1, lAdapter.getItemIndex(5L));
		// A long name is cut and ends with a single ellipsis character.
		assertEquals("a very long account name\u2026", ((TextView) lAdapter.getView(1, null, new FrameLayout(iContext))).getText().toString());
		final int[] lChanges = { 0 };
		lAdapter.registerDataSetObserver(new DataSetObserver() { public void onChanged() { lChanges[0]++; } });
		// Key 9 sorts after keys 2 and 5, so it lands at index 2, and observers are notified once.
		assertEquals(2, lAdapter.addItem(9, "c"));
		assertEquals(1, lChanges[0]);
	}

	@Test
	public void mediaPlayerPlaysVetoesAndStops() {
		Uri lUri = Uri.parse("content://media/tone");
		// MediaInfo(5000, 0) gives a 5000 ms track that prepares with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(iContext, lUri), new ShadowMediaPlayer.MediaInfo(5000, 0));
		final boolean[] lAllow = { true }, lEnded = { false };
		EnhancedMediaPlayer lPlayer = new EnhancedMediaPlayer(iContext, new EnhancedMediaPlayer.OnMediaPlayerEvent() {
			public boolean onMediaPlaybackStarting() { return lAllow[0]; }
			public void onMediaPlaybackEnded() { lEnded[0] = true; }
		});
		assertTrue(lPlayer.play(lUri, AudioManager.STREAM_NOTIFICATION));
		// A second play while the first is still active returns false.
		assertFalse(lPlayer.play(lUri, AudioManager.STREAM_NOTIFICATION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(lPlayer.isPlaying());
		lPlayer.stop();
		assertFalse(lPlayer.isPlaying());
		assertTrue(lEnded[0]);
		lAllow[0] = false;
		lEnded[0] = false;
		// A veto from onMediaPlaybackStarting does not change play's result. Playback still ends
		// once the looper runs, and the end is reported.
		assertTrue(lPlayer.play(lUri, AudioManager.STREAM_NOTIFICATION));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(lPlayer.isPlaying());
		assertTrue(lEnded[0]);
	}

	@Test
	public void shellCommandsReturnTheirOutputWithOrWithoutANewline() {
		// The commands run through a real shell on the machine running the tests; both echo and
		// printf must give "abc", with or without the trailing newline.
		ShellProcess process = new ShellProcess(iContext, ShellProcess.RootMode.ROOT_NOT_NEEDED);
		assertTrue(process.connect());
		ShellProcess.ShellProcessExecutor executor = process.getShellProcessExecutor();
		for (String command : new String[] { "echo abc", "printf abc" }) {
			assertTrue(command, executor.execute(command));
			assertEquals(command, "abc", executor.getStandardOutput());
		}
		// A non-zero exit ("false") makes execute return false, while stderr is still captured as
		// "x".
		assertFalse(executor.execute("printf x >&2; false"));
		assertEquals("x", executor.getErrorOutput());
		process.disconnect();
	}

	@Test
	public void wakeLockAcquireAndRelease() {
		// The lock is created through the shadowed PowerManager and is already held when acquire
		// returns.
		PowerManager.WakeLock lLock = WakeLockUtilities.acquire(iContext, PowerManager.PARTIAL_WAKE_LOCK, "test");
		assertSame(ShadowPowerManager.getLatestWakeLock(), lLock);
		assertTrue(lLock.isHeld());
		WakeLockUtilities.release(lLock);
		assertFalse(lLock.isHeld());
	}

	/**
	 * A minimal list item whose layout is chosen per test; initializeView writes its position into
	 * R.id.description, so that layout must contain that id.
	 */
	private static class Item extends EnhancedListItem {
		private final int iLayout;

		Item(EnhancedArrayAdapter adapter, int layout) {
			super(adapter);
			iLayout = layout;
		}

		public int getLayout() { return iLayout; }

		public void initializeView(Context context, View view, int position) {
			((TextView) view.findViewById(R.id.description)).setText(String.valueOf(position));
		}
	}
}
