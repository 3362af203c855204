/*
 * Host stand-in: the device's geocoding service. getFromLocation answers with the addresses it was
 * given and, while the network is down, throws the IOException that Android's Geocoder throws when
 * the service can't be reached; Robolectric's own shadow never fails that call.
 */
package host;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class ShadowNetworkGeocoder {
	private List<Address> mAddresses = Collections.emptyList();
	private boolean mNetworkDown;

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		if (mNetworkDown) throw new IOException("Service not available");
		return mAddresses.subList(0, Math.min(maxResults, mAddresses.size()));
	}

	public void setFromLocation(List<Address> addresses) {
		mAddresses = addresses;
		mNetworkDown = false;
	}

	public void setNetworkDown() {
		mNetworkDown = true;
	}
}
