/*
 * Host stand-in: the device's location manager as an app that targets SDK 17 sees it. Robolectric's
 * own shadow refuses the GpsStatus APIs above SDK 30 whatever the app targets, while a real device
 * keeps them for old targets; this shadow keeps them, and a run or test feeds satellite status
 * through sendGpsStatus.
 */
package host;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class ShadowLegacyGpsLocationManager extends ShadowLocationManager {
	private final Set<GpsStatus.Listener> mListeners = new LinkedHashSet<GpsStatus.Listener>();
	private GnssStatus mStatus;

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		return mListeners.add(listener) || true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		mListeners.remove(listener);
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		return GpsStatus.create(mStatus == null ? new GnssStatus.Builder().build() : mStatus, 0);
	}

	/** Satellite status as the GPS reports it: the listeners hear GPS_EVENT_SATELLITE_STATUS. */
	public void sendGpsStatus(GnssStatus status) {
		mStatus = status;
		for (GpsStatus.Listener listener : new ArrayList<GpsStatus.Listener>(mListeners))
			listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
	}
}
