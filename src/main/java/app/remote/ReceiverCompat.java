/*
 * Registers a broadcast receiver across Android versions. On T and later it passes
 * RECEIVER_EXPORTED as the receiver flag. Older versions use the two-argument call, which takes no
 * flags.
 */
package app.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.util.PlatformVersion;
import com.google.errorprone.annotations.ResultIgnorabilityUnspecified;

public final class ReceiverCompat extends ContextCompat {

  @ResultIgnorabilityUnspecified
  @Deprecated
  public static Intent registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
    if (PlatformVersion.isAtLeastT()) {
      return context.registerReceiver(
          receiver, filter, PlatformVersion.isAtLeastT() ? Context.RECEIVER_EXPORTED : 0);
    } else {
      return context.registerReceiver(receiver, filter);
    }
  }
}
