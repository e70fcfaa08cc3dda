/*
 * Reports installed apps to Flutter through a method channel named "application_scanner" and an
 * event channel named "application_scanner_stream", and both handlers are registered when the
 * plugin attaches to the engine. Every query goes through the Activity stored by
 * onAttachedToActivity, so calls must arrive after that attachment. The method channel replies
 * once with a list of non-system apps, each with its label, permissions and icon. It also opens
 * settings screens and reports usage access, monthly usage stats and the security patch level.
 * Listening on the event channel instead emits one richer map per user-installed app and then ends
 * the stream.
 */
package com.brisalin.application_scanner

import android.app.Activity
import android.app.AppOpsManager
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.util.Log

import com.sachin.app_permissions.GetFiles

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Calendar

/**
 * One instance serves both channels, so resultMap, methodFlag and pkgAppsList are shared between
 * the streaming scan and the one-shot scan.
 */
class ApplicationScannerPlugin : FlutterPlugin, MethodCallHandler, EventChannel.StreamHandler, ActivityAware, PluginRegistry.ActivityResultListener {
  private lateinit var channel: MethodChannel
  private lateinit var evChannel: EventChannel

  /**
   * Cleared and refilled by each getInstalledPackages call; it holds one map per app that scanned
   * without an exception.
   */
  var resultMap = ArrayList<Any>()
  /**
   * Reset to false at the start of getInstalledPackages and set to true just before replying, so
   * each call replies at most once.
   */
  var methodFlag = false
  var pkgAppsList : List<ApplicationInfo>? = null
  /**
   * Set by onAttachedToActivity. A method call that arrives before that throws
   * UninitializedPropertyAccessException, which onMethodCall turns into an ERROR reply.
   */
  private lateinit var activity: Activity
  /**
   * Each group counts as allowed when any one of its permissions is granted.
   */
  var locPermissions: MutableList<String> = ArrayList(listOf("android.permission.ACCESS_LOCATION_EXTRA_COMMANDS","android.permission.ACCESS_MOCK_LOCATION","android.permission.CONTROL_LOCATION_UPDATES","android.permission.INSTALL_LOCATION_PROVIDER","android.permission.LOCATION_HARDWARE","android.permission.ACCESS_COARSE_LOCATION","android.permission.ACCESS_FINE_LOCATION","android.permission.ACCESS_LOCATION","android.permission.LOCATION"))

  var cameraPermissions: MutableList<String> = ArrayList(listOf("android.permission.CAMERA_DISABLE_TRANSMIT_LED",
          "android.permission.CAMERA_SEND_SYSTEM_EVENTS",
          "android.permission.CAMERA"))

  /**
   * Has a single entry, so micAllowed comes down to one checkPermission call.
   */
  var micPermissions: MutableList<String> = ArrayList(listOf("android.permission.RECORD_AUDIO"))
  var callPermissons: MutableList<String> = ArrayList(listOf("android.permission.BROADCAST_PHONE_ACCOUNT_REGISTRATION",
          "android.permission.CALL_PHONE",
          "android.permission.READ_PHONE_STATE",
          "android.permission.BROADCAST_CALLLOG_INFO",
          "android.permission.CONTROL_INCALL_EXPERIENCE",
          "android.permission.PROCESS_CALLLOG_INFO",
          "android.permission.PROCESS_OUTGOING_CALLS",
          "android.permission.WRITE_CALL_LOG",
          "android.permission.READ_CALL_LOG",
          "android.permission.PROCESS_INCOMING_CALLS"))
  var contactPermissons: MutableList<String> = ArrayList(listOf("android.permission.READ_CONTACTS","android.permission.WRITE_CONTACTS"))

  var smsPermissons: MutableList<String> = ArrayList(listOf("android.permission.BROADCAST_SMS",
          "android.permission.CARRIER_FILTER_SMS",
          "android.permission.SEND_SMS_NO_CONFIRMATION",
          "android.permission.WRITE_SMS",
          "android.permission.SEND_SMS",
          "android.permission.READ_SMS",
          "android.permission.RECEIVE_SMS"))
  /**
   * Dart code must use these same two channel names to reach this instance's handlers.
   */
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "application_scanner")
    channel.setMethodCallHandler(this)
    evChannel = EventChannel(flutterPluginBinding.binaryMessenger, "application_scanner_stream")
    evChannel.setStreamHandler(this)
  }

  /**
   * The whole scan runs synchronously inside this callback, so every event and the end of the
   * stream are sent before onListen returns; arguments are ignored.
   */
  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    streamInstalledPackages(events)
  }

  private fun streamInstalledPackages(events: EventChannel.EventSink?) {
    val packageManager = activity.packageManager
    val apps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
    pkgAppsList = apps
    for (pkgAppInfo in apps) {
      val pkgName = pkgAppInfo.packageName
      // Together with the next line, this drops preinstalled and updated system apps, so only
      // user-installed apps produce events.
      if (pkgAppInfo.flags and ApplicationInfo.FLAG_SYSTEM > 0) continue
      if (pkgAppInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP > 0) continue

      // Any exception for one package, such as NameNotFoundException when the app was removed
      // during the scan, silently drops that package and the loop goes on.
      try {
        val icon: Drawable = packageManager.getApplicationIcon(pkgName)
        val bitmap = getBitmapFromDrawable(icon)
        val app_icon = ByteArrayOutputStream()
        // PNG is lossless, so compress ignores the quality value 20 and the bytes hold the
        // full-quality icon.
        bitmap?.compress(Bitmap.CompressFormat.PNG , 20 , app_icon)
        val iconBytes = app_icon.toByteArray()

        val title = packageManager.getApplicationLabel(
                packageManager.getApplicationInfo(
                        pkgName,
                        PackageManager.GET_META_DATA
                )
        )

        val pkgPermissions = GetFiles.getPermissions(packageManager, pkgAppInfo)
        val appInfo = packageManager.getApplicationInfo(pkgName, 0)
        // publicSourceDir is the base APK, so "size" is that file's length in bytes; File.length
        // gives 0 if the path can't be read.
        val file = File(appInfo.publicSourceDir)
        // Each group flag below calls checkPermission once per list entry until one is granted, so
        // a single app can cost up to 9 location, 3 camera, 1 mic, 10 call, 2 contact and 7 SMS
        // lookups.
        val data = mapOf(
                "name" to title,
                "packageName" to pkgName,
                "permissions" to pkgPermissions.toMutableList(),
                "grantedPermissions" to getGrantedPermissions(pkgName).toMutableList(),
                "icon" to iconBytes,
                "size" to file.length(),
                "verified" to verifyInstallerId(pkgName),
                "installer" to getInstallerId(pkgName),
                "locAllowed" to locAllowed(pkgName),
                "micAllowed" to micAllowed(pkgName),
                "smsAllowed" to smsAllowed(pkgName),
                "callAllowed" to callAllowed(pkgName),
                "contactAllowed" to contactAllowed(pkgName),
                "cameraAllowed" to cameraAllowed(pkgName)
        );

        // With a null sink the map is built and then discarded.
        events?.success(data)
      } catch (ex: java.lang.Exception) {
      }

    }
    // Sent even when every package was skipped, so the listener sees an empty stream that
    // completes.
    events?.endOfStream()
  }

  /**
   * Walks requestedPermissions and requestedPermissionsFlags together, since they share indices.
   * For example, requested [CAMERA, INTERNET] with the GRANTED bit clear for the first and set for
   * the second gives [INTERNET].
   */
  fun getGrantedPermissions(appPackage: String): List<String> {
    val packageManager = activity.packageManager
    val permissionList: MutableList<String> = ArrayList()

    try {
      val packageInfo = packageManager.getPackageInfo(
              appPackage,
              PackageManager.GET_PERMISSIONS
      )
      // An app that requests no permissions has a null requestedPermissions, so !! throws and the
      // catch returns the empty list; a package that isn't installed ends the same way.
      for (i in packageInfo.requestedPermissions!!.indices) {
        if (packageInfo.requestedPermissionsFlags!![i] and
                PackageInfo.REQUESTED_PERMISSION_GRANTED != 0
        ) {
          permissionList.add(packageInfo.requestedPermissions!![i])
        }
      }
    } catch (e: Exception) {
    }
    return permissionList
  }

  /**
   * Returns true at the first group entry the package holds. checkPermission answers
   * PERMISSION_DENIED for names the package never requested, so those entries just fail.
   */
  private fun smsAllowed(packageName: String): Boolean {
    for (permString in smsPermissons) {
      val permAllowed = isPermAllowed(permString, packageName)
      if (permAllowed == PackageManager.PERMISSION_GRANTED) {
        return true
      }
    }
    return false
  }

  /**
   * An app granted only coarse location returns true at the sixth entry, after five checks fail.
   */
  private fun locAllowed(packageName: String): Boolean {
    for (permString in locPermissions) {
      val permAllowed = isPermAllowed(permString, packageName)
      if (permAllowed == PackageManager.PERMISSION_GRANTED) {
        return true
      }
    }
    return false
  }

  private fun micAllowed(packageName: String): Boolean {
    for (permString in micPermissions) {
      val permAllowed = isPermAllowed(permString, packageName)
      if (permAllowed == PackageManager.PERMISSION_GRANTED) {
        return true
      }
    }
    return false
  }

  /**
   * READ_PHONE_STATE is the third entry, so an app that holds only it counts as call-allowed.
   */
  private fun callAllowed(packageName: String): Boolean {
    for (permString in callPermissons) {
      val permAllowed = isPermAllowed(permString, packageName)
      if (permAllowed == PackageManager.PERMISSION_GRANTED) {
        return true
      }
    }
    return false
  }

  private fun contactAllowed(packageName: String): Boolean {
    for (permString in contactPermissons) {
      val permAllowed = isPermAllowed(permString, packageName)
      if (permAllowed == PackageManager.PERMISSION_GRANTED) {
        return true
      }
    }
    return false
  }

  private fun cameraAllowed(packageName: String): Boolean {
    for (permString in cameraPermissions) {
      val permAllowed = isPermAllowed(permString, packageName)
      if (permAllowed == PackageManager.PERMISSION_GRANTED) {
        return true
      }
    }
    return false
  }

  /**
   * Returns the raw PERMISSION_GRANTED or PERMISSION_DENIED code rather than a Boolean, and each
   * group check compares it itself.
   */
  private fun isPermAllowed(permName: String, packageName: String): Int {
    val packageManager: PackageManager = activity.packageManager
    return packageManager.checkPermission(permName, packageName)
  }

  /**
   * getInstallerPackageName gives null for a package with no recorded installer, and Kotlin's
   * toString on that null yields the text "null", which is in the list, so such apps count as
   * verified. The call throws IllegalArgumentException for a package that isn't installed.
   */
  fun verifyInstallerId(packageName: String): Boolean {
    // A list with valid installers package name
    val validInstallers: List<String> = ArrayList(listOf("com.android.vending", "com.google.android.feedback","null",""," ","com.huawei.appmarket","com.sec.android.app.samsungapps",
    "com.xiaomi.mipicks","com.amazon.venezia","com.oppo.market","com.heytap.market","com.bbk.appstore","system","com.xiaomi.discover","com.xiaomi.market","com.xiaomi.channel"))
    // The package name of the app that installed the given package
    val installer: String = activity.packageManager.getInstallerPackageName(packageName).toString()

    // true if the package came from one of the listed installers
    return installer in validInstallers;
  }

  /**
   * Uses the same lookup as verifyInstallerId, so a package with no installer is reported as the
   * string "null".
   */
  fun getInstallerId(packageName: String): String {
    return activity.packageManager.getInstallerPackageName(packageName).toString()
  }
  /**
   * Any exception thrown inside a branch before it replies becomes one ERROR reply carrying the
   * exception's text.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    try {
      if (call.method == "getInstalledApps") {
        getInstalledPackages(result)
      } else if(call.method == "launchSettings") {
        // The argument is read as Any and turned into text for the package: URI. A missing
        // argument skips the launch but still replies success.
        val packageName = call.argument<Any>("packageName")
        packageName?.let { startInstalledAppDetailsActivity(it) }
        result.success(null)
      } else if (call.method == "getPatchVersion") {
        getPatchVersion(result)
      } else if(call.method == "requestUsagePermission") {
        openAppUsageSettings()
        result.success(null)
      } else if(call.method == "checkUsagePermission") {
        checkUsagePermAllowed(result)
      } else if(call.method == "getUsageStats") {
        getUsageStats(result)
      } else {
        result.notImplemented()
      }
    } catch (ex: java.lang.Exception) {
      result.error("ERROR", ex.toString(), null)
    }
  }


  /**
   * For an argument of "com.example.app" the intent data becomes "package:com.example.app", which
   * opens that app's system info screen.
   */
  fun startInstalledAppDetailsActivity(packageName : Any) {
    val intent = Intent()
    intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
    intent.addCategory(Intent.CATEGORY_DEFAULT)

    // Jump to App Info page from the specified package name
    intent.data = Uri.parse("package:" + packageName)

    // Make it as a new task
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // This flag and the next keep the settings screen out of the back stack and the recents list
    // once the user leaves it.
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)

    // Start the activity
    activity.startActivity(intent)
  }

  /**
   * Only opens the system screen and sends back no result. Whether access was granted must be
   * checked afterwards through checkUsagePermission.
   */
  fun openAppUsageSettings() {
    val intent = Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS)
    activity.startActivity(intent)
  }

  /**
   * Checks this app's own uid and package, not the scanned apps. Only MODE_ALLOWED counts, so
   * MODE_DEFAULT is reported as false.
   */
  fun checkUsagePermAllowed(result: Result) {
    val aom = activity.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
    val mode = aom.checkOpNoThrow(
      AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
      activity.packageName
    )
    result.success(mode == AppOpsManager.MODE_ALLOWED)
  }

  /**
   * The window runs from two months ago until now. Monthly buckets that touch it can list one
   * package more than once, and the list is empty when usage access is not granted.
   */
  private fun getUsageStats(result: Result) {
    val cal: Calendar = Calendar.getInstance()
    cal.add(Calendar.MONTH, -2)
    val usageStatsManager : UsageStatsManager = activity.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
    val usageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_MONTHLY, cal.timeInMillis, System.currentTimeMillis())

    var usageStatsMap = ArrayList<Any>()
    for(stats:UsageStats in usageStats) {
      val data = mapOf(
        "packageName" to stats.packageName,
        "lastUsedTimeInMillis" to stats.lastTimeUsed,
        "totalTimeForegroundInMillis" to stats.totalTimeInForeground
      )
      usageStatsMap.add(data);
    }
    result.success(usageStatsMap)
  }

  /**
   * Returns the platform security patch string on API 23 and up. Below that it reads a system
   * property, and if that is absent the !! throws and the catch replies "Unknown".
   */
  private fun getPatchVersion(result: Result) {
    var patch = "Unknown"
    try {
      patch = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        Build.VERSION.SECURITY_PATCH
      } else {
        System.getProperty("ro.build.version.security_patch")!!
      }
      result.success(patch)
    } catch (ex:java.lang.Exception) {
      result.success(patch)
    }
  }
  override fun onDetachedFromActivity() {
  }

  /**
   * Runs the full attach path again, replacing activity and registering this listener on the new
   * binding.
   */
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    onAttachedToActivity(binding)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    Log.d(ContentValues.TAG,"Attaching to Activity")
    activity = binding.activity
    binding.addActivityResultListener(this)
  }

  override fun onDetachedFromActivityForConfigChanges() {
  }

  /**
   * Only FLAG_SYSTEM is checked here. The method reply carries just the name, permissions and
   * icon, unlike the richer streamed map.
   */
  private fun getInstalledPackages(result: Result) {
    resultMap.clear()
    methodFlag = false
    val packageManager = activity.packageManager
    val apps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
    pkgAppsList = apps
    for (pkgAppInfo in apps) {
      val pkgName = pkgAppInfo.packageName
      if (pkgAppInfo.flags and ApplicationInfo.FLAG_SYSTEM > 0) continue

      try {
        val icon: Drawable = packageManager.getApplicationIcon(pkgName)
        val bitmap = getBitmapFromDrawable(icon)
        val app_icon = ByteArrayOutputStream()
        // JPEG at quality 20 is lossy and has no alpha channel, so transparent parts of an icon
        // come out filled.
        bitmap?.compress(Bitmap.CompressFormat.JPEG, 20, app_icon)
        val iconBytes = app_icon.toByteArray()

        val title = packageManager.getApplicationLabel(
                packageManager.getApplicationInfo(
                        pkgName,
                        PackageManager.GET_META_DATA
                )
        )

        val pkgPermissions = GetFiles.getPermissions(packageManager, pkgAppInfo)
        val dataDetails = mapOf(
                "name" to title,
                "permissions" to pkgPermissions.toMutableList(),
                "icon" to iconBytes
        );
        resultMap.add(dataDetails)

      } catch (ex: java.lang.Exception) {
      }

    }
    // The single reply comes after the whole loop, so the Dart call waits until every app is
    // processed. An exception from result.success is logged and not rethrown.
    try {
      if (!methodFlag) {
        methodFlag = true
        result.success(resultMap)
      }
    } catch (ex: Exception) {
      Log.d("ER IS ",ex.toString())
    }
  }

  /**
   * Draws the drawable at its intrinsic size. createBitmap throws IllegalArgumentException when
   * the width or height is zero or negative, as with drawables that have no intrinsic size, and
   * the caller's catch then skips that app.
   */
  private fun getBitmapFromDrawable(drawable: Drawable): Bitmap? {
    val bmp = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    drawable.setBounds(0, 0, canvas.width, canvas.height)
    drawable.draw(canvas)
    return bmp
  }

  private fun isSystemPackage(pkgInfo: ApplicationInfo): Boolean {
    return pkgInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0
  }
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  /**
   * Cancelling cannot stop a scan, since onListen finishes the whole scan before it returns.
   */
  override fun onCancel(arguments: Any?) {

  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    return true
  }
}
