/*
 * Shows a seek bar whose maximum is the music stream's maximum volume and whose start value is the
 * saved level, or the current music volume when nothing is saved yet. onCreateDialogView creates
 * the seek bar, so it must run before onDialogClosed reads it. A positive close saves the position
 * through persistInt, and a cancel keeps the old value.
 */
package com.dornefen.indrive;

import android.content.Context;
import android.media.AudioManager;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

/**
 * Slider dialog for the media volume level that the dashboard sets in car mode, from 0 to the
 * music stream's maximum; stored as an int under media_volume.
 */
public class VolumePreference extends DialogPreference {
	private SeekBar mVolumeSeekBar;

	public VolumePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		final AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		final View view = LayoutInflater.from(getContext()).inflate(R.layout.volume_slider, null);
		mVolumeSeekBar = (SeekBar) view.findViewById(R.id.volume_seekbar);
		mVolumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		mVolumeSeekBar.setProgress(PreferenceManager.getDefaultSharedPreferences(getContext()).getInt(
				MainActivity.PREF_MEDIA_VOLUME, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)));
		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// Only a confirmed dialog writes, storing a raw stream level from 0 to the stream maximum.
		if (positiveResult) persistInt(mVolumeSeekBar.getProgress());
	}
}
