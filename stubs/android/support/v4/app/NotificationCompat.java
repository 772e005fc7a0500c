// Stand-in for the support library's NotificationCompat, which no registry here serves: the members
// AlarmReceiver calls, on the platform's Notification.Builder and BigTextStyle.
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat {
	/**
	 * Unlike the library's, this is a Notification.Builder subclass.
	 */
	public static class Builder extends Notification.Builder {
		public Builder(Context context) {
			super(context);
		}
		@Override
		public Builder setSmallIcon(int icon) {
			super.setSmallIcon(icon);
			return this;
		}
		@Override
		public Builder setContentTitle(CharSequence title) {
			super.setContentTitle(title);
			return this;
		}
		@Override
		public Builder setContentText(CharSequence text) {
			super.setContentText(text);
			return this;
		}
		@Override
		public Builder setStyle(Notification.Style style) {
			super.setStyle(style);
			return this;
		}
	}
	public static class BigTextStyle extends Notification.BigTextStyle {
	}
}
