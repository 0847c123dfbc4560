/*
 * Collects the parts of the service notification in public fields and on a bare Notification, then
 * build copies them into a platform Notification.Builder and returns the built result. The builder
 * is given the channel only from SDK 26 on. Callers set the icon, when, flags and custom view on
 * the inner notification and the rest through the fields, then call build once everything is set.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Builds the service notification on a channel from the fields RotateService sets.
 */
public final class NotificationSupport {

	public static final class Builder {
		private static final int MAX_LENGTH = 5 * 1024;

		private final Context context;
		private final String channelId;
		/**
		 * Icon, flags, timestamp and custom content view are set on this notification directly.
		 */
		public final Notification notification = new Notification();
		public CharSequence title;
		public CharSequence text;
		public boolean localOnly;
		public PendingIntent contentIntent;
		public int visibility;
		public String category;
		public int priority;

		public Builder(Context context, String channelId) {
			this.context = context;
			this.channelId = channelId;
		}

		/**
		 * Texts longer than 5 * 1024 = 5120 characters are cut to their first 5120; null and
		 * shorter texts are returned as they are.
		 */
		public static CharSequence limitLength(CharSequence text) {
			return text != null && text.length() > MAX_LENGTH ? text.subSequence(0, MAX_LENGTH) : text;
		}

		public final void addFlag(int flag) {
			notification.flags |= flag;
		}

		public final void setWhen(long when) {
			notification.when = when;
		}

		@SuppressWarnings("deprecation")
		public final Notification build() {
			Notification.Builder builder = Build.VERSION.SDK_INT >= 26
					? new Notification.Builder(context, channelId)
					: new Notification.Builder(context);
			builder.setSmallIcon(notification.icon)
					.setContentTitle(title)
					.setContentText(text)
					.setLocalOnly(localOnly)
					.setContentIntent(contentIntent)
					.setVisibility(visibility)
					.setCategory(category)
					.setPriority(priority)
					.setWhen(notification.when)
					.setShowWhen(false);
			if (notification.contentView != null) {
				builder.setContent(notification.contentView);
			}
			Notification result = builder.build();
			// OR-ed rather than assigned, so flags set by the platform builder stay alongside
			// those added through addFlag.
			result.flags |= notification.flags;
			return result;
		}
	}
}
