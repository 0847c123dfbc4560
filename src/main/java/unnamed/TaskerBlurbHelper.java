package unnamed;

import android.content.Context;
import android.content.Intent;

public final class TaskerBlurbHelper {
	/**
	 * The breadcrumb the host app passes, followed by this plug-in's name.
	 */
	public static String buildSubtitle(Context context, Intent intent, String name) {
		String breadcrumb = intent == null ? null : intent.getStringExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB");
		return breadcrumb == null ? name : breadcrumb + " > " + name;
	}
}
