/*
 * Drives the whole app through one launched activity, so every call shares one engine and one set
 * of plugins. After each call it takes the next started activity, so an intent prints under the
 * call that caused it. The workers enqueued by startWifiWorker and startBluetoothWorker run only
 * after the stream has been read, and the notifications they post are listed before the activity
 * closes. Nothing is asserted.
 */
package com.brisalin.defnce

import android.app.Notification
import android.app.NotificationManager

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: runs the app under Robolectric, its host here, and plays the Dart UI. The device holds one
 * sample installed app; every call of both channels is sent, the stream is listened to, and WorkManager
 * runs the workers. Prints each reply, each activity started and each notification posted.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun run() {
    val context = RuntimeEnvironment.getApplication()
    val sample = "com.example.sample"
    // Camera granted, READ_SMS requested but not granted, and a 2048-byte apk, so the listing and
    // the stream show both granted and ungranted permissions.
    installApp(sample, null, mapOf("android.permission.CAMERA" to true, "android.permission.READ_SMS" to false), size = 2048)

    val controller = launchMainActivity()
    val calls = listOf(
        Triple("application_scanner", "getInstalledApps", null),
        Triple("application_scanner", "launchSettings", mapOf("packageName" to sample)),
        Triple("application_scanner", "getPatchVersion", null),
        Triple("application_scanner", "requestUsagePermission", null),
        Triple("application_scanner", "checkUsagePermission", null),
        Triple("application_scanner", "getUsageStats", null),
        Triple("application_scanner", "unknownMethod", null),
        Triple("work_helper", "getPlatformVersion", null),
        Triple("work_helper", "startWifiWorker", null),
        Triple("work_helper", "startBluetoothWorker", null),
        Triple("work_helper", "unknownMethod", null))
    for ((channel, method, arguments) in calls) {
      println("$channel.$method(${arguments ?: ""}) -> ${show(controller.dart.invokeMethod(channel, method, arguments))}")
      // One intent is taken per call; if a call started two, its second would print under the next
      // call.
      shadowOf(controller.get()).nextStartedActivity?.let {
        println("  started ${it.action} ${it.data ?: ""} flags=0x${Integer.toHexString(it.flags)}")
      }
    }
    val stream = controller.dart.listen("application_scanner_stream", null)
    stream.events.forEach { println("application_scanner_stream event: ${show(it)}") }
    println("application_scanner_stream endOfStream: ${stream.ended}")

    runWorkers()
    val notificationManager = context.getSystemService(NotificationManager::class.java)
    for (notification in shadowOf(notificationManager).allNotifications) {
      println("notification: ${notification.extras.getCharSequence(Notification.EXTRA_TITLE)}")
    }
    controller.pause().stop().destroy()
  }

  /** Byte arrays (the icons) print as <image bytes>. */
  private fun show(reply: Any) = reply.toString().replace(Regex("\\[B@\\w+"), "<image bytes>")
}
