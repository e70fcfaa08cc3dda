/*
 * Robolectric tests of the work_helper channel and its two workers. The start methods are called
 * on a freshly launched activity, which must create the notification channel and a 16-minute
 * periodic request tagged with the worker's class name; WorkManager then runs that request.
 * Separately, each worker is built with TestWorkerBuilder and run directly against shadowed Wi-Fi,
 * Bluetooth and keyguard state. Each warning is a notification with a fixed id from 1 to 4, read
 * back through title().
 */
package com.brisalin.defnce

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.net.wifi.WifiManager
import android.os.Build

import androidx.work.Worker
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder

import com.example.work_helper.WifiWorker
import com.example.work_helper_example.SyncDataWorker

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo

import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WorkHelperPluginTest {
  private val context = RuntimeEnvironment.getApplication()
  private val notificationManager = context.getSystemService(NotificationManager::class.java)!!
  private val wifiManager = context.getSystemService(WifiManager::class.java)!!

  /**
   * Each call launches a fresh MainActivity, so the plugin is attached to a live activity.
   */
  private fun call(method: String) = launchMainActivity().dart.invokeMethod("work_helper", method, null)

  /** Calls [method], which answers success, creates "worker_channel" and enqueues [worker] every 16 minutes; then runs it. */
  private fun startAndRun(method: String, worker: Class<*>) {
    assertEquals("success", call(method).status)
    assertEquals("scheduled notifications", notificationManager.getNotificationChannel("worker_channel").description)
    val work = WorkManager.getInstance(context).getWorkInfosByTag(worker.name).get()
    assertTrue(work.any { it.periodicityInfo?.repeatIntervalMillis == TimeUnit.MINUTES.toMillis(16) })
    runWorkers()
  }

  /** The title of the notification with this id, after checking that it opens the app's launch activity. */
  private fun title(id: Int): String? {
    val notification = shadowOf(notificationManager).getNotification(id) ?: return null
    assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
    return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString()
  }

  private fun <W : Worker> runWorker(worker: Class<W>) {
    // Cleared first, so the titles and the count checked afterwards come only from this run.
    notificationManager.cancelAll()
    // The executor runs each task on the calling thread and doWork is called directly, so the
    // worker has finished when this returns; its result is not looked at.
    TestWorkerBuilder.from(context, worker, { it.run() }).build().doWork()
  }

  @Test
  fun getPlatformVersionGivesTheAndroidRelease() {
    assertEquals("Android ${Build.VERSION.RELEASE}", call("getPlatformVersion").value)
  }

  @Test
  fun startWifiWorkerCreatesTheChannelAndEnqueuesAPeriodicWifiWorkerThatRuns() {
    startAndRun("startWifiWorker", WifiWorker::class.java)
    assertEquals("WiFi On", title(3))
  }

  @Test
  fun startBluetoothWorkerCreatesTheChannelAndEnqueuesAPeriodicSyncDataWorkerThatRuns() {
    startAndRun("startBluetoothWorker", SyncDataWorker::class.java)
    assertEquals("Screen lock is not enabled!", title(2))
  }

  @Test
  fun otherMethodsAreNotImplemented() {
    assertEquals("notImplemented", call("startGpsWorker").status)
  }

  @Test
  fun wifiWorkerWarnsOfAnUnconnectedOrUnsafeNetwork() {
    runWorker(WifiWorker::class.java)
    assertEquals("WiFi On", title(3))

    val connection = ShadowWifiInfo.newInstance()
    shadowOf(connection).setSSID("Cafe")
    shadowOf(connection).setFrequency(2412)
    shadowOf(wifiManager).setConnectionInfo(connection)
    // Connected to "Cafe" at 2412 MHz, whose only scan result has capabilities "[ESS]" with no
    // security, so the worker posts the unsafe warning under id 4 instead of id 3.
    shadowOf(wifiManager).setScanResults(listOf(ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:55", "[ESS]", -50, 2412)))
    runWorker(WifiWorker::class.java)
    assertEquals("Wi-Fi connected to an unsafe network!", title(4))
    assertNull(title(3))

    // Safe: WPA2, WPA3 or enterprise; open networks that are hidden or named within "Cafe" are others.
    for (safe in listOf("[WPA2-PSK-CCMP][ESS]", "[RSN-SAE-CCMP][ESS]", "[WPA2-EAP/SHA1-CCMP][RSN-EAP/SHA1-CCMP][ESS]")) {
      shadowOf(wifiManager).setScanResults(listOf(ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:55", safe, -50, 2412),
          ShadowScanResult.newInstance("", "00:11:22:33:44:66", "[ESS]", -60, 2412),
          ShadowScanResult.newInstance("Caf", "00:11:22:33:44:77", "[ESS]", -70, 2412)))
      // In each round the connected network's scan entry carries one of the three secured
      // capability strings, so id 4 must not be posted.
      runWorker(WifiWorker::class.java)
      assertNull(title(4))
    }

    // Wi-Fi is off and the connection is empty: the worker must post nothing at all, not even id
    // 3.
    wifiManager.isWifiEnabled = false
    shadowOf(wifiManager).setConnectionInfo(ShadowWifiInfo.newInstance())
    runWorker(WifiWorker::class.java)
    assertEquals(0, shadowOf(notificationManager).size())
  }

  @Test
  fun syncDataWorkerWarnsOfIdleBluetoothAndNoScreenLock() {
    val adapter = shadowOf(context.getSystemService(BluetoothManager::class.java)!!.adapter)
    // An enabled adapter with no profile connected, and a keyguard that is not secure by default,
    // give warnings 1 and 2.
    adapter.setEnabled(true)
    runWorker(SyncDataWorker::class.java)
    assertEquals("Bluetooth is ON but is not used!", title(1))
    assertEquals("Screen lock is not enabled!", title(2))

    // An A2DP connection and a secure device lock remove both warnings.
    adapter.setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED)
    shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
    runWorker(SyncDataWorker::class.java)
    assertEquals(0, shadowOf(notificationManager).size())
  }
}
