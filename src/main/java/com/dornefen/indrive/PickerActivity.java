/*
 * Builds one pick list from two sources and returns the tapped row to the caller through
 * setResult. onCreate first copies the caller's names, each with the icon at the same index in
 * EXTRA_SHORTCUT_ICON_RESOURCE. It then appends one row for each activity that answers
 * EXTRA_INTENT. As a result, mNames and mIcons stay the same length, and activity rows always come
 * after the named rows. onListItemClick relies on that order to decide whether a tap returns a
 * name or the caller's intent aimed at the chosen component.
 */
package com.dornefen.indrive;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the names and icons given in EXTRA_SHORTCUT_NAME and EXTRA_SHORTCUT_ICON_RESOURCE, then
 * the activities that answer the intent in EXTRA_INTENT. A name comes back in
 * EXTRA_SHORTCUT_NAME; an activity comes back as that intent aimed at its component.
 */
public class PickerActivity extends ListActivity {
	/**
	 * Labels of all rows in display order, caller's names first and then activity labels; the list
	 * adapter shows this list directly.
	 */
	private final List<String> mNames = new ArrayList<String>();
	/**
	 * One icon per row, at the same index as mNames; an entry is null when no icon was given or it
	 * could not be loaded.
	 */
	private final List<Drawable> mIcons = new ArrayList<Drawable>();
	/**
	 * Only the resolved activities, in the order their labels were appended, so the activity for
	 * row p sits at p minus the number of named rows.
	 */
	private final List<ResolveInfo> mActivities = new ArrayList<ResolveInfo>();
	private Intent mBaseIntent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		// EXTRA_TITLE may hold a string resource id or text: an Integer is used as a resource id,
		// anything else through toString.
		final Object title = intent.getExtras() == null ? null : intent.getExtras().get(Intent.EXTRA_TITLE);
		if (title instanceof Integer) setTitle((Integer) title);
		else if (title != null) setTitle(title.toString());

		final PackageManager pm = getPackageManager();
		final ArrayList<String> names = intent.getStringArrayListExtra(Intent.EXTRA_SHORTCUT_NAME);
		final ArrayList<Intent.ShortcutIconResource> icons = intent
				.getParcelableArrayListExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		if (names != null) {
			for (int i = 0; i < names.size(); i++) {
				mNames.add(names.get(i));
				// A missing or shorter icon list yields null here, so both lists keep the same
				// length.
				mIcons.add(icons != null && i < icons.size() ? loadIcon(pm, icons.get(i)) : null);
			}
		}

		mBaseIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		if (mBaseIntent != null) {
			for (ResolveInfo info : pm.queryIntentActivities(mBaseIntent, 0)) {
				mActivities.add(info);
				mNames.add(info.loadLabel(pm).toString());
				mIcons.add(info.loadIcon(pm));
			}
		}

		setListAdapter(new ArrayAdapter<String>(this, R.layout.pick_item, mNames) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final TextView row = (TextView) super.getView(position, convertView, parent);
				final Drawable icon = mIcons.get(position);
				// Compound drawables are drawn only within their bounds, so each icon is given a
				// 48 by 48 pixel box before it is attached.
				if (icon != null) icon.setBounds(0, 0, 48, 48);
				row.setCompoundDrawables(icon, null, null, null);
				return row;
			}
		});
	}

	private Drawable loadIcon(PackageManager pm, Intent.ShortcutIconResource iconResource) {
		try {
			final Resources resources = pm.getResourcesForApplication(iconResource.packageName);
			return resources.getDrawable(resources.getIdentifier(iconResource.resourceName, null, null));
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// With 2 names and 3 activities there are 5 rows and named is 2, so position 3 maps to
		// activity 1.
		final int named = mNames.size() - mActivities.size();
		final Intent result;
		if (position < named) {
			result = new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, mNames.get(position));
		} else {
			final ResolveInfo info = mActivities.get(position - named);
			result = new Intent(mBaseIntent).setComponent(
					new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
		}
		setResult(RESULT_OK, result);
		finish();
	}
}
