/*
 * Robolectric tests of the dashboard's shortcut slots, driven through the Dashboard helper and the
 * real PickerActivity. Before each test, installTwoApps registers one launchable activity and one
 * shortcut-creating activity in the shadow package manager. pick plays one picker round trip: it
 * builds PickerActivity from the intent the dashboard started for a result, clicks the row with
 * the label, and delivers the result back. The tests cover filling a slot with an app or a
 * configured shortcut, a first start in car mode, emptying a slot, restoring slots after
 * recreation, and paging by swipe.
 */
package com.dornefen.indrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppsPageTest {
	private static final ComponentName MAPS = new ComponentName("com.example.maps", "com.example.maps.MapsActivity");
	private static final ComponentName DIAL = new ComponentName("com.example.dialer", "com.example.dialer.DirectDial");

	/**
	 * Makes both apps findable by the picker's queries: Maps through ACTION_MAIN with
	 * CATEGORY_LAUNCHER, Direct dial through ACTION_CREATE_SHORTCUT with CATEGORY_DEFAULT.
	 */
	@Before
	public void installTwoApps() {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ActivityInfo maps = pm.addActivityIfNotPresent(MAPS);
		// Set directly so the picker row reads exactly this label.
		maps.nonLocalizedLabel = "Maps";
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(MAPS, launcher);
		ActivityInfo dial = pm.addActivityIfNotPresent(DIAL);
		dial.nonLocalizedLabel = "Direct dial";
		IntentFilter createShortcut = new IntentFilter(Intent.ACTION_CREATE_SHORTCUT);
		createShortcut.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(DIAL, createShortcut);
	}

	/** Runs the picker that the dashboard started, taps the row with the label and hands the result back. */
	private static void pick(Dashboard d, String label) {
		// Consumes the next request the dashboard started for a result, so each pick must follow
		// the tap or earlier pick that opened it.
		ShadowActivity.IntentForResult request = shadowOf(d.activity).getNextStartedActivityForResult();
		PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, request.intent).setup().get();
		ListAdapter rows = picker.getListView().getAdapter();
		int position = -1;
		// The last matching row wins; when no row matches, position stays -1.
		for (int i = 0; i < rows.getCount(); i++) if (rows.getItem(i).toString().equals(label)) position = i;
		shadowOf(picker.getListView()).performItemClick(position);
		// Hands the picker's result code and intent back under the same request intent.
		shadowOf(d.activity).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// Runs the main-thread work the result queued before the test checks the slot.
		d.idle();
	}

	private static Button slot(Dashboard d, int id) {
		return (Button) d.activity.findViewById(id);
	}

	@Test
	public void anAppPickedForAnEmptySlotLaunchesFromIt() {
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		slot(d, R.id.shortcut_button3).performClick();
		// Picking Applications in the first picker makes the dashboard open a second picker, which
		// the next pick answers.
		pick(d, "Applications");
		pick(d, "Maps");
		assertEquals("Maps", slot(d, R.id.shortcut_button3).getText().toString());
		assertEquals(0xffeeeeee, slot(d, R.id.shortcut_button3).getCurrentTextColor());
		// Index 1 is the top compound drawable, so the app icon sits above the label.
		assertTrue(slot(d, R.id.shortcut_button3).getCompoundDrawables()[1] != null);

		slot(d, R.id.shortcut_button3).performClick();
		// Once filled, a slot's tap launches the app instead of opening the picker again.
		assertEquals(MAPS, shadowOf(d.activity).getNextStartedActivity().getComponent());

		slot(d, R.id.shortcut_button4).performClick();
		pick(d, "Direct dial");
		// Picking a shortcut-creating activity makes the dashboard start that activity for a
		// result; config is that request.
		ShadowActivity.IntentForResult config = shadowOf(d.activity).getNextStartedActivityForResult();
		assertEquals(DIAL, config.intent.getComponent());
		Intent call = new Intent(Intent.ACTION_DIAL).setData(android.net.Uri.parse("tel:5551234"));
		// Plays the configuring activity's answer: a name, the intent to launch and a bitmap icon
		// in the standard shortcut extras.
		shadowOf(d.activity).receiveResult(config.intent, Activity.RESULT_OK, new Intent()
				.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call Mum").putExtra(Intent.EXTRA_SHORTCUT_INTENT, call)
				.putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
		assertEquals("Call Mum", slot(d, R.id.shortcut_button4).getText().toString());
		slot(d, R.id.shortcut_button4).performClick();
		// The slot now starts the intent from EXTRA_SHORTCUT_INTENT, not the configuring activity.
		assertEquals("tel:5551234", shadowOf(d.activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void aFirstStartInCarModeFillsNavigationPhoneAndExitCarMode() {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// These components exist before the dashboard starts; the test then expects the Navigation
		// and Phone slots to be filled on the first start.
		pm.addActivityIfNotPresent(new ComponentName("com.google.android.apps.maps",
				"com.google.android.maps.driveabout.app.DestinationActivity"));
		pm.addActivityIfNotPresent(new ComponentName("com.android.contacts", "com.android.contacts.activities.DialtactsActivity"));
		// Car mode is switched on here, so StartupActivity enables it before it opens the
		// dashboard.
		android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("enable_car_mode", true).commit();
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		assertEquals("Navigation", slot(d, R.id.shortcut_button1).getText().toString());
		assertEquals("Phone", slot(d, R.id.shortcut_button2).getText().toString());
		assertEquals("Exit car mode", slot(d, R.id.shortcut_button6).getText().toString());

		slot(d, R.id.shortcut_button3).performClick();
		PickerActivity picker = Robolectric.buildActivity(PickerActivity.class,
				shadowOf(d.activity).getNextStartedActivityForResult().intent).setup().get();
		assertEquals("Applications", picker.getListView().getAdapter().getItem(0).toString()); // exit car mode is offered once
		slot(d, R.id.shortcut_button6).performClick();
		// Tapping Exit car mode finishes the dashboard.
		assertTrue(d.activity.isFinishing());
	}

	@Test
	public void removeShortcutEmptiesTheSlot() {
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		slot(d, R.id.shortcut_button1).performClick();
		pick(d, "Applications");
		pick(d, "Maps");
		// A long click on a filled slot opens a picker of slot actions, answered by the next pick.
		slot(d, R.id.shortcut_button1).performLongClick();
		pick(d, "Remove shortcut");
		assertEquals("Add shortcut", slot(d, R.id.shortcut_button1).getText().toString());
		// An emptied slot keeps no tag, so it has nothing left to launch.
		assertNull(slot(d, R.id.shortcut_button1).getTag());
		slot(d, R.id.shortcut_button1).performClick();
		// An empty slot's tap opens the picker again.
		assertEquals(PickerActivity.class.getName(),
				shadowOf(d.activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void shortcutsComeBackAfterTheActivityIsRecreated() {
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		slot(d, R.id.shortcut_button2).performClick();
		pick(d, "Applications");
		pick(d, "Maps");
		// The first activity is destroyed completely, so the new Dashboard must rebuild the slots
		// from what was saved.
		d.controller.pause().stop().destroy();

		Dashboard again = new Dashboard().start();
		assertEquals("Maps", slot(again, R.id.shortcut_button2).getText().toString());
		assertTrue(slot(again, R.id.shortcut_button2).getCompoundDrawables()[1] != null);
		slot(again, R.id.shortcut_button2).performClick();
		assertEquals(MAPS, shadowOf(again.activity).getNextStartedActivity().getComponent());
	}

	@Test
	public void aShortcutThatIsABareAddressStillLaunchesAfterARestart() {
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		slot(d, R.id.shortcut_button5).performClick();
		pick(d, "Direct dial");
		ShadowActivity.IntentForResult config = shadowOf(d.activity).getNextStartedActivityForResult();
		// An intent with only an action and a web address, and no component, must still be stored
		// and rebuilt so that it launches after a restart.
		Intent traffic = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://traffic.example.org/"));
		shadowOf(d.activity).receiveResult(config.intent, Activity.RESULT_OK, new Intent()
				.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Traffic news").putExtra(Intent.EXTRA_SHORTCUT_INTENT, traffic));
		d.controller.pause().stop().destroy();

		Dashboard again = new Dashboard().start();
		assertEquals("Traffic news", slot(again, R.id.shortcut_button5).getText().toString());
		slot(again, R.id.shortcut_button5).performClick();
		Intent started = shadowOf(again.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://traffic.example.org/", started.getDataString());
	}

	@Test
	public void swipesMoveBetweenShortcutPagesAndTheSliderCyclesItsColour() {
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		((android.support.v4.view.ViewPager) d.activity.findViewById(R.id.view_pager)).setCurrentItem(0, false);
		d.dismissDialogs();
		android.view.View page = d.activity.findViewById(R.id.shortcuts_screen1);
		long t = android.os.SystemClock.uptimeMillis();
		// The three events form an upward drag at the same x, from y 600 to y 100 within 100 ms.
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 600, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 350, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 100, 0));
		// The swipe shows the second shortcut page and switches the page indicator to its second
		// drawable.
		assertEquals(android.view.View.VISIBLE, d.activity.findViewById(R.id.shortcuts_screen2).getVisibility());
		assertEquals(R.drawable.pagination2, shadowOf(((android.widget.ImageView) d.activity.findViewById(R.id.current_page))
				.getDrawable()).getCreatedFromResId());

		android.view.View slider = d.activity.findViewById(R.id.screen_slider);
		// The colour is read before and after a tap; the test only requires that it changes.
		int before = ((android.graphics.drawable.ColorDrawable) slider.getBackground()).getColor();
		slider.performClick();
		assertTrue(before != ((android.graphics.drawable.ColorDrawable) slider.getBackground()).getColor());
	}
}
