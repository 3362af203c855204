/*
 * Routes taps, long presses and finger releases on the dashboard views to their actions by view
 * id. These actions are location sharing and maps, indicator menus and resets, slider colour
 * cycling, music playback, a music selection panel, and user-assigned shortcut slots. Which branch
 * runs depends on flags and values held in fields and set elsewhere: player install, integration
 * and init flags, GPS state, car mode and the current track. onClick runs its id checks in
 * sequence rather than as one switch, so a single tap can pass through several blocks, such as the
 * overlay handling and then a playback command. Empty shortcut slots open PickerActivity for a
 * result with request code 0, and the slot's view id is kept in mShortcutPressed.
 */
package com.dornefen.indrive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;

// Main Activity
public class MainActivity extends Activity implements View.OnClickListener, View.OnLongClickListener,
														View.OnTouchListener, SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Public and static, so it is shared across instances; onClick reads it only to stop the
	 * slider colour from cycling while it is true.
	 */
	public static boolean mIsInNightMode;
	

	/**
	 * Scanned by title to see whether an exit-car-mode shortcut already exists, so the picker does
	 * not offer that entry twice.
	 */
	private List<ShortcutButton> mShortcutButtons = new ArrayList<ShortcutButton>();
	private boolean mVibrateOnPress;
	private String mAddressString;
	private RelativeLayout mOverlayBar, mSelectionScreen, mMainIndicLayout, mSpeedLayout,
							mSecondIndicLayout, mSelectionHeader, mThirdIndicLayout, mFirstIndicLayout,
							mFourthIndicLayout, mFifthIndicLayout, mSixthIndicLayout;
	private LinearLayout mScreenSlider;
	/**
	 * The first three flags must all be true before commands go to the com.maxmpz.audioplayer
	 * service. mIsShowingAlbumInfo flips on each track_info tap, and mFirstMusicSelection gates
	 * the one-time tip dialog.
	 */
	private boolean mIsPowerampInst, mIntegrateWithPamp, mIsShowingAlbumInfo, mFirstMusicSelection, 
					mHasPowerampInit;
	/**
	 * When this is null, the selection button opens the player's list screen with no data.
	 * Otherwise its "catUri" parcelable decides what the selection panel shows.
	 */
	private Bundle mCurrentTrack;
	private Dialog mMusicSelectionDialog;
	/**
	 * The indicator type values are passed to resetIndicator on long press. mSliderColor indexes
	 * SLIDER_COLORS and stays in 0..5. mShortcutPressed holds the view id of the last shortcut
	 * slot tapped or long-pressed.
	 */
	private int mFifthIndicType, mSixthIndicType, mFirstIndicType, mSecondIndicType, mThirdIndicType, 
				mFourthIndicType, mSliderColor, mShortcutPressed;
	private ImageButton mShuffleButton, mRepeatButton;
	/**
	 * Six entries, matching the wrap bound of 5 in onClick; adding a colour means changing that
	 * bound too.
	 */
	public static final int[] SLIDER_COLORS = new int[] { 0xFFFF4444, 0xFF0099CC, 0xFF669900, 0xFFCC0000,
															0xFFAA66CC, 0xFFFF8800 };
	private Location mLocation;
	/**
	 * mIsShortcutPressed becomes true only after a shortcut intent starts without throwing, and
	 * false when the exit_to_launcher tag finishes the activity.
	 */
	private boolean mIsInCarMode, mIsGPSEnabled, mHasGPSFix, mIsShortcutPressed;
	
	private Vibrator mVibrator;

	/**
	 * Pairs a shortcut button with its title and data; only the title is read in the code shown,
	 * for the exit-car-mode check.
	 */
	private class ShortcutButton {
		Button view;
		String title;
		Object data;
		
		ShortcutButton(Button bt, String str, Object data) {
			view = bt;
			title = str;
			this.data = data;
		}
	}
	
	/**
	 * Handles every tap wired to this listener. A shared pre-step shows the overlay and vibrates,
	 * then independent id checks pick the action; several of them return early only in the
	 * music-selection branch.
	 */
	public void onClick(View v) {
		final int id = v.getId();

		// Check if it's one of the buttons or surface view
		ViewGroup weir = (ViewGroup) v.getParent().getParent().getParent();
		// A tap on the music screen or its descendants, except the selection button, shows the
		// overlay if hidden. It then keeps the overlay up for 3000 ms, and only while the player
		// is ready.
		if (mIsPowerampInst && mIntegrateWithPamp && mHasPowerampInit
				&& (id == R.id.music_screen || (weir.getId() == R.id.music_screen && id != R.id.selection_button))) {
			if (mOverlayBar.getVisibility() == View.INVISIBLE)
				showOverlay();
			holdOverlay(3000);
		}

		// Gives 50 ms of feedback for every tap except the music screen and the slider, which are
		// background surfaces.
		if (mVibrateOnPress && id != R.id.music_screen && id != R.id.screen_slider)
			mVibrator.vibrate(50);

		switch (id) {
		case R.id.coords_accuracy:
			// Sharing needs a fix; without one only a toast appears. The last location and address
			// string travel as extras to ShareActivity.
			if (mHasGPSFix) {
				Intent intent1 = new Intent(this, ShareActivity.class);
				intent1.putExtra("last_location", mLocation);
				intent1.putExtra("address_string", mAddressString);
				startActivity(intent1);
			} else
				Toast.makeText(getApplicationContext(), R.string.location_is_unknown, Toast.LENGTH_LONG).show();
			break;
		case R.id.address_view:
			// With GPS off, the system location settings open instead. With GPS on but no fix, a
			// toast shows. With a fix, a geo URI opens that puts the coordinates both in the map
			// position and in the query, with a label.
			if (mIsGPSEnabled)
				if (mHasGPSFix) {
					String lat = LocationUtils.getPlainDD(mLocation.getLatitude());
					String lon = LocationUtils.getPlainDD(mLocation.getLongitude());
					String uri = "geo:" + lat + "," + lon + "?q=" + lat + "," + lon + " (" + getString(R.string.my_location) + ")";
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
					startActivity(intent);
				} else
					Toast.makeText(getApplicationContext(), R.string.location_is_unknown, Toast.LENGTH_LONG).show();
			else
				startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			break;
		// A plain tap opens the indicator's context menu; a long press on the same layout resets
		// it instead.
		case R.id.speed_layout:
			mSpeedLayout.showContextMenu();
			break;
		case R.id.main_indic_layout:
			mMainIndicLayout.showContextMenu();
			break;
		case R.id.first_indic_layout:
			mFirstIndicLayout.showContextMenu();
			break;
		case R.id.second_indic_layout:
			mSecondIndicLayout.showContextMenu();
			break;
		case R.id.third_indic_layout:
			mThirdIndicLayout.showContextMenu();
			break;
		case R.id.fourth_indic_layout:
			mFourthIndicLayout.showContextMenu();
			break;
		case R.id.fifth_indic_layout:
			mFifthIndicLayout.showContextMenu();
			break;
		case R.id.sixth_indic_layout:
			mSixthIndicLayout.showContextMenu();
			break;
		}

		// Change slider color
		if (id == R.id.screen_slider && !mIsInNightMode) {
			// Cycles through the colours: from index 5 the increment gives 6, which is over 5, so
			// the index returns to 0.
			mSliderColor++;
			if (mSliderColor > 5)
				mSliderColor = 0;
			mScreenSlider.setBackgroundColor(SLIDER_COLORS[mSliderColor]);
		}

		// Change album info states
		if (id == R.id.track_info && mIsPowerampInst && mIntegrateWithPamp && mHasPowerampInit) {
			mIsShowingAlbumInfo = !mIsShowingAlbumInfo;
			updateTrackUI();
		} else if (!mIsPowerampInst && mIntegrateWithPamp && id == R.id.track_info) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.maxmpz.audioplayer"));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		
		/*
		 * Music selection functions 
		 */
		if (id == R.id.selection_button) {

			// With no track known, the player's list screen opens at its default and the method
			// returns before any panel work.
			if (mCurrentTrack == null) {
				Intent intent = new Intent();
				intent.setClassName("com.maxmpz.audioplayer", "com.maxmpz.audioplayer.PlayListActivity");
				intent.setAction("com.maxmpz.audioplayer.ACTION_SHOW_LIST");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				return;
			}

			Uri catUri = mCurrentTrack.getParcelable("catUri");
			// Only the URI's path is reparsed, and the segment count decides the case. For a path
			// such as /a/b/folders/42/x, five segments give catName "folders" and id2 42. One or
			// two segments, or three starting with "playlists", hand the URI to the player's list
			// screen and return.
			List<String> segments = Uri.parse(catUri.getPath()).getPathSegments();
			String catName = null;
			long id2 = 0;

			switch (segments.size()) {
			case 1:
			case 2:
				Intent intent = new Intent();
				intent.setClassName("com.maxmpz.audioplayer", "com.maxmpz.audioplayer.PlayListActivity");
				intent.setAction("com.maxmpz.audioplayer.ACTION_SHOW_LIST");
				intent.setData(catUri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				return;
			case 3:
				if (segments.get(0).equals("playlists")) {
					Intent intent2 = new Intent();
					intent2.setClassName("com.maxmpz.audioplayer", "com.maxmpz.audioplayer.PlayListActivity");
					intent2.setAction("com.maxmpz.audioplayer.ACTION_SHOW_LIST");
					intent2.setData(catUri);
					intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent2);
					return;
				} else {
					catName = segments.get(0);
					id2 = Long.parseLong(segments.get(1));
				}
				break;
			case 5:
				catName = segments.get(2);
				id2 = Long.parseLong(segments.get(3));
				break;
			}

			// 0 for a folder category, 1 for anything else
			int indxOfSep = (catName.equals("folders") ? 0 : 1);

			// The id and separator index go to populateWithFiles. Only on success does the panel
			// slide up from one own-height below to its place over 500 ms, with the header shown
			// and the title set to tracks.
			if (populateWithFiles(id2, indxOfSep)) {
				TranslateAnimation slideUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
						Animation.RELATIVE_TO_SELF, 0.0f);
				slideUp.setDuration(500);

				mSelectionHeader.setVisibility(View.VISIBLE);

				mSelectionScreen.startAnimation(slideUp);
				mSelectionScreen.setVisibility(View.VISIBLE);

				setScreenTitle(getString(R.string.tracks));

				// The tag is set to 0 only on this tap path; the long-press path that opens the
				// same panel sets no tag.
				mSelectionScreen.setTag(0);

				// The tip shows once per activity instance, because the flag is cleared right
				// after. The dialog is kept in a field.
				if (mFirstMusicSelection) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.quick_tip).setMessage(R.string.selection_tip).setCancelable(false)
							.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
					mMusicSelectionDialog = builder.create();
					mMusicSelectionDialog.show();

					mFirstMusicSelection = false;
				}
			} else {
				Toast.makeText(getApplicationContext(), R.string.something_went_wrong, Toast.LENGTH_LONG).show();
			}
		}

		// The button's selected state is the only record of shuffle read here. Tapping sends the
		// opposite value (0 or 1) and flips the state, so it must match the player's state to stay
		// in step.
		if (id == R.id.shuffle_button) {
			if (mShuffleButton.isSelected()) {
				startService(new Intent("com.maxmpz.audioplayer.API_COMMAND").putExtra("cmd", 9).putExtra("shuffle", 0));
				Toast.makeText(getApplicationContext(), "Shuffle Off", 1).show();
				mShuffleButton.setSelected(false);
			} else {
				startService(new Intent("com.maxmpz.audioplayer.API_COMMAND").putExtra("cmd", 9).putExtra("shuffle", 1));
				Toast.makeText(getApplicationContext(), "Shuffle All Available Songs", 1).show();
				mShuffleButton.setSelected(true);
			}
		} else if (id == R.id.poweramp_button) {
			Intent intent = new Intent();
			intent.setClassName("com.maxmpz.audioplayer", "com.maxmpz.audioplayer.PlayerUIActivity");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else if (id == R.id.repeat_button) {
			// Works like shuffle, but switching on sends repeat value 3 and switching off sends 0.
			if (mRepeatButton.isSelected()) {
				startService(new Intent("com.maxmpz.audioplayer.API_COMMAND").putExtra("cmd", 8).putExtra("repeat", 0));
				mRepeatButton.setSelected(false);
				Toast.makeText(getApplicationContext(), "Repeat Off", 1).show();
			} else {
				startService(new Intent("com.maxmpz.audioplayer.API_COMMAND").putExtra("cmd", 8).putExtra("repeat", 3));
				Toast.makeText(getApplicationContext(), "Repeat Song", 1).show();
				mRepeatButton.setSelected(true);
			}
		}

		// Pamp command
		if (id == R.id.play_button) {
			// Without a ready player, the tap falls back to a broadcast of togglepause, next or
			// previous to the music service command action.
			if (mIsPowerampInst && mIntegrateWithPamp && mHasPowerampInit)
				startService(new Intent("com.maxmpz.audioplayer.API_COMMAND").putExtra("cmd", 1));
			else {
				Intent i = new Intent("com.android.music.musicservicecommand");
				i.putExtra("command", "togglepause");
				sendBroadcast(i);
			}
		} else if (id == R.id.next_button) {
			if (mIsPowerampInst && mIntegrateWithPamp && mHasPowerampInit) 
				startService(new Intent("com.maxmpz.audioplayer.API_COMMAND").putExtra("cmd", 4));
			else {
				Intent i = new Intent("com.android.music.musicservicecommand");
				i.putExtra("command", "next");
				sendBroadcast(i);
			}
		} else if (id == R.id.prev_button) {
			if (mIsPowerampInst && mIntegrateWithPamp && mHasPowerampInit) 
				startService(new Intent("com.maxmpz.audioplayer.API_COMMAND").putExtra("cmd", 5));
			else {
				Intent i = new Intent("com.android.music.musicservicecommand");
				i.putExtra("command", "previous");
				sendBroadcast(i);
			}
		}

		// Shortcuts
		switch (id) {
		case R.id.shortcut_button1:
		case R.id.shortcut_button2:
		case R.id.shortcut_button3:
		case R.id.shortcut_button4:
		case R.id.shortcut_button5:
		case R.id.shortcut_button6:
		case R.id.shortcut_button7:
		case R.id.shortcut_button8:
		case R.id.shortcut_button9:
		case R.id.shortcut_button10:
		case R.id.shortcut_button11:
		case R.id.shortcut_button12:
		case R.id.shortcut_button13:
		case R.id.shortcut_button14:
		case R.id.shortcut_button15:
		case R.id.shortcut_button16:
		case R.id.shortcut_button17:
		case R.id.shortcut_button18:
		case R.id.shortcut_button19:
		case R.id.shortcut_button20:
		case R.id.shortcut_button21:
		case R.id.shortcut_button22:
		case R.id.shortcut_button23:
		case R.id.shortcut_button24:
		case R.id.shortcut_button25:
		case R.id.shortcut_button26:
		case R.id.shortcut_button27:
		case R.id.shortcut_button28:
		case R.id.shortcut_button29:
		case R.id.shortcut_button30:
			// An empty slot opens the picker. Names and icons go into two parallel lists in the
			// same order, so index i of one matches index i of the other. Exit car mode comes
			// first, but only in car mode and when no existing shortcut has that title;
			// Applications is always last.
			if (v.getTag() == null) {
				Bundle bundle = new Bundle();

				ArrayList<String> shortcutNames = new ArrayList<String>();
				ArrayList<Intent.ShortcutIconResource> shortcutIcons = new ArrayList<Intent.ShortcutIconResource>();

				boolean found = false;
				for (int i = 0; i < mShortcutButtons.size(); i++) {
					final ShortcutButton button = mShortcutButtons.get(i);
					if (button.title.equals(getString(R.string.exit_car_mode))) {
						found = true;
						break;
					}
				}
				if (!found && mIsInCarMode) {
					shortcutNames.add(getString(R.string.exit_car_mode));
					shortcutIcons.add(Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_exit_car_mode));
				}

				shortcutNames.add(getString(R.string.applications));
				shortcutIcons.add(Intent.ShortcutIconResource.fromContext(this,
							android.R.drawable.sym_def_app_icon));
				
				bundle.putStringArrayList(Intent.EXTRA_SHORTCUT_NAME, shortcutNames);
				bundle.putParcelableArrayList(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIcons);
				
				Intent pickIntent = new Intent(MainActivity.this, PickerActivity.class);
				pickIntent.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
				pickIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.pick_shortcut));
				
				pickIntent.putExtras(bundle);
				
				startActivityForResult(pickIntent, 0);
			} else if (v.getTag() instanceof String) {
				final String tag = (String) v.getTag();
				if (tag.equals("exit_to_launcher")) {
					finish();
					mIsShortcutPressed = false;
				}
			} else {
				// Any tag that is neither null nor a String is cast to Intent. A privileged call
				// action is rewritten to a plain call before the launch.
				Intent intent = (Intent) v.getTag();
				if ("android.intent.action.CALL_PRIVILEGED".equals(intent.getAction()))
					intent.setAction("android.intent.action.CALL");
				
				// hack for pandora
				if (intent.getComponent() != null && intent.getComponent().getClassName().equals("com.pandora.android.Main")) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				}
				
				// If the launch fails, a toast explains why and mIsShortcutPressed keeps its
				// previous value.
				try {
					startActivity(intent);
					mIsShortcutPressed = true;
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getApplicationContext(), R.string.cannot_find_req_app, Toast.LENGTH_LONG).show();
				} catch (SecurityException e) {
					Toast.makeText(getApplicationContext(), R.string.requires_system_perms, Toast.LENGTH_LONG).show();
				}
			}
			// Recorded for every slot tap, including one that only opened the picker.
			mShortcutPressed = id;

			break;
		default:
			break;
		}

	}
	
	/**
	 * Returns true to consume the long press for handled ids, and false for others so the normal
	 * click still follows. The main indicator and speed layouts consume it with only the
	 * vibration.
	 */
	public boolean onLongClick(View v) {
		if (mVibrateOnPress)
			mVibrator.vibrate(50);
		switch (v.getId()) {
		case R.id.main_indic_layout:
			return true;
		case R.id.speed_layout:
			return true;
		case R.id.play_button:
			// Long-press player commands are sent only when the player is ready, and unlike taps
			// there is no broadcast fallback.
			if (mIsPowerampInst && mIntegrateWithPamp && mHasPowerampInit)
				startService(new Intent("com.maxmpz.audioplayer.API_COMMAND").putExtra("cmd", 14));
			return true;
		case R.id.next_button:
			if (mIsPowerampInst && mIntegrateWithPamp && mHasPowerampInit)
				startService(new Intent("com.maxmpz.audioplayer.API_COMMAND").putExtra("cmd", 10));
			return true;
		case R.id.prev_button:
			if (mIsPowerampInst && mIntegrateWithPamp && mHasPowerampInit)
				startService(new Intent("com.maxmpz.audioplayer.API_COMMAND").putExtra("cmd", 12));
			return true;
		case R.id.first_indic_layout:
			resetIndicator(mFirstIndicType);
			return true;
		case R.id.second_indic_layout:
			resetIndicator(mSecondIndicType);
			return true;
		case R.id.third_indic_layout:
			resetIndicator(mThirdIndicType);
			return true;
		case R.id.fourth_indic_layout:
			resetIndicator(mFourthIndicType);
			return true;
		case R.id.fifth_indic_layout:
			resetIndicator(mFifthIndicType);
			return true;
		case R.id.sixth_indic_layout:
			resetIndicator(mSixthIndicType);
			return true;
		case R.id.address_view:
			Intent settingsActivity = new Intent(this, SettingsActivity.class);
			startActivity(settingsActivity);
			return true;
		case R.id.selection_button:
			// Opens the same panel as a tap, but filled with folders, with the header hidden and
			// the title set to albums. On failure nothing happens and no toast shows.
			if (populateWithFolders()) {
				TranslateAnimation slideUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
						Animation.RELATIVE_TO_SELF, 0.0f);
				slideUp.setDuration(500);

				mSelectionHeader.setVisibility(View.GONE);

				mSelectionScreen.startAnimation(slideUp);
				mSelectionScreen.setVisibility(View.VISIBLE);

				setScreenTitle(getString(R.string.albums));
			}
			return true;
		case R.id.shortcut_button1:
		case R.id.shortcut_button2:
		case R.id.shortcut_button3:
		case R.id.shortcut_button4:
		case R.id.shortcut_button5:
		case R.id.shortcut_button6:
		case R.id.shortcut_button7:
		case R.id.shortcut_button8:
		case R.id.shortcut_button9:
		case R.id.shortcut_button10:
		case R.id.shortcut_button11:
		case R.id.shortcut_button12:
		case R.id.shortcut_button13:
		case R.id.shortcut_button14:
		case R.id.shortcut_button15:
		case R.id.shortcut_button16:
		case R.id.shortcut_button17:
		case R.id.shortcut_button18:
		case R.id.shortcut_button19:
		case R.id.shortcut_button20:
		case R.id.shortcut_button21:
		case R.id.shortcut_button22:
		case R.id.shortcut_button23:
		case R.id.shortcut_button24:
		case R.id.shortcut_button25:
		case R.id.shortcut_button26:
		case R.id.shortcut_button27:
		case R.id.shortcut_button28:
		case R.id.shortcut_button29:
		case R.id.shortcut_button30:
			Bundle bundle = new Bundle();

			ArrayList<String> shortcutNames = new ArrayList<String>();
			ArrayList<Intent.ShortcutIconResource> shortcutIcons = new ArrayList<Intent.ShortcutIconResource>();
			
			// The picker always opens on long press. A slot that already has a tag gets Remove
			// shortcut first, so in car mode the order is Remove, Exit car mode, Applications.
			if (v.getTag() != null) {
				shortcutNames.add("Remove shortcut");
				shortcutIcons.add(Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_remove_shortcut));
			}

			boolean found = false;
			for (int i = 0; i < mShortcutButtons.size(); i++) {
				final ShortcutButton button = mShortcutButtons.get(i);
				if (button.title.equals(getString(R.string.exit_car_mode))) {
					found = true;
					break;
				}
			}
			if (!found && mIsInCarMode) {
				shortcutNames.add(getString(R.string.exit_car_mode));
				shortcutIcons.add(Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_exit_car_mode));
			}
			
			shortcutNames.add(getString(R.string.applications));
			shortcutIcons.add(Intent.ShortcutIconResource.fromContext(this,
					android.R.drawable.sym_def_app_icon));
			
			bundle.putStringArrayList(Intent.EXTRA_SHORTCUT_NAME, shortcutNames);
			bundle.putParcelableArrayList(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIcons);
			
			Intent pickIntent = new Intent(MainActivity.this, PickerActivity.class);
			pickIntent.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
			pickIntent.putExtra(Intent.EXTRA_TITLE, R.string.pick_shortcut);
			pickIntent.putExtras(bundle);
			
			startActivityForResult(pickIntent, 0);
			
			// Set after starting the picker, so it records the long-pressed slot.
			mShortcutPressed = v.getId();
			
			return true;

		default:
			return false;
		}
	}
	
	/**
	 * Returning false lets the click and long-click listeners still receive the event. Long press
	 * on next and previous sends 10 and 12, and every release here sends 11 and 13 whatever the
	 * player flags, even after a plain tap.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				switch (v.getId()) {
				case R.id.next_button:
						startService(new Intent("com.maxmpz.audioplayer.API_COMMAND").putExtra("cmd", 11));
					break;
				case R.id.prev_button:
						startService(new Intent("com.maxmpz.audioplayer.API_COMMAND").putExtra("cmd", 13));
					break;
				}
				break;
		}
		
		return false;
	}
}
