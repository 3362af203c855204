/*
 * Lets the user pick two screen brightness levels, one for day and one for night, using two seek
 * bars in a dialog. The range comes from custom XML attributes. onCreateDialogView must run first:
 * it loads the stored levels, records the window's current brightness and registers this object as
 * the listener for both bars. onProgressChanged keeps the two current levels up to date and, on
 * touch, previews the dragged level on the hosting window. The context is cast to Activity, so it
 * must be one. onDialogClosed then writes both levels to the default shared preferences, or puts
 * back the recorded brightness on cancel.
 */
package com.dornefen.indrive;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

/**
 * Custom brightness preference class
 */
public class BrightnessPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    /**
     * Used when the XML omits the range attributes. The same numbers are also the fallbacks for
     * unsaved day (255) and night (10) levels.
     */
    private static final int DEFAULT_MAX_VALUE = 255;
    private static final int DEFAULT_MIN_VALUE = 10;

    /**
     * Namespace that the constructor reads the two range attribute names from.
     */
    private static final String PREFERENCE_NS = "http://schemas.android.com/apk/res/com.dornefen.indrive";
    private static final String ATTR_MAX_VALUE = "maxBrightnessValue";
    private static final String ATTR_MIN_VALUE = "minBrightnessValue";

    /**
     * Absolute bounds; each seek bar's progress is a level minus mMinValue.
     */
    private final int mMinValue, mMaxValue;

    private SeekBar mDayBrtSeekBar;
    private SeekBar mNightBrtSeekBar;

    private SharedPreferences mSharedPrefs;

    /**
     * Absolute levels (progress plus mMinValue), which are what onDialogClosed saves.
     */
    private int mCurrentDayValue;
    private int mCurrentNightValue;

    /**
     * The hosting window's brightness when the dialog opened, put back if the dialog is cancelled.
     */
    private float mWindowBrightness;

    public BrightnessPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // With neither attribute present this gives 10 and 255.
        mMinValue = attrs.getAttributeIntValue(PREFERENCE_NS, ATTR_MIN_VALUE, DEFAULT_MIN_VALUE);
        mMaxValue = attrs.getAttributeIntValue(PREFERENCE_NS, ATTR_MAX_VALUE, DEFAULT_MAX_VALUE);
    }

    @Override
    protected View onCreateDialogView() {
        final LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = inflater.inflate(R.layout.brightness_sliders, null);

        mDayBrtSeekBar = (SeekBar) view.findViewById(R.id.day_brt_seekbar);
        // Progress spans 0 to max minus min, e.g. 0..245 for the defaults.
        mDayBrtSeekBar.setMax(mMaxValue - mMinValue);

        mNightBrtSeekBar = (SeekBar) view.findViewById(R.id.night_brt_seekbar);
        mNightBrtSeekBar.setMax(mMaxValue - mMinValue);

        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Captured before any preview can change it, so a cancel can undo the preview.
        mWindowBrightness = ((Activity) getContext()).getWindow().getAttributes().screenBrightness;

        // Read back under the keys the activities use when applying brightness.
        mCurrentDayValue = mSharedPrefs.getInt("day_brightness", DEFAULT_MAX_VALUE);
        mCurrentNightValue = mSharedPrefs.getInt("night_brightness", DEFAULT_MIN_VALUE);

        // Example: a stored day level of 200 with min 10 puts the bar at 190.
        mDayBrtSeekBar.setProgress(mCurrentDayValue - mMinValue);
        mNightBrtSeekBar.setProgress(mCurrentNightValue - mMinValue);

        // Attached after setProgress, so the initial positioning fires no callback and starts no
        // preview.
        mDayBrtSeekBar.setOnSeekBarChangeListener(this);
        mNightBrtSeekBar.setOnSeekBarChangeListener(this);

        return view;
    }

    /**
     * Saves both levels only when the dialog is confirmed; cancelling keeps the stored values and
     * ends the preview.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            if (positiveResult) {
                final SharedPreferences settings = PreferenceManager
                        .getDefaultSharedPreferences(getContext());
                final SharedPreferences.Editor editor = settings.edit();
                editor.putInt("day_brightness", mCurrentDayValue);
                editor.putInt("night_brightness", mCurrentNightValue);
                // commit writes synchronously before notifyChanged refreshes the preference's
                // display.
                editor.commit();
            }

            notifyChanged();
        } else {
            // Restores the brightness recorded when the dialog opened. On confirm the previewed
            // level stays on the window.
            final Window window = ((Activity) getContext()).getWindow();
            final WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.screenBrightness = mWindowBrightness;
            window.setAttributes(attrs);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
        int min = mMinValue;

        // Update the current value
        if (seek.getId() == R.id.day_brt_seekbar) {
            // Example: progress 190 plus min 10 gives 200.
            mCurrentDayValue = value + min;
        } else {
            mCurrentNightValue = value + min;
        }

        // Only user drags preview; programmatic progress changes just update the stored value.
        if (fromTouch) {
            // Preview the brightness on the hosting activity's window
            final Activity parent = (Activity) getContext();
            final ContentResolver contentResolver = parent.getContentResolver();
            final Window window = parent.getWindow();

            // Automatic mode is switched to manual before the window brightness is set. Writing
            // system settings needs the platform's write-settings permission.
            try {
                // Check if auto brightness is enabled first
                final boolean autoBrtEnabled = Settings.System.getInt(contentResolver,
                        Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;

                if (autoBrtEnabled) {
                    Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                }
            } catch (Settings.SettingNotFoundException snfe) {
                // Swallow
            }

            final WindowManager.LayoutParams attrs = window.getAttributes();

            if (seek.getId() == R.id.day_brt_seekbar) {
                // Divides by 255 whatever mMaxValue is, mapping into the window's 0..1 scale: 200
                // gives about 0.78.
                attrs.screenBrightness = mCurrentDayValue / 255F;
            } else {
                attrs.screenBrightness = mCurrentNightValue / 255F;
            }

            window.setAttributes(attrs);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {
        // No-op
    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
        // No-op
    }

}
