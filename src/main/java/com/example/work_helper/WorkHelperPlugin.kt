package com.example.work_helper

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.example.work_helper_example.SyncDataWorker

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.util.concurrent.TimeUnit

/** WorkHelperPlugin */
class WorkHelperPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel
  private lateinit var activity: Activity
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // The channel name must match the one used on the Dart side.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "work_helper")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    // These method names must match the strings invoked from Dart.
    when (call.method) {
      "startWifiWorker" -> {
        startWifiWorker()
        result.success(null)
      }
      "startBluetoothWorker" -> {
        startBluetoothWorker()
        result.success(null)
      }
      "getPlatformVersion" -> {
        result.success("Android ${android.os.Build.VERSION.RELEASE}")
      }
      else -> {
        result.notImplemented()
      }
    }
  }

/**
 * 16 minutes is above WorkManager's 15-minute minimum for periodic work. Each call enqueues a new
 * unnamed request, so calling it twice runs two parallel series.
 */
private fun startWifiWorker() {
    val wifiRequest = PeriodicWorkRequest.Builder(
      WifiWorker::class.java,
    16, // repeating interval
      TimeUnit.MINUTES)
      .build()

    // WifiWorker posts to "worker_channel", so it is created here too when only this worker starts.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val mChannel = NotificationChannel("worker_channel", "worker_channel", NotificationManager.IMPORTANCE_DEFAULT)
      mChannel.description = "scheduled notifications"
      (activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(mChannel)
    }

    // Enqueue the work request
    WorkManager.getInstance()
      .enqueue(wifiRequest)
  }

  private fun  startBluetoothWorker() {
    val bluetoothRequest = PeriodicWorkRequest.Builder(
      SyncDataWorker::class.java,
      16,
      TimeUnit.MINUTES)
      .build()

      // "worker_channel" is created here and in startWifiWorker. Recreating an existing channel
      // keeps the user's settings for it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name = "worker_channel"
                val descriptionText = "scheduled notifications"
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                // The channel ID and its user-visible name are both "worker_channel".
                val mChannel = NotificationChannel(name, name, importance)
                mChannel.description = descriptionText
                // activity is set only in onAttachedToActivity. Reading it before then throws
                // UninitializedPropertyAccessException.
                val notificationManager =
                    activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(mChannel)
            }

    WorkManager.getInstance().enqueue(bluetoothRequest)

  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Clearing the handler stops method calls from reaching this plugin after detach.
    channel.setMethodCallHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
    }
    override fun onDetachedFromActivityForConfigChanges() {}

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)  = onAttachedToActivity(binding)

}
