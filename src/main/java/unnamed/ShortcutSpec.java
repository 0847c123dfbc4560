/*
 * Holds the data of one shortcut in public fields. The builder fills only context and id, and
 * everything else, including icon and intents, is set on spec directly.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class ShortcutSpec {
	public Context context;
	public String id;
	public CharSequence label;
	public CharSequence longLabel;
	public CharSequence disabledMessage;
	public IconSpec icon;
	public Intent[] intents;
	public ComponentName activity;

	public static final class ShortcutSpecBuilder {
		public final ShortcutSpec spec = new ShortcutSpec();

		public ShortcutSpecBuilder(Context context, String id) {
			spec.context = context;
			spec.id = id;
		}
	}
}
