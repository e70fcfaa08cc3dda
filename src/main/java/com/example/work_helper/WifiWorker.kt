/*
 * Periodic background check of the device's Wi-Fi state that warns the user through notifications.
 * doWork runs checkWifiStatus once per run and reports success whatever it found. When Wi-Fi is on
 * but not connected it posts notification 3. When connected to a visible network, it looks up the
 * connected SSID in the latest scan results and posts notification 4 if any matching entry lacks
 * an accepted security type. Both notifications open the app's launch activity when tapped.
 */
package com.example.work_helper

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * WorkManager builds this from the periodic request, and each run calls doWork on a background
 * thread.
 */
class WifiWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
  /**
   * Returns success even after posting a warning, so a warning never makes WorkManager retry the
   * work.
   */
  override fun doWork(): Result {

    checkWifiStatus()

    // Indicate whether the task finished successfully with the Result
    return Result.success()
  }

  /**
   * Asks the package manager for the activity that launches this app, which is null when the
   * package has no launcher activity.
   */
  private fun getLaunchIntent(context: Context): Intent? {
        val packageName = context.packageName
        val packageManager: PackageManager = context.packageManager
        return packageManager.getLaunchIntentForPackage(packageName)
  }

  /**
   * Does nothing when Wi-Fi is off, and it posts only under the fixed ids 3 and 4, so repeated
   * runs replace earlier warnings instead of stacking them.
   */
  fun checkWifiStatus() {
    val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    if (wifiManager.isWifiEnabled) {
        val wifiInfo = wifiManager.connectionInfo
        val ssid = wifiInfo.ssid
        val conn_status = wifiInfo.frequency
        Log.i("WIFI_STATE","SSID: ${wifiInfo.ssid}")

        val launchIntent = getLaunchIntent(applicationContext)
        // FLAG_IMMUTABLE exists only from API 23, so older versions get FLAG_UPDATE_CURRENT alone.
        val flag = if (SDK_INT >= Build.VERSION_CODES.M)
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        else PendingIntent.FLAG_UPDATE_CURRENT

        // Request code 1 with the same launch intent is also used in SyncDataWorker, so the system
        // matches them as one PendingIntent.
        val pending = PendingIntent.getActivity(applicationContext, 1, launchIntent,flag)

        // A frequency of -1 means Wi-Fi is on but not connected
        if (conn_status == -1) {
            // On Android 8+ this posts only if "worker_channel" exists; WorkHelperPlugin creates it
            // when either worker starts.
            val builder =
                NotificationCompat.Builder(applicationContext, "worker_channel")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(true)
                    .setContentTitle("WiFi On")
                    .setContentText("WiFi turned on but not connected to any network.")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pending)

            val notificationManager =
                applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            notificationManager.notify(
                3,
                builder.build()
            )
        } else {
            // Only the latest scan the system holds is read; with an empty list the loop runs zero
            // times and no warning is posted.
            val scanResults = wifiManager.scanResults
            Log.i("WIFI_STATE","SSID HIDDEN: ${wifiInfo.hiddenSSID}")
            // When the connected network hides its SSID the comparison is skipped, so no
            // unsafe-network warning can be posted.
            if (wifiInfo.hiddenSSID == false) {
                Log.i("DEVICES", "${scanResults.size}")
                for (result in scanResults) {
                    // Reset for each entry, so every scan entry for the connected SSID is judged
                    // alone; one secured entry and one open entry with the same name still post
                    // the warning.
                    var safe_network = false
                    // The SSID from connectionInfo is normally wrapped in double quotes while scan
                    // results carry it bare, so the quotes are dropped before comparing.
                    if (ssid.removeSurrounding("\"") == result.SSID) {
                        // These three capability tokens, SAE (WPA3) and EAP (enterprise) count as
                        // safe; any other entry for the connected SSID, such as an open or WEP
                        // network, triggers the warning.
                        if (result.capabilities.contains("[WPA2-PSK-CCMP]") ||
                                result.capabilities.contains("[WPA-PSK-TKIP+CCMP]") ||
                                result.capabilities.contains("[RSN-PSK-CCMP]") ||
                                result.capabilities.contains("SAE") || result.capabilities.contains("EAP"))
                        {
                            // For example, capabilities "[WPA2-PSK-CCMP][ESS]" contain the first
                            // token and count as safe, while "[ESS]" alone matches none and leaves
                            // this false.
                            safe_network = true
                        }
                        if (safe_network == false) {

                            val text =
                                "Turn off Wi-Fi or do not perform any sensitive transactions to avoid data leaks and monetary loss."
                            val builder =
                                NotificationCompat.Builder(
                                    applicationContext,
                                    "worker_channel"
                                )
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setAutoCancel(true)
                                    .setContentTitle("Wi-Fi connected to an unsafe network!")
                                    .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                                    .setContentText(
                                          text
                                    )
                                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                                    .setContentIntent(pending)

                            val notificationManager =
                                applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                            // Every unsafe match shares id 4, so several unsafe entries in one run
                            // leave a single notification.
                            notificationManager.notify(
                                4,
                                builder.build()
                            )
                        }
                    }
                }
            }
        }
    }
  }

}
