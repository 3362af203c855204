/*
 * Stand-in for the Poweramp API's RemoteTrackTime: a local clock of the playing track's position
 * in seconds. It loads the player's sticky status broadcast, follows later ones, ticks once a
 * second while playing and reports duration and position to its listener.
 */
package com.maxmpz.poweramp.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class RemoteTrackTime {
	public interface TrackTimeListener {
		void onTrackDurationChanged(int duration);

		void onTrackPositionChanged(int position);
	}

	private static final String STATUS_CHANGED = "com.maxmpz.audioplayer.STATUS_CHANGED";

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private TrackTimeListener mListener;
	private int mDuration;
	private int mPosition;
	private long mStartTime;
	private int mStartPosition;
	private boolean mPlaying;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			mPosition = mStartPosition + (int) ((SystemClock.elapsedRealtime() - mStartTime) / 1000);
			if (mDuration > 0 && mPosition > mDuration) mPosition = mDuration;
			if (mListener != null) mListener.onTrackPositionChanged(mPosition);
			mHandler.postDelayed(this, 1000);
		}
	};

	private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadStatus(intent);
		}
	};

	public RemoteTrackTime(Context context) {
		mContext = context;
	}

	public void setTrackTimeListener(TrackTimeListener listener) {
		mListener = listener;
	}

	public void registerAndLoadStatus() {
		loadStatus(mContext.registerReceiver(mStatusReceiver, new IntentFilter(STATUS_CHANGED)));
	}

	public void unregister() {
		stopSongProgress();
		try {
			mContext.unregisterReceiver(mStatusReceiver);
		} catch (IllegalArgumentException notRegistered) {
		}
	}

	private void loadStatus(Intent status) {
		if (status == null) return;
		final int pos = status.getIntExtra("pos", -1);
		if (pos >= 0) updateTrackPosition(pos);
		if (status.getBooleanExtra("paused", true)) stopSongProgress();
		else startSongProgress();
	}

	public void updateTrackDuration(int duration) {
		mDuration = duration;
		if (mListener != null) mListener.onTrackDurationChanged(duration);
	}

	public void updateTrackPosition(int position) {
		mPosition = mStartPosition = position;
		mStartTime = SystemClock.elapsedRealtime();
		if (mListener != null) mListener.onTrackPositionChanged(position);
	}

	public void startSongProgress() {
		if (mPlaying) return;
		mPlaying = true;
		mStartPosition = mPosition;
		mStartTime = SystemClock.elapsedRealtime();
		mHandler.removeCallbacks(mTick);
		mHandler.postDelayed(mTick, 1000);
	}

	public void stopSongProgress() {
		if (mPlaying) mPosition = mStartPosition + (int) ((SystemClock.elapsedRealtime() - mStartTime) / 1000);
		mPlaying = false;
		mHandler.removeCallbacks(mTick);
	}
}
