/*
 * Main screen of a driving dashboard that shows one main indicator, six configurable indicator
 * slots and a speed readout, and lets the user reset trip data, delete the log file and open other
 * screens. The options menu cycles the display mode, starts other activities and asks for
 * confirmation before zeroing stored and session distance, time and maximum speed. A long-press
 * context menu is built per view in onCreateContextMenu, which records the pressed view's id so
 * onContextItemSelected can apply the chosen entry to the right slot, to the speed units or to the
 * main indicator.
 */
package com.dornefen.indrive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.FilenameFilter;

public class MainActivity extends Activity implements View.OnClickListener, View.OnLongClickListener,
 View.OnTouchListener, SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Index of the data type shown by the main indicator; 0 and 1 have a sensor listener or
	 * broadcast receiver registered, which must be released before the type changes.
	 */
	private int mMainIndicType;
	/**
	 * Per-slot data types, each an index into the indic_data_types array chosen from the context
	 * menu and passed to setIndicatorView with that slot's three views.
	 */
	private int mFirstIndicType;
	private int mSecondIndicType;
	private int mThirdIndicType;
	private int mFourthIndicType;
	private int mFifthIndicType;
	private int mSixthIndicType;
	private TextView mFirstIndicTitle;
	private TextView mSecondIndicTitle;
	private TextView mThirdIndicTitle;
	private TextView mFourthIndicTitle;
	private TextView mFifthIndicTitle;
	private TextView mSixthIndicTitle;
	private TextView mFirstIndicValue;
	private TextView mSecondIndicValue;
	private TextView mThirdIndicValue;
	private TextView mFourthIndicValue;
	private TextView mFifthIndicValue;
	private TextView mSixthIndicValue;	
	private TextView mFirstIndicUnits;
	private TextView mSecondIndicUnits;
	private TextView mThirdIndicUnits;
	private TextView mFourthIndicUnits;
	private TextView mFifthIndicUnits;
	private TextView mSixthIndicUnits;
	/**
	 * Static, so the chosen unit is shared by every instance and readable by other classes; only
	 * values 0 to 2 change the speed label.
	 */
	public static int mDisplayUnits;	// 0=mph 1=kph 2=knots
	public static int mDisplayMode;
	private TextView mSpeedUnits;
	private AlertDialog mClearDataDialog;		

	/**
	 * Holds the result of the most recent filtered listing of the log folder; null when that
	 * listing failed.
	 */
	private String[] mLogFilesList;
	private Resources mResources;
	/**
	 * View id of the widget whose context menu was opened last, read back when an item is
	 * selected.
	 */
	private int mContextItemId;
	private int mTempScale;
	private float mStoredDistance;
	private float mStoredMaxSpeed;
	private long mStoredDrivingTime;
	private long mStoredTotalTime;
	private long mSessionDrivingTime;
	private long mSessionTotalTime;
	private long mFirstFixTime;

	private SensorManager mSensorManager;
	private Dialog mAutoInfoDialog;
	/**
	 * Flags kept in memory only, set once the auto-mode explanation has been shown or a
	 * temperature scale has been picked.
	 */
	private boolean mHasShownAutoInfo;
	private Dialog mTempScaleChooser;
	private boolean mHasChosenTempScale;
	private FilenameFilter mLogExtensionFilter;
	
	private Location mLocation;
	private String mAddressString;

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        switch (item.getItemId())
        {
        	// switch to the next display mode
			case R.id.menu_display_mode:
				// Cycles the display mode: mode 0 calls toggleNightMode, mode 1 goes to auto mode
				// and mode 2 calls toggleDayMode.
				switch(mDisplayMode)
				{
					case 0:
						toggleNightMode(false, true);
						break;
					
					case 1:
						// The first time auto mode is chosen, the explanation dialog is shown and
						// updateAutoMode gets false; every later time it gets true.
						if (!mHasShownAutoInfo)
						{
							// show a dialog explaining how auto mode works
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle(R.string.auto_display_mode).setMessage(R.string.auto_mode_info)
								.setCancelable(false)
								.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int id)
									{
										dialog.cancel();
									}
								});
							mAutoInfoDialog = builder.create();
							mAutoInfoDialog.show();
							mHasShownAutoInfo = true;
							updateAutoMode(false);
						}
						else
						{
							updateAutoMode(true);
						}
						break;
		
					case 2:
						toggleDayMode(false, true);
						break;
				}
				break;				
			
			case R.id.menu_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				break;
				
			// reset the total distance and total driving time
			case R.id.menu_reset_distance:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.reset_distance).setMessage(R.string.confirm_reset_distance)
					.setCancelable(false)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							// Clears both the stored totals and the current session's counters
							// together with the first-fix time, so that no total is rebuilt from
							// old session values; the maximum speed is kept.
							mStoredDistance = 0.0f;
							mStoredDrivingTime = 0;
							mStoredTotalTime = 0;
							mFirstFixTime = 0;
							mSessionDrivingTime = 0;
							mSessionTotalTime = 0;
							// Refreshes every indicator so the zeroed values appear at once,
							// before the toast.
							updateIndicatorViews();
							
							Toast.makeText(getApplicationContext(), R.string.distance_time_reset, Toast.LENGTH_LONG)
								.show();
						}
					}
				).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
				mClearDataDialog = builder.create();
				mClearDataDialog.show();
				break;
				
			case R.id.menu_reset_max:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.reset_max_speed).setMessage(R.string.confirm_reset_max)
					.setCancelable(false)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							// Only the maximum speed is zeroed; distance and times stay as they
							// were.
							mStoredMaxSpeed = 0.0f;
							updateIndicatorViews();
							
							Toast.makeText(getApplicationContext(), R.string.max_speed_reset, Toast.LENGTH_LONG)
								.show();
						}
					}
				).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
				mClearDataDialog = builder.create();
				mClearDataDialog.show();
				break;
				
			// delete the log file
			case R.id.clear_log_file:
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(this);	
				alert.setTitle(R.string.clear_log_file)
					.setMessage(R.string.confirm_clear_log_file)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// get the external files directory on the sdcard
							File folder = new File(Environment.getExternalStorageDirectory() + 
								"/Android/data/com.dornefen.indrive/files/");
							
							if (folder.exists())
							{
				            	// Lists only names that pass mLogExtensionFilter; File.list
				            	// returns null when the folder cannot be read, hence the null
				            	// check.
				            	mLogFilesList = folder.list(mLogExtensionFilter);
				            	if ((mLogFilesList != null) && (mLogFilesList.length > 0))
				            	{
				            		// Only the first name in the listing is deleted; the order of
				            		// File.list results is not defined.
				            		File file = new File(folder, mLogFilesList[0]);
									file.delete();
				            	}
							}

							Toast.makeText(getApplicationContext(), R.string.log_file_cleared, Toast.LENGTH_LONG)
								.show();
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// do nothing
						}
					}).show();
			}
			break;		
							
			case R.id.menu_clear_all:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.clear_data).setMessage(R.string.confirm_clear_all)
					.setCancelable(false)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							// Clears everything the two reset entries clear together, then deletes
							// the log file the same way as the clear-log entry before the views
							// are refreshed.
							mStoredDistance = 0.0f;
							mStoredDrivingTime = 0;
							mStoredTotalTime = 0;
							mFirstFixTime = 0;
							mSessionDrivingTime = 0;
							mSessionTotalTime = 0;
							mStoredMaxSpeed = 0.0f;

							// get the external files directory on the sdcard
							File folder = new File(Environment.getExternalStorageDirectory() + 
								"/Android/data/com.dornefen.indrive/files/");
							
							if (folder.exists())
							{
				            	mLogFilesList = folder.list(mLogExtensionFilter);
				            	if ((mLogFilesList != null) && (mLogFilesList.length > 0))
				            	{
				            		File file = new File(folder, mLogFilesList[0]);
									file.delete();
				            	}
							}

							updateIndicatorViews();
							
							Toast.makeText(getApplicationContext(), R.string.all_data_cleared, Toast.LENGTH_LONG)
								.show();
						}
					}
				).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
				mClearDataDialog = builder.create();
				mClearDataDialog.show();
				break;
				
			// share the current location
			case R.id.menu_share_location:
				// Hands the last known location and address text to ShareActivity as extras;
				// either may still be null if no fix or address has arrived.
				Intent i = new Intent(this, ShareActivity.class);
				i.putExtra("last_location", mLocation);
				i.putExtra("address_string", mAddressString);
				startActivity(i);
				break;

			case R.id.menu_help:
				startActivity(new Intent(this, HelpActivity.class));
				break;
	
			case R.id.menu_about:
				startActivity(new Intent(this, AboutActivity.class));
				break;
				
			case R.id.menu_changelog:
				startActivity(new Intent(this, ChangelogActivity.class));
				break;
				
			case R.id.menu_buy_full_version:
				// Opens the store page of the unlocker package in a new task and then finishes
				// this activity, so returning from the store does not resume this screen.
				Intent buyIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=com.dornefen.indrive.unlocker"));
				buyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				startActivity(buyIntent);
				finish();
				break;	            
	
		}
        
	    // Every handled item falls through to the superclass result instead of returning true.
	    return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		String[] choices;
		switch (v.getId())
		{
			// Menu item ids are the array indices 0 to n-1, so the selected id can be used
			// directly as the units or type index; for example, the third display unit gets id 2,
			// which means knots.
			case R.id.speed_layout:
				menu.setHeaderTitle(R.string.select_display_units);
				choices = mResources.getStringArray(R.array.display_units);
				for (int i=0; i<choices.length; i++)
				{
					menu.add(0, i, i, choices[i]);
				}
				break;
			case R.id.main_indic_layout:
				menu.setHeaderTitle(R.string.select_data_to_display);
				choices = mResources.getStringArray(R.array.main_indic_types);
				for (int i=0; i<choices.length; i++)
				{
					menu.add(0, i, i, choices[i]);
				}
				break;
			// Every other view registered for a context menu is taken to be one of the six
			// indicator slots and gets the common data-type list.
			default:
				menu.setHeaderTitle(R.string.select_data_to_display);
				choices = mResources.getStringArray(R.array.indic_data_types);
				for (int i=0; i<choices.length; i++)
				{
					menu.add(0, i, i, choices[i]);
				}
				break;
		}
		// Saved because onContextItemSelected receives only the MenuItem, not the view that was
		// long-pressed.
		mContextItemId = v.getId();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch(mContextItemId)
		{
			case R.id.speed_layout:
				// Stores the unit index and sets the speed label to match; updateIndicatorViews
				// then redraws the other values in the new unit.
				mDisplayUnits = item.getItemId();
				switch(mDisplayUnits)
				{
					case 0:
						mSpeedUnits.setText(R.string.mph);
						break;
						
					case 1:
						mSpeedUnits.setText(R.string.kph);
						break;
						
					case 2:
						mSpeedUnits.setText(R.string.knots);
						break;
				}
				updateIndicatorViews();
				break;
	
			case R.id.main_indic_layout:
				// The user tried to change the main indicator to temperature (type 2) - if a
				// temperature scale has already been chosen, let them change it. Otherwise
				// we need to show a dialog to pick a temperature scale first
				final int type = item.getItemId();
				// Type 2 is temperature; it needs a scale first, so the switch is delayed until
				// the non-cancelable chooser is answered.
				if ((type == 2) && !mHasChosenTempScale)
				{
					// get the selected temperature scale first
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.select_temp_scale).setCancelable(false)
						.setItems(R.array.temp_scales, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// set the temperature scale based on the user's selection
								mTempScale = which;
								mHasChosenTempScale = true;
								dialog.cancel();
	
								// stop the listener of the previous main indicator type
								int prevType = mMainIndicType;
								if (prevType == 0)
								{
									// Type 0 uses the orientation sensor listener and type 1 uses
									// the power-connection receiver; other types register nothing
									// here, so nothing is released for them.
									mSensorManager.unregisterListener(mOrientationListener);
								}
								else if (prevType == 1)
								{
									unregisterReceiver(mPowerConnReceiver);
								}
								
								handleMainIndicSelection(type);
							}	
						});
					mTempScaleChooser = builder.create();
					mTempScaleChooser.show();	
				}
				else
				{
					// stop the listener of the previous main indicator type
					int prevType = mMainIndicType;
					if (prevType == 0)
					{
						mSensorManager.unregisterListener(mOrientationListener);
					}
					else if (prevType == 1)
					{
						unregisterReceiver(mPowerConnReceiver);
					}
					
					handleMainIndicSelection(type);
				}
				break;
			
			case R.id.first_indic_layout:
				// Each slot case stores its new type and redraws only that slot's title, value and
				// units views.
				mFirstIndicType = item.getItemId();
				setIndicatorView(mFirstIndicType, mFirstIndicTitle,
						mFirstIndicValue, mFirstIndicUnits);
				break;
				
			case R.id.second_indic_layout:
				mSecondIndicType = item.getItemId();
				setIndicatorView(mSecondIndicType, mSecondIndicTitle,
						mSecondIndicValue, mSecondIndicUnits);
				break;
				
			case R.id.third_indic_layout:
				mThirdIndicType = item.getItemId();
				setIndicatorView(mThirdIndicType, mThirdIndicTitle,
						mThirdIndicValue, mThirdIndicUnits);
				break;
	
			case R.id.fourth_indic_layout:
				mFourthIndicType = item.getItemId();
				setIndicatorView(mFourthIndicType, mFourthIndicTitle,
						mFourthIndicValue, mFourthIndicUnits);
				break;
	
			case R.id.fifth_indic_layout:
				mFifthIndicType = item.getItemId();
				setIndicatorView(mFifthIndicType, mFifthIndicTitle,
						mFifthIndicValue, mFifthIndicUnits);
				break;
				
			case R.id.sixth_indic_layout:
				mSixthIndicType = item.getItemId();
				setIndicatorView(mSixthIndicType, mSixthIndicTitle,
						mSixthIndicValue, mSixthIndicUnits);
				break;
		}

		return super.onContextItemSelected(item);
	}
}
