/*
 * Runs a car-mode dashboard screen with a switchable main indicator (orientation, battery or
 * weather), a row of user-assigned shortcut buttons and day or night window brightness. A shortcut
 * is assigned through chained activity results: request 0 returns a chosen action name, which may
 * open the app picker (request 1) or a shortcut configuration activity (request 2). Each path ends
 * in setShortcutButton with -1, which finds the button whose view id equals mShortcutPressed, so
 * that field must be set before the results arrive. The chosen icon is saved as "<index>.png" in
 * private storage, and the title and data go into default SharedPreferences under
 * "shortcutTitle<index>" and "shortcutData<index>".
 */
package com.dornefen.indrive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener, View.OnLongClickListener,
		View.OnTouchListener, SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Off-white used for the text of active shortcuts and indicator units; inactive shortcuts use
	 * light grey instead.
	 */
	public static final int WHITE = Color.rgb(0xee, 0xee, 0xee);
	/**
	 * Static, so every instance of this activity shares it; setScreenBrightness reads it to choose
	 * between the night and day levels.
	 */
	public static boolean mIsInNightMode = false;
	/**
	 * Scale factor from dp to pixels; margins below are written as dp times this value, so 4 dp on
	 * a 2.0 density screen gives an 8 pixel margin.
	 */
	public static float mDisplayDensity;
	private ImageView mMainIndicIcon;
	private ImageView mMainIndicLoader;
	private PackageManager mPackageManager;
	private Resources mResources;
	private TextView mMainIndicValue;
	private TextView mMainIndicUnits;
	/**
	 * List order is the shortcut index i, which also forms the preference keys and icon file
	 * names, so entries must stay in a stable order.
	 */
	private List<ShortcutButton> mShortcutButtons = new ArrayList<ShortcutButton>();
	private AlertDialog mClearDataDialog;
	private String mStoredTempF;
	private String mStoredTempC;
	private Drawable mStoredWeatherIcon;
	private boolean mHasGPSFix;
	private boolean mHasNetworkAccess;
	private boolean mHasShownWeather;
	private float mStoredDistance;
	private float mStoredMaxSpeed;
	private long mStoredDrivingTime;
	private long mStoredTotalTime;
	private long mSessionDrivingTime;
	private long mSessionTotalTime;
	/**
	 * Holds a view id, not a list index; it is matched against each button's getId() to find the
	 * button being edited.
	 */
	private int mShortcutPressed;
	/**
	 * Brightness levels on a 0 to 255 scale; setScreenBrightness divides them by 255 to get the
	 * window's 0.0 to 1.0 fraction.
	 */
	private int mNightBrightness;
	private int mDayBrightness;
	private long mFirstFixTime;
	/**
	 * Last indicator type passed to handleMainIndicSelection, recorded even for types that fall
	 * through to default.
	 */
	private int mMainIndicType;
	/**
	 * 0 selects Fahrenheit, any other value Celsius.
	 */
	private int mTempScale;
	private SensorManager mSensorManager;

	/**
	 * Pairs a button with its title and its action, where data is either the String marker
	 * "exit_to_launcher" or an Intent; setShortcutButton relies on those two types when it
	 * persists data.
	 */
	private class ShortcutButton {
		Button view;
		String title;
		Object data;

		ShortcutButton(Button v, String t, Object d) {
			view = v;
			title = t;
			data = d;
		}
	}

	/**
	 * Forces the system brightness mode to manual so the window level takes effect, then sets the
	 * window level, for example a day level of 128 gives 128 / 255 ≈ 0.50. If the mode setting
	 * cannot be read, the exception is logged and the window brightness is left unchanged, because
	 * both steps share one try block.
	 */
	private void setScreenBrightness() {
		try {
			if (Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
				// set screen brightness mode manual
				Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
						Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

			WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
			if (!mIsInNightMode)
				localLayoutParams.screenBrightness = (float) mDayBrightness / 255;
			else
				localLayoutParams.screenBrightness = (float) mNightBrightness / 255;
			getWindow().setAttributes(localLayoutParams);

		} catch (Settings.SettingNotFoundException e) {
			Log.e("InDrive", "", e);
		}
	}

	/**
	 * Asks to reset the stored values shown by the given indicator.
	 *
	 * @param n
	 *            - index of the indicator type
	 */
	private void resetIndicator(int n) {
		// Types 0 to 5 all show values derived from the stored distance and times, so they share a
		// single reset; 6 is max speed, and 7 and 8 have nothing stored to reset.
		switch (n) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			// Only the three stored totals are checked; session times and the first fix time alone
			// do not make the dialog appear.
			if (mStoredDistance == 0 && mStoredDrivingTime == 0 && mStoredTotalTime == 0) {
				Toast.makeText(getApplicationContext(), R.string.no_data_to_clear, Toast.LENGTH_LONG).show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.reset_distance).setMessage(R.string.confirm_reset_distance)
						.setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Session times and the first fix time are cleared along with the
								// totals, so derived values restart together from zero.
								mStoredDistance = 0;
								mStoredDrivingTime = 0;
								mStoredTotalTime = 0;
								mFirstFixTime = 0;
								mSessionDrivingTime = 0;
								mSessionTotalTime = 0;
								updateIndicatorViews();
								Toast.makeText(getApplicationContext(), R.string.distance_time_reset,
										Toast.LENGTH_LONG).show();
							}
						}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				// The dialog is kept in a field, so the most recent reset dialog stays reachable
				// after show().
				mClearDataDialog = builder.create();
				mClearDataDialog.show();
			}
			break;
		case 6:// max speed
			if (mStoredMaxSpeed == 0) {
				Toast.makeText(getApplicationContext(), R.string.no_data_to_clear, Toast.LENGTH_LONG).show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.reset_max_speed).setMessage(R.string.confirm_reset_max)
						.setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								mStoredMaxSpeed = 0;
								updateIndicatorViews();
								Toast.makeText(getApplicationContext(), R.string.max_speed_reset, Toast.LENGTH_LONG)
										.show();
							}
						}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				mClearDataDialog = builder.create();
				mClearDataDialog.show();
			}
			break;
		case 7:
		case 8:
			Toast.makeText(getApplicationContext(), R.string.indic_cannot_be_reset, Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
	}

	/**
	 * Sets up the main indicator views for the given indicator type.
	 * 
	 * @param n
	 *            - index of the indicator type
	 */
	@SuppressLint("DefaultLocale")
	private void handleMainIndicSelection(int n) {
		// Text is cleared first so a value from the previously selected type is never left showing
		// under the new one.
		mMainIndicValue.setText("");
		mMainIndicUnits.setText("");
		// This is the units view's own params object; each case mutates it and sets it back to
		// apply the new top margin.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mMainIndicUnits.getLayoutParams();
		switch (n) {
		case 0:
			mMainIndicIcon.setVisibility(ImageView.GONE);
			// Orientation values arrive through mOrientationListener at UI rate rather than being
			// set here.
			mSensorManager.registerListener(mOrientationListener,
					mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
			mMainIndicValue.setTextSize(18);
			mMainIndicUnits.setTextSize(22);
			mMainIndicUnits.setTextColor(WHITE);
			lp.setMargins(0, (int) (4 * mDisplayDensity), 0, 0);
			mMainIndicUnits.setLayoutParams(lp);
			mMainIndicUnits.setVisibility(TextView.VISIBLE);
			break;
		case 1:
			mMainIndicIcon.setVisibility(ImageView.GONE);
			// Battery changes are broadcast as sticky intents, so registering also delivers the
			// current battery state to mPowerConnReceiver right away.
			registerReceiver(mPowerConnReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			mMainIndicValue.setTextSize(18);
			mMainIndicUnits.setTextSize(18);
			lp.setMargins(0, (int) (8 * mDisplayDensity), 0, 0);
			mMainIndicUnits.setLayoutParams(lp);
			mMainIndicUnits.setVisibility(TextView.VISIBLE);
			break;
		case 2:// weather
			// Weather has four outcomes: no network shows ERROR and no connection; network without
			// a GPS fix shows a "..." placeholder with "no fix"; the first time with a fix starts
			// GetWeatherInfoTask behind a loader animation; after that, the stored temperature and
			// icon are shown.
			if (mHasNetworkAccess) {
				if (mHasGPSFix) {
					if (!mHasShownWeather) {
						new GetWeatherInfoTask().execute();
						mMainIndicValue.setVisibility(TextView.GONE);
						mMainIndicUnits.setVisibility(TextView.GONE);
						mMainIndicLoader.setBackgroundResource(R.drawable.loader_animation);
						AnimationDrawable loaderAnimation = (AnimationDrawable) mMainIndicLoader.getBackground();
						loaderAnimation.start();
						mMainIndicLoader.setVisibility(ImageView.VISIBLE);

					} else {
						if (mTempScale == 0)
							mMainIndicValue.setText(mStoredTempF + "°F");
						else
							mMainIndicValue.setText(mStoredTempC + "°C");
						mMainIndicValue.setTextSize(18);
						mMainIndicValue.setVisibility(TextView.VISIBLE);
						RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) mMainIndicValue
								.getLayoutParams();
						// A negative top margin pulls the temperature text up beside the weather
						// icon.
						lp1.setMargins(0, (int) (-4 * mDisplayDensity), 0, 0);
						mMainIndicValue.setLayoutParams(lp1);
						mMainIndicUnits.setVisibility(TextView.GONE);
						setBackgroundDrawable(mMainIndicIcon, mStoredWeatherIcon);
						mMainIndicIcon.setVisibility(ImageView.VISIBLE);
					}
				} else {
					if (mTempScale == 0)
						mMainIndicValue.setText("... °F");
					else
						mMainIndicValue.setText("... °C");
					mMainIndicValue.setTextSize(18);
					mMainIndicValue.setVisibility(TextView.VISIBLE);
					mMainIndicIcon.setVisibility(ImageView.GONE);
					mMainIndicUnits.setText(getString(R.string.no_fix).toLowerCase());
					mMainIndicUnits.setTextSize(14);
					mMainIndicUnits.setVisibility(TextView.VISIBLE);
					RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) mMainIndicUnits.getLayoutParams();
					lp1.setMargins(0, (int) (10 * mDisplayDensity), 0, 0);
					mMainIndicUnits.setLayoutParams(lp1);
				}

			} else {
				mMainIndicValue.setText(getString(R.string.error).toUpperCase());
				mMainIndicValue.setTextSize(13);
				mMainIndicValue.setVisibility(TextView.VISIBLE);
				mMainIndicIcon.setVisibility(ImageView.GONE);
				mMainIndicUnits.setText(R.string.no_conn);
				mMainIndicUnits.setTextSize(14);
				mMainIndicUnits.setVisibility(TextView.VISIBLE);
				RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) mMainIndicUnits.getLayoutParams();
				lp1.setMargins(0, (int) (10 * mDisplayDensity), 0, 0);
				mMainIndicUnits.setLayoutParams(lp1);
			}
			// Applied after every weather branch, so all of them end with white units text.
			mMainIndicUnits.setTextColor(WHITE);
			break;
		default:
			break;
		}
		mMainIndicType = n;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, such as a cancelled picker, is ignored and the button
		// is left as it was.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0: // shortcut action chosen
				// The returned name is compared with localized strings, so the special actions are
				// recognized by their displayed label.
				final String result_name = data.getStringExtra("android.intent.extra.shortcut.NAME");
				final String app = getString(R.string.applications);
				final String exit_launcher = getString(R.string.exit_car_mode);
				final String remove_shortcut = getString(R.string.remove_shortcut);
				if (app.equals(result_name)) {
					Intent mainIntent = new Intent("android.intent.action.MAIN", null);
					mainIntent.addCategory("android.intent.category.LAUNCHER");
					Intent pickIntent = new Intent(this, PickerActivity.class);
					pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);

					// The chosen launcher activity comes back as request code 1.
					startActivityForResult(pickIntent, 1);
				} else if (exit_launcher.equals(result_name)) {
					// The String marker stored as data gives this button the inactive grey style
					// and tells it apart from Intent shortcuts.
					setShortcutButton(-1, getString(R.string.exit_car_mode), mResources
							.getDrawable(R.drawable.ic_exit_car_mode), "exit_to_launcher");
				} else if (remove_shortcut.equals(result_name)) {
					// The loop index i is needed because the preference keys are built from the
					// list position, not the view id.
					for (int i = 0; i < mShortcutButtons.size(); i++) {
						ShortcutButton b = mShortcutButtons.get(i);
						if (b.view.getId() == mShortcutPressed) {
							b.view.setText(R.string.add_shortcut);
							b.view.setTextColor(Color.LTGRAY);
							setBackgroundDrawable(b.view, mResources.getDrawable(R.drawable.shortcut_default));
							b.view.setCompoundDrawablesWithIntrinsicBounds(null, mResources
									.getDrawable(R.drawable.ic_add_shortcut), null, null);

							b.view.setTag(null);
							b.title = "";
							b.data = null;

							final SharedPreferences settings = PreferenceManager
									.getDefaultSharedPreferences(MainActivity.this);
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("shortcutTitle" + i, "");
							editor.putString("shortcutData" + i, "");
							editor.commit();

							break;
						}
					}
				} else {
					// Any other choice is treated as a shortcut configuration activity to launch,
					// and its result comes back as request code 2.
					startActivityForResult(data, 2);
				}
				break;

			case 1: {// result from apps activity (get app)
				// If the component cannot be resolved, ai stays null and the button is left
				// unchanged.
				ComponentName cn = data.getComponent();
				ActivityInfo ai = null;
				try {
					ai = mPackageManager.getActivityInfo(cn, 0);
				} catch (PackageManager.NameNotFoundException nnfe) {
				}
				if (ai != null) {
					Intent.ShortcutIconResource iconResource = null;
					String title = ai.loadLabel(mPackageManager).toString();
					if (title == null) {
						title = ai.name;
					}
					// This app's own label is refused, so the dashboard cannot be added as one of
					// its own shortcuts.
					if (!title.equals(getString(R.string.app_name))) {
						iconResource = new Intent.ShortcutIconResource();
						iconResource.packageName = ai.packageName;
						try {
							Resources resources = mPackageManager.getResourcesForApplication(iconResource.packageName);
							iconResource.resourceName = resources.getResourceName(ai.getIconResource());
						} catch (PackageManager.NameNotFoundException nnfe) {
						} catch (Resources.NotFoundException nfe) {
						}
						Drawable icon = ai.loadIcon(mPackageManager);
						// The picker's Intent itself becomes the button's data and is persisted
						// later with toUri.
						setShortcutButton(-1, title, icon, data);
					} else {
						Toast.makeText(getApplicationContext(), R.string.cannot_add_this_app, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case 2: {// result from shortcuts config activity (get data)
				// The shortcut's launch Intent becomes the button's data; the name becomes its
				// label.
				Intent intent = data.getParcelableExtra("android.intent.extra.shortcut.INTENT");
				String name = data.getStringExtra("android.intent.extra.shortcut.NAME");
				Drawable icon = null;
				Bitmap bitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);

				// Icon sources are tried in order: bitmap extra, then icon resource, then the
				// system's default activity icon.
				if (bitmap != null) {
					icon = new FastBitmapDrawable(DrawableUtils.createBitmapThumbnail(bitmap, this));
				} else {
					Parcelable extra = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
					if (extra != null && extra instanceof Intent.ShortcutIconResource) {
						try {
							Intent.ShortcutIconResource iconResource = (Intent.ShortcutIconResource) extra;
							Resources resources = mPackageManager.getResourcesForApplication(iconResource.packageName);
							// If the name does not resolve, the id is 0 and getDrawable throws;
							// that is caught and the default icon is used.
							final int id = resources.getIdentifier(iconResource.resourceName, null, null);
							icon = resources.getDrawable(id);
						} catch (Exception e) {
						}
					}
				}
				if (icon == null) {
					icon = getPackageManager().getDefaultActivityIcon();
				}
				setShortcutButton(-1, name, icon, intent);
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * set components of the specified shortcut button
	 * 
	 * @param n
	 *            The position of the to be edited shortcut button, or -1 for the pressed one.
	 * 
	 * @param label
	 *            The label/title of the specified shortcut button.
	 * 
	 * @param icon
	 *            The icon/image of the specified shortcut button.
	 * 
	 * @param data
	 *            The data of the specified shortcut button.
	 */
	private void setShortcutButton(int n, String label, Drawable icon, Object data) {
		// With -1 the pressed button is updated and persisted; with an index, only the button at
		// that index is updated and its icon file written, with no preference writes.
		if (n == -1) {
			for (int i = 0; i < mShortcutButtons.size(); i++) {
				ShortcutButton b = mShortcutButtons.get(i);
				if (b.view.getId() == mShortcutPressed) {
					b.view.setText(label);
					// Only the String marker can equal "exit_to_launcher"; an Intent never does,
					// so it always gets the active white style.
					if (!data.equals("exit_to_launcher")) {
						b.view.setTextColor(WHITE);
						setBackgroundDrawable(b.view, mResources.getDrawable(R.drawable.shortcut_button));
					} else {
						b.view.setTextColor(Color.LTGRAY);
						setBackgroundDrawable(b.view, mResources.getDrawable(R.drawable.shortcut_default));
					}
					b.view.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);

					b.view.setTag(data);
					b.title = label;
					b.data = data;

					// Save the app icon to the files directory
					final Bitmap bitmap = drawableToBitmap(icon);
					try {
						// For example, the button at index 2 writes "2.png" and replaces any
						// earlier file; write failures are swallowed and the button still updates.
						FileOutputStream fos = openFileOutput(i + ".png", MODE_PRIVATE);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.close();
					} catch (FileNotFoundException e) {
					} catch (IOException e) {
					}

					final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("shortcutTitle" + i, b.title);
					// String data is stored as is, while Intent data is stored as a URI string so
					// it can be parsed back into an Intent.
					if (b.data instanceof String) {
						editor.putString("shortcutData" + i, b.data.toString());
					} else {
						editor.putString("shortcutData" + i, ((Intent) b.data).toUri(0));
					}
					editor.commit();
					break;
				}
			}
		} else {
			Drawable resultIcon = null;
			// For Intent data the icon parameter is ignored and the icon is loaded from the target
			// activity; if that lookup fails, resultIcon stays null, so the button shows no icon
			// and no file is written.
			if (data instanceof Intent) {
				ComponentName cn = ((Intent) data).getComponent();
				ActivityInfo ai = null;
				try {
					ai = mPackageManager.getActivityInfo(cn, 0);
				} catch (PackageManager.NameNotFoundException nnfe) {
				}
				if (ai != null) {
					Intent.ShortcutIconResource iconResource = null;
					iconResource = new Intent.ShortcutIconResource();
					iconResource.packageName = ai.packageName;
					try {
						Resources resources = mPackageManager.getResourcesForApplication(iconResource.packageName);
						iconResource.resourceName = resources.getResourceName(ai.getIconResource());
					} catch (PackageManager.NameNotFoundException nnfe) {
					} catch (Resources.NotFoundException nfe) {
					}
					resultIcon = ai.loadIcon(mPackageManager);
				}
			} else {
				resultIcon = icon;
			}
			// n must be a valid list index; there is no bounds check before get().
			ShortcutButton b = mShortcutButtons.get(n);
			b.view.setText(label);
			if (!data.equals("exit_to_launcher")) {
				b.view.setTextColor(WHITE);
				setBackgroundDrawable(b.view, mResources.getDrawable(R.drawable.shortcut_button));
			} else {
				b.view.setTextColor(Color.LTGRAY);
				setBackgroundDrawable(b.view, mResources.getDrawable(R.drawable.shortcut_default));
			}
			b.view.setCompoundDrawablesWithIntrinsicBounds(null, resultIcon, null, null);
			// Save the app icon to the files directory
			if (resultIcon != null) {
				final Bitmap bitmap = drawableToBitmap(resultIcon);
				try {
					FileOutputStream fos = openFileOutput(n + ".png", MODE_PRIVATE);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.close();
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
			}
			b.view.setTag(data);
			b.title = label;
			b.data = data;
		}
	}

	/**
	 * Converts a Drawable to a Bitmap, helper for setShortcutButton()
	 */
	private Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;

		// A BitmapDrawable returns its own bitmap; other drawables are drawn onto a new ARGB
		// bitmap at their intrinsic size, and Bitmap.createBitmap throws if that width or height
		// is not positive.
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	/**
	 * set background drawable of a view, supporting < APIs
	 * 
	 * @param view
	 *            The view were the drawable should be set.
	 * 
	 * @param drawable
	 *            The drawable who is to be set.
	 */
	@SuppressLint("NewApi")
	private void setBackgroundDrawable(View view, Drawable drawable) {
		// View.setBackground exists only from Jelly Bean (API 16), so older versions use the
		// deprecated method.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}

	private void setScreenTitle(String title) {
		// The title view is looked up on every call rather than kept in a field.
		TextView currentScreen = (TextView) findViewById(R.id.current_screen);
		currentScreen.setText(title);
	}
}
