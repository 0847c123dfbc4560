/*
 * Lists installed apps that expose an activity and lets the user pick a rotation for each one,
 * saved by package name in a separate preferences file. onCreate builds parallel label and value
 * arrays whose first slot stands for the global setting. onResume rebuilds the app list on a
 * background thread and installs it on the UI thread. A row click opens a single-choice dialog
 * over those arrays; the pick updates the entry, is written at once, and the list is redrawn.
 * onPause then flags the app's data as changed for backup.
 */
package nl.vallano.rotate;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.Rotation;

public class PerAppSettingsActivity extends ListActivity {
	private AppAdapter adapter;
	private PackageManager packageManager;
	/**
	 * Labels and values share indexes: index 0 is the global choice, whose value is null, followed
	 * by each supported rotation.
	 */
	private String[] rotationLabels;
	private String[] rotationValues;

	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		if (Build.VERSION.SDK_INT < 21)
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		packageManager = getPackageManager();
		String[] labels = new String[]{
				getString(R.string.orientation_global)
		};
		rotationLabels = Rotation.concat(labels, Rotation.toLabels(this, Rotation.getSupported(this)));

		String[] values = new String[]{
				null
		};
		rotationValues = Rotation.concat(values, Rotation.toNames(Rotation.getSupported(this)));
		setContentView(R.layout.activity_list);
	}

	protected void onPause() {
		// Tells the backup service that preferences may have changed, so per-app picks made on
		// this screen are part of the next backup.
		BackupManager.dataChanged(getPackageName());
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT < 21) {
			setProgressBarIndeterminateVisibility(true);
			setProgressBarVisibility(true);
		} else {
			findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
		}
		// Querying every installed package is slow, so the adapter is built off the UI thread
		// while a progress indicator shows: below API 21 the window's progress feature, otherwise
		// the layout's progress view.
		new Thread(new Runnable() {
			@Override
			public final void run() {
				final AppAdapter appAdapter = new AppAdapter();
				runOnUiThread(new Runnable() {
					@Override
					public final void run() {
						// The adapter is swapped on the UI thread, so a click reads the list it sees.
						adapter = appAdapter;
						setListAdapter(adapter);
						if (Build.VERSION.SDK_INT < 21)
							setProgressBarIndeterminateVisibility(false);
						else
							findViewById(android.R.id.progress).setVisibility(View.GONE);
					}
				});
			}
		}).start();
	}

	protected void onListItemClick(ListView listView, View view, int position, long id) {
		final AppEntry appEntry = adapter.items.get(position);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.pick_rotation);
		String rotation = appEntry.rotation != null ? appEntry.rotation.toString() : null;
		// Finds the preselected dialog index by counting values until one equals the entry's
		// rotation name. Example: values {null, A, B} with rotation B gives 2. A global entry
		// keeps 0, and a name not in the list runs to the array length and is reset to 0, the
		// global slot.
		int rotationOffset = 0;
		if (rotation != null) {
			for (String value : rotationValues) {
				if (rotation.toString().equals(value))
					break;
				rotationOffset++;
			}
		}
		if (rotationOffset >= rotationValues.length)
			rotationOffset = 0;
		builder.setSingleChoiceItems(rotationLabels, rotationOffset, new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialogInterface, int value) {
				appEntry.rotation = Rotation.parse(rotationValues[value]);
				// The global choice is stored as the literal GLOBAL, the same default the adapter
				// uses when it reads a missing key.
				SharedPreferences sharedPreferences = getSharedPreferences(getPackageName() + "_PerApp_preferences", MODE_PRIVATE);
				sharedPreferences.edit().putString(appEntry.packageName, appEntry.rotation != null ? appEntry.rotation.toString() : "GLOBAL").apply();
				// The rows are only redrawn, not re-sorted; the order changes when the adapter is
				// rebuilt on the next resume.
				PerAppSettingsActivity.this.adapter.notifyDataSetChanged();
				dialogInterface.dismiss();
			}
		});
		builder.show();
	}

	public final static class AppComparator implements Comparator<AppEntry> {
		private final Collator collator = Collator.getInstance();

		/**
		 * Apps with their own rotation sort before apps on the global setting; within each group,
		 * labels compare with the default locale's collator. Example: A with a rotation and B on
		 * global gives -1, so A comes first.
		 */
		public final int compare(AppEntry appEntryA, AppEntry appEntryB) {
			boolean checkedA = appEntryA.rotation == null;
			boolean checkedB = appEntryB.rotation == null;
			int order = 0;
			if (checkedA != checkedB) {
				if (appEntryA.rotation == null)
					order = 1;
				else
					order = -1;
			}
			if (order == 0)
				order = collator.compare(appEntryA.label, appEntryB.label);
			return order;
		}
	}

	public final static class AppEntry {
		public final Drawable icon;
		public final CharSequence label;
		public final String packageName;
		public Rotation rotation;

		/**
		 * Label and icon stay null if loading either one throws; the package name is set before
		 * the attempt.
		 */
		public AppEntry(PackageManager packageManager, PackageInfo packageInfo) {
			CharSequence label = null;
			Drawable icon = null;
			packageName = packageInfo.packageName;
			try {
				label = packageInfo.applicationInfo.loadLabel(packageManager);
				icon = packageInfo.applicationInfo.loadIcon(packageManager);
			} catch (Exception ignored) {
			}
			this.label = label;
			this.icon = icon;
		}
	}

	final class AppAdapter extends BaseAdapter {
		final List<AppEntry> items;
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		private final boolean showIcons = true;

		public AppAdapter() {
			List<PackageInfo> apps = PerAppSettingsActivity.this.packageManager.getInstalledPackages(0);
			ArrayList<AppEntry> appEntries = new ArrayList<AppEntry>(apps.size() - 1);
			Intent mainIntent;
			for (PackageInfo app : apps) {
				String packageName = app.packageName;
				// Only list packages with an activity: tried as info, launcher, home, then any main activity.
				mainIntent = new Intent(Intent.ACTION_MAIN);
				mainIntent.addCategory(Intent.CATEGORY_INFO);
				mainIntent.setPackage(packageName);
				List<ResolveInfo> activities = PerAppSettingsActivity.this.packageManager.queryIntentActivities(mainIntent, 0);
				if (activities == null || activities.size() <= 0) {
					mainIntent.removeCategory(Intent.CATEGORY_INFO);
					mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					activities = PerAppSettingsActivity.this.packageManager.queryIntentActivities(mainIntent, 0);
				}
				if (activities == null || activities.size() <= 0) {
					mainIntent.removeCategory(Intent.CATEGORY_LAUNCHER);
					mainIntent.addCategory(Intent.CATEGORY_HOME);
					activities = PerAppSettingsActivity.this.packageManager.queryIntentActivities(mainIntent, 0);
				}
				if (activities == null || activities.size() <= 0) {
					mainIntent.removeCategory(Intent.CATEGORY_HOME);
					activities = PerAppSettingsActivity.this.packageManager.queryIntentActivities(mainIntent, 0);
				}
				// The first match only decides whether the package is listed; the resolved
				// activity itself is not kept.
				ResolveInfo resolveInfo = activities != null && activities.size() > 0 ? activities.get(0) : null;
				if (resolveInfo != null) {
					AppEntry appEntry = new AppEntry(PerAppSettingsActivity.this.packageManager, app);
					// A missing key reads as GLOBAL, the same marker the click handler writes for
					// the global choice.
					appEntry.rotation = Rotation.parse(getSharedPreferences(getPackageName() + "_PerApp_preferences", MODE_PRIVATE).getString(app.packageName, "GLOBAL"));
					appEntries.add(appEntry);
				}
			}
			Collections.sort(appEntries, new AppComparator());
			items = appEntries;
		}

		public final int getCount() {
			return items.size();
		}

		/**
		 * Returns the position, not the entry; the click handler reads adapter.items directly.
		 */
		public final Object getItem(int position) {
			return position;
		}

		public final long getItemId(int position) {
			return position;
		}

		public final View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = inflater.inflate(R.layout.activity_list_item, parent, false);
			final AppEntry appEntry = items.get(position);
			((TextView) convertView.findViewById(R.id.textViewAppName)).setText(appEntry.label);
			// Every field is set on each call, and global entries get empty text and no icon,
			// because a recycled row would otherwise still show the previous app's values.
			if (appEntry.rotation != null)
				((TextView) convertView.findViewById(R.id.textViewRotation)).setText(appEntry.rotation.labelRes);
			else
				((TextView) convertView.findViewById(R.id.textViewRotation)).setText("");
			if (showIcons) {
				((ImageView) convertView.findViewById(R.id.imageViewAppIcon)).setImageDrawable(appEntry.icon);
				if (appEntry.rotation != null)
					((ImageView) convertView.findViewById(R.id.imageViewRotation)).setImageResource(appEntry.rotation.getWidgetIcon(appEntry.rotation));
				else
					((ImageView) convertView.findViewById(R.id.imageViewRotation)).setImageDrawable(null);
			}
			return convertView;
		}
	}
}
