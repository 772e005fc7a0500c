// Stand-in for the support library's WakefulBroadcastReceiver, which no registry here serves:
// AlarmReceiver uses it only as a BroadcastReceiver.
package android.support.v4.content;

import android.content.BroadcastReceiver;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
}
