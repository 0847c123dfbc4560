/*
 * Configuration screen for an automation plugin host. It lists the supported rotations as a
 * single-choice list and preselects either the rotation stored in the incoming plugin bundle or,
 * failing that, the one the service reports as current. The service binding is a one-shot query
 * that is released as soon as it connects. Every exit path goes through finish, which returns the
 * chosen rotation name in the bundle extra with its label as the blurb, or cancels when told to
 * discard or when nothing usable is picked.
 */
package nl.vallano.rotate;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import unnamed.Rotation;
import unnamed.TaskerBlurbHelper;

public class TaskerEditActivity extends Activity implements ServiceConnection {
    /**
     * Rotation name from the incoming bundle, or null when absent; it is read only on first
     * creation.
     */
    private String rotationValue;
    private ListView listView;
    private String[] rotationValues;
    private String[] rotationLabels;
    /**
     * Set only by the don't-save menu item, so that finish reports a cancel.
     */
    private boolean discardChanges = false;

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taskerconfig);
        listView = (ListView) findViewById(R.id.listViewRotation);

        // A missing bundle extra makes bundle null, and the resulting exception is caught and
        // treated as no saved selection.
        if (savedInstanceState == null) {
            try {
                Intent intent = getIntent();
                Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
                rotationValue = bundle.getString("Rotation");
            } catch (Exception e) {
                rotationValue = null;
            }
        }

        // Names and labels share the order of the supported list, so one list position indexes
        // both arrays.
        rotationValues = Rotation.toNames(Rotation.getSupported(this));
        rotationLabels = Rotation.toLabels(this, Rotation.getSupported(this));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_single_choice,
                rotationLabels);
        listView.setAdapter(adapter);
        restoreSelection();

        // Binding leads to onServiceConnected, where the current rotation is preselected.
        RotateService.bind(this, this);
    }

    /**
     * Checks the row whose name equals the stored value; with no value or no match, the existing
     * check is left as it is.
     */
    private void restoreSelection() {
        if (rotationValue != null) {
            for (int i = 0; i< rotationValues.length; i++) {
                if (rotationValues[i].equals(rotationValue)) {
                    listView.setItemChecked(i, true);
                    break;
                }
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        RotateService.RotateBinder binder = (RotateService.RotateBinder) service;
        // The service's current index is checked first, and then restoreSelection overrides it
        // with the stored value, since a single-choice list keeps only the last check.
        if (binder != null) {
            int pos = binder.currentIndex();
            listView.setItemChecked(pos, true);
        }
        restoreSelection();
        // Unbinding right away turns the connection into a one-time lookup of the current index.
        unbindService(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {

    }

    @Override
    protected void onDestroy() {
        // Releases the binding if the service never connected; once connected it is already gone.
        try {
            unbindService(this);
        } catch (IllegalArgumentException ignored) {
        }
        super.onDestroy();
    }

    @SuppressLint("ObsoleteSdkInt")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.twofortyfouram_locale_help_save_dontsave, menu);

        // The runnable runs immediately and only confines the API 11 call; the subtitle is built
        // from the incoming intent and the app name.
        if (Build.VERSION.SDK_INT >= 11) {
            final Runnable r = new Runnable() {
                @Override
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
				public final void run() {
                    ActionBar actionBar = TaskerEditActivity.this.getActionBar();

                    actionBar.setSubtitle(TaskerBlurbHelper.buildSubtitle(getApplicationContext(), getIntent(),
                            TaskerEditActivity.this.getString(R.string.app_name)));
                }
            };
            r.run();
        }

        // Shows an up arrow and the calling app's icon; any exception is swallowed so the menu
        // still appears.
        if (Build.VERSION.SDK_INT >= 14) {
            final Runnable r = new Runnable() {
                @Override
                @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				public final void run() {
                    try {
                        TaskerEditActivity.this.getActionBar().setDisplayHomeAsUpEnabled(true);
                        TaskerEditActivity.this.getActionBar().setIcon(
                                TaskerEditActivity.this.getPackageManager().getApplicationIcon(
                                        TaskerEditActivity.this.getCallingPackage()
                                ));
                    } catch (Exception e) {
                    }
                }
            };
            r.run();
        }

        return true;
    }

    @SuppressLint("ObsoleteSdkInt")
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();

        if (Build.VERSION.SDK_INT >= 11) {
            // Up navigation goes through finish, so it saves the selection just like the save
            // item.
            if (id == android.R.id.home) {
                finish();
                return true;
            }
        }

        if (id == R.id.twofortyfouram_locale_menu_help) {
            // Opens the help page in a browser; if no app can handle the intent, a toast is shown
            // instead.
            try {
                startActivity(
                        new Intent(Intent.ACTION_VIEW)
                                .setData(
                                        Uri.parse(
                                                "http://www.app-vendor.example/plugin"
                                        )
                                )
                );
            } catch (Exception e) {
                Toast.makeText(
                        getApplicationContext(),
                        R.string.twofortyfouram_locale_application_not_available,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else if (id == R.id.twofortyfouram_locale_menu_dontsave) {
            discardChanges = true;
            finish();
        } else if (id == R.id.twofortyfouram_locale_menu_save) {
            finish();
        } else {
            // Unhandled items fall through to the default options handling.
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * The result is decided here, at the last moment, from the list's current check, because every
     * exit path calls this method.
     */
    @Override
    public void finish() {
        if (discardChanges) {
            setResult(Activity.RESULT_CANCELED);
        } else if (listView.getCheckedItemPosition() < 0) {
            setResult(Activity.RESULT_CANCELED);
        } else {
            String s = rotationLabels[listView.getCheckedItemPosition()];
            // An empty label is treated as no choice.
            if (s.length() == 0) {
                setResult(Activity.RESULT_CANCELED);
            } else {
                Intent retData = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("Rotation", rotationValues[listView.getCheckedItemPosition()]);
                retData.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);

                // The blurb is the label cut to the host's maximum length; with a limit of 10, for
                // example, a 14-character label keeps its first 10 characters.
                if (s.length() > getResources().getInteger(R.integer.twofortyfouram_locale_maximum_blurb_length)) {
                    retData.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", s.substring(0, getResources().getInteger(R.integer.twofortyfouram_locale_maximum_blurb_length)));
                } else {
                    retData.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", s);
                }

                setResult(Activity.RESULT_OK, retData);
            }
        }
        super.finish();
    }
}
