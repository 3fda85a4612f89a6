// Stand-in for the support library's NotificationCompat, kept under the shrunk member names that
// ShowNotification uses; the builder hands each call on to android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {
	public static class Builder {
		private final Notification.Builder builder;

		public Builder(Context context) {
			builder = new Notification.Builder(context);
		}

		/** Auto cancel. */
		public Builder a(boolean autoCancel) {
			builder.setAutoCancel(autoCancel);
			return this;
		}

		/** Content intent. */
		public Builder a(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		/** Content title. */
		public Builder a(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		/** Content text. */
		public Builder b(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		/** Defaults. */
		public Builder a(int defaults) {
			builder.setDefaults(defaults);
			return this;
		}

		/** Small icon. */
		public Builder b(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		/** Ticker. */
		public Builder c(CharSequence ticker) {
			builder.setTicker(ticker);
			return this;
		}

		/** When. */
		public Builder a(long when) {
			builder.setWhen(when);
			return this;
		}

		/** Builds the notification. */
		public Notification a() {
			return builder.build();
		}
	}
}
