/*
 * Periodic background check of Bluetooth and screen-lock state that posts a warning notification
 * for each risky finding. doWork calls checkBluetooth and then checkScreenLock, and the run always
 * reports success. The two checks share no state, so each one can post a notification on its own.
 * checkBluetooth warns under id 1 when Bluetooth is on but no headset, A2DP or GATT connection
 * exists, and checkScreenLock warns under id 2 when no secure lock is set. Both notifications go
 * to "worker_channel" and open the app's launch activity when tapped.
 */
package com.example.work_helper_example

import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.example.work_helper.R

/**
 * WorkManager builds this from the periodic request, and doWork runs on a background thread each
 * period.
 */
class SyncDataWorker(appContext: Context,
                     workerParams: WorkerParameters) : Worker(appContext, workerParams) {

  override fun doWork(): Result {

    checkBluetooth()
    // An early return inside checkBluetooth ends only that check, so the screen-lock check still
    // runs.
    checkScreenLock(applicationContext)

    // Indicate whether the task finished successfully with the Result
    return Result.success()
  }


  /**
   * Returns null when the app has no launcher activity.
   */
  private fun getLaunchIntent(context: Context): Intent? {
        val packageName = context.packageName
        val packageManager: PackageManager = context.packageManager
        return packageManager.getLaunchIntentForPackage(packageName)
    }

  fun checkBluetooth() {
    // A device without Bluetooth gives a null adapter, and the elvis return ends the check with no
    // notification.
    val adapter = (applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter ?: return
    Log.i("ADAPTER ON",adapter.isEnabled.toString() )
    // A disabled adapter posts nothing, because the warning is only about Bluetooth left on.
    if (adapter.isEnabled) {
            val conn_status_headset = adapter.getProfileConnectionState(BluetoothProfile.HEADSET)
            val conn_status_headphone = adapter.getProfileConnectionState(BluetoothProfile.A2DP)
            val conn_status_gatt = adapter.getProfileConnectionState(BluetoothProfile.GATT)

            // All three must be disconnected; a connected or connecting state on any one profile,
            // such as a headset in STATE_CONNECTED, suppresses the warning.
            if (conn_status_headset ==  BluetoothProfile.STATE_DISCONNECTED &&
                conn_status_headphone == BluetoothProfile.STATE_DISCONNECTED &&
                conn_status_gatt == BluetoothProfile.STATE_DISCONNECTED) {
                // Logs the three states side by side, giving "000" here since STATE_DISCONNECTED
                // is 0.
                Log.i("CONN STATUS", "${conn_status_headset}${conn_status_headphone}${conn_status_gatt}")
                
                val launchIntent = getLaunchIntent(applicationContext)
                val flag = if (SDK_INT >= Build.VERSION_CODES.M)
                       PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                else PendingIntent.FLAG_UPDATE_CURRENT

                // Request code 1 with this launch intent matches the PendingIntent built in
                // checkScreenLock and WifiWorker, so the system treats all three as one.
                val pending = PendingIntent.getActivity(applicationContext, 1, launchIntent, flag)

                val text = "Turn off Bluetooth when not using it to stop receiving unwanted content or prevent stealing of data."
                val builder =
                NotificationCompat.Builder(applicationContext, "worker_channel")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(true)
                    .setContentTitle("Bluetooth is ON but is not used!")
                    .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                    .setContentText(text)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pending)

                val notificationManager =
                applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                // Id 1 differs from the screen-lock id 2 and the Wi-Fi ids 3 and 4, so warnings of
                // different kinds never replace each other.
                notificationManager.notify(
                1,
                builder.build()
                )
            }
    }

  }

  /**
   * Builds the tap intent first and then picks the lock check by API level, and both branches post
   * the same notification under id 2.
   */
  private fun checkScreenLock(context: Context) {
    val keyguardManager =
      context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

    val launchIntent = getLaunchIntent(applicationContext)
    val flag = if (SDK_INT >= Build.VERSION_CODES.M)
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    else PendingIntent.FLAG_UPDATE_CURRENT

    val pending = PendingIntent.getActivity(applicationContext, 1, launchIntent,flag)
    val text = "Enable screen lock on your smartphone to prevent unauthorized access to your device and data."
    // isDeviceSecure exists only from API 23, so older versions fall back to isKeyguardSecure.
    if (SDK_INT >= Build.VERSION_CODES.M) {
      if (!keyguardManager.isDeviceSecure) {

                val builder =
                NotificationCompat.Builder(applicationContext, "worker_channel")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(true)
                    .setContentTitle("Screen lock is not enabled!")
                    .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                    .setContentText(text)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pending)


                val notificationManager =
                applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                // The fixed id 2 lets a later run replace this warning instead of stacking
                // another.
                notificationManager.notify(
                2,
                builder.build()
                )
            }
    } else {
        // Below API 23, the same text and id 2 are posted as on newer versions, so only one
        // screen-lock warning is ever shown at a time.
        if (!keyguardManager.isKeyguardSecure) {

                val builder =
                NotificationCompat.Builder(applicationContext, "worker_channel")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(true)
                    .setContentTitle("Screen lock is not enabled!")
                    .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                    .setContentText(text)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pending)


                val notificationManager =
                applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                notificationManager.notify(
                2,
                builder.build()
                )
            }
    }
    
  }
}
