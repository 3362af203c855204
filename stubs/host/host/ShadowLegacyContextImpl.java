/*
 * Host stand-in: the device's context as an app that targets SDK 17 sees it. Robolectric refuses
 * implicit service intents whatever the app targets, while Android refuses them only from SDK 21
 * on; this shadow lets them through for older targets, so the started intents reach the host.
 */
package host;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl")
public class ShadowLegacyContextImpl extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21)
			super.validateServiceIntent(service);
	}
}
