/*
 * Host part of the start command: runs the app under Robolectric (the phone) as its launcher icon
 * would, with the stand-ins in place, prints the texts on each page and writes a screenshot of
 * each page under target/.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dornefen.indrive.MainActivity;
import com.dornefen.indrive.R;
import com.dornefen.indrive.StartupActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRunner {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(AppRunner.class);
		for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		WebServices.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PowerampPlayer.setUp(app);
		LocationManager locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Address address = new Address(Locale.UK);
		address.setAddressLine(0, "10 Downing Street");
		address.setAddressLine(1, "London SW1A 2AA");

		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
		Intent next = shadowOf(startup).getNextStartedActivity();
		System.out.println("Launcher: " + startup.getClass().getSimpleName() + " -> " + next.getComponent().getShortClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
			dialog.dismiss();
		}
		PowerampPlayer.handOn(app);
		Shadow.<ShadowNetworkGeocoder>extract(ReflectionHelpers.getField(main, "mGeocoder")).setFromLocation(Collections.singletonList(address));

		for (int second = 0; second < 3; second++) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(51.5034);
			fix.setLongitude(-0.1276 + second * 0.0002);
			fix.setAccuracy(8);
			fix.setSpeed(13.9f);
			fix.setBearing(100);
			fix.setAltitude(21);
			fix.setTime(System.currentTimeMillis() + second * 1000);
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(locationManager).simulateLocation(fix);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		}

		android.location.GnssStatus.Builder satellites = new android.location.GnssStatus.Builder();
		for (int i = 1; i <= 7; i++)
			satellites.addSatellite(android.location.GnssStatus.CONSTELLATION_GPS, i, 30, 45, 90, true, true, i <= 5, false, 0, false, 0);
		Shadow.<ShadowLegacyGpsLocationManager>extract(locationManager).sendGpsStatus(satellites.build());

		ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
		String[] names = { "apps", "gps", "music" };
		int[] roots = { R.id.apps_screen, R.id.gps_screen, R.id.music_screen };
		new File("target").mkdirs();
		for (int page = 0; page < 3; page++) {
			pager.setCurrentItem(page, false);
			shadowOf(Looper.getMainLooper()).idle();
			dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
				dialog.dismiss();
			}
			System.out.println("== " + names[page].toUpperCase(Locale.ROOT) + " page ==");
			StringBuilder texts = new StringBuilder();
			collect(main.findViewById(roots[page]), texts);
			collect(main.findViewById(R.id.screen_slider), texts);
			System.out.print(texts);
			View decor = main.getWindow().getDecorView();
			Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(shot));
			File file = new File("target", "screen-" + names[page] + ".png");
			FileOutputStream out = new FileOutputStream(file);
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screenshot: " + file.getPath());
		}
	}

	private static void collect(View view, StringBuilder texts) {
		if (view == null || view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "text";
			texts.append("  ").append(id).append(": ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}
}
