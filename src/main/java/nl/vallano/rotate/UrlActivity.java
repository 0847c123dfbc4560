/*
 * Handles a link opened in the app and acts only on URIs with exactly three path segments. The
 * third segment chooses between requesting a license by email and storing a key taken from the
 * query. The activity shows nothing and then finishes.
 */
package nl.vallano.rotate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.List;

import unnamed.LicenseChecker;

public class UrlActivity extends Activity {

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        LicenseChecker analytics = LicenseChecker.getInstance(this);
        Uri url = getIntent().getData();
        List<String> segs = url.getPathSegments();
        if (segs.size() == 3) {
            if (segs.get(2).equals(new String(new byte[]{}))) {
                // Builds a mailto chooser whose body is the formatted license text, filled with
                // the builder for this URL plus the encoded device hash added as a query
                // parameter.
                Intent dialog = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto",
                                analytics.context.getString(R.string.email_license_address), null));
                dialog.putExtra(Intent.EXTRA_SUBJECT,
                        analytics.context.getString(R.string.email_license_subject));
                dialog.putExtra(Intent.EXTRA_TEXT,
                        String.format(analytics.context.getString(R.string.email_license_text),
                                url.buildUpon().appendQueryParameter("",
                                        Uri.encode(analytics.getDeviceHash()))));
                dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                analytics.context.startActivity(Intent.createChooser(dialog, null)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (segs.get(2).equals(new String(new byte[]{}))) {
                // The key from the query is stored under LicenseChecker.hashPrefKey, the checker
                // state is refreshed, and the settings screen is opened; a null key stores
                // nothing.
                String key = Uri.decode(url.getQueryParameter(new String(new byte[]{})));
                if (key != null) {
                    PreferenceManager.getDefaultSharedPreferences(analytics.context).edit()
                            .putString(LicenseChecker.hashPrefKey, key).apply();
                    analytics.updateState(null, false);
                    analytics.context.startActivity(new Intent(analytics.context, RotateSettingsActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        }
        finish();
    }
}
