/*
 * Robolectric tests of the application_scanner method channel and its application_scanner_stream
 * event channel. They are driven through the stub DartExecutor, which runs the plugin's handler at
 * once and returns its Reply or Events. A test that needs fake apps first runs installApps and
 * then launches MainActivity, so the plugin is attached to a live activity. Assertions read the
 * reply's status and value, and the intents or shadowed system services that the call left behind.
 */
package com.brisalin.defnce

import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings

import com.brisalin.application_scanner.ApplicationScannerPlugin

import io.flutter.embedding.engine.FlutterEngine

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager

@RunWith(RobolectricTestRunner::class)
class ApplicationScannerPluginTest {
  private val context = RuntimeEnvironment.getApplication()
  /**
   * Compared with the first two bytes of an icon from getInstalledApps; png is compared with the
   * first four bytes of a stream icon, so the two paths encode icons differently.
   */
  private val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte())
  private val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())

  /**
   * Four packages. store comes from com.android.vending, with three permissions granted, READ_SMS
   * requested but not granted, and a 1234-byte apk. unknown comes from another installer, and
   * sideloaded has no installer and no permissions. system is flagged FLAG_SYSTEM, and no listing
   * may include it.
   */
  private fun installApps() {
    installApp("com.example.store", "com.android.vending", mapOf(
        "android.permission.CAMERA" to true,
        "android.permission.RECORD_AUDIO" to true,
        "android.permission.ACCESS_FINE_LOCATION" to true,
        "android.permission.READ_SMS" to false), size = 1234)
    installApp("com.example.unknown", "com.unknown.market", mapOf(
        "android.permission.SEND_SMS" to true,
        "android.permission.READ_PHONE_STATE" to true,
        "android.permission.WRITE_CONTACTS" to true))
    installApp("com.example.sideloaded", null, emptyMap())
    installApp("com.example.system", null, mapOf("android.permission.CAMERA" to true), ApplicationInfo.FLAG_SYSTEM)
  }

  /**
   * Each use launches another MainActivity, with its own engine and plugin; tests that inspect
   * started intents launch the activity themselves to keep hold of it.
   */
  private fun call(method: String, arguments: Any? = null) =
      launchMainActivity().dart.invokeMethod("application_scanner", method, arguments)

  @Test
  fun getInstalledAppsListsNonSystemAppsWithPermissionsAndJpegIcons() {
    installApps()
    val controller = launchMainActivity()
    // This first reply is dropped; only the second call's reply is checked, so a repeated call
    // must list the same apps.
    controller.dart.invokeMethod("application_scanner", "getInstalledApps", null)
    @Suppress("UNCHECKED_CAST")
    val apps = controller.dart.invokeMethod("application_scanner", "getInstalledApps", null).value as List<Map<String, Any>>

    assertEquals(listOf("com.example.sideloaded label", "com.example.store label", "com.example.unknown label"),
        apps.map { it["name"].toString() }.sorted())
    val store = apps.single { it["name"].toString() == "com.example.store label" }
    assertEquals(listOf("android.permission.CAMERA", "android.permission.RECORD_AUDIO",
        "android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_SMS"), store["permissions"])
    assertArrayEquals(jpeg, (store["icon"] as ByteArray).copyOf(2))
  }

  @Test
  fun launchSettingsOpensAppDetailsOnlyForAGivenPackage() {
    val controller = launchMainActivity()
    assertEquals("success", controller.dart.invokeMethod("application_scanner", "launchSettings", mapOf("packageName" to "com.example.store")).status)
    val intent = shadowOf(controller.get()).nextStartedActivity
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
    assertEquals(Uri.parse("package:com.example.store"), intent.data)
    // Masked with the same three flags, so other flags the plugin adds are allowed while each of
    // these must be set.
    val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
    assertEquals(flags, intent.flags and flags)

    assertEquals("success", controller.dart.invokeMethod("application_scanner", "launchSettings", emptyMap<String, Any>()).status)
    assertNull(shadowOf(controller.get()).nextStartedActivity)
  }

  @Test
  fun getPatchVersionGivesTheSecurityPatch() {
    assertEquals(Build.VERSION.SECURITY_PATCH, call("getPatchVersion").value)
  }

  @Test
  fun requestUsagePermissionOpensUsageAccessSettings() {
    val controller = launchMainActivity()
    assertEquals("success", controller.dart.invokeMethod("application_scanner", "requestUsagePermission", null).status)
    assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(controller.get()).nextStartedActivity.action)
  }

  @Test
  fun checkUsagePermissionIsTrueOnlyWhenUsageStatsAreAllowed() {
    val appOps = shadowOf(context.getSystemService(AppOpsManager::class.java))
    // Set for this app's own uid and package: MODE_ALLOWED must give true and MODE_IGNORED false.
    appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)
    assertEquals(true, call("checkUsagePermission").value)
    appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, AppOpsManager.MODE_IGNORED)
    assertEquals(false, call("checkUsagePermission").value)
  }

  @Test
  fun getUsageStatsGivesMonthlyStatsOfTheLastTwoMonths() {
    val now = System.currentTimeMillis()
    // One day of usage ending a second ago, filed under INTERVAL_MONTHLY only, so the plugin must
    // query monthly stats over a range that includes the last day.
    val stats = ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
        .setPackageName("com.example.store")
        .setFirstTimeStamp(now - 86_400_000L)
        .setLastTimeStamp(now - 1000)
        .setLastTimeUsed(now - 5000)
        .setTotalTimeInForeground(60_000)
        .build()
    shadowOf(context.getSystemService(UsageStatsManager::class.java)).addUsageStats(UsageStatsManager.INTERVAL_MONTHLY, stats)

    // lastUsedTimeInMillis comes from setLastTimeUsed (now - 5000), and the foreground time must
    // be a Long: an Int 60000 would make the maps unequal.
    assertEquals(listOf(mapOf("packageName" to "com.example.store", "lastUsedTimeInMillis" to now - 5000,
        "totalTimeForegroundInMillis" to 60_000L)), call("getUsageStats").value)
  }

  @Test
  fun otherMethodsAreNotImplemented() {
    assertEquals("notImplemented", call("getBatteryLevel").status)
  }

  @Test
  fun aCallThatFailsIsAnsweredWithAnError() {
    // An engine with no activity attached: the plugin's calls need the activity.
    val engine = FlutterEngine()
    engine.plugins.add(ApplicationScannerPlugin())
    // The stub lets a handler's exception escape invokeMethod, so this status means the plugin
    // caught the failure and answered with error.
    assertEquals("error", engine.dartExecutor.invokeMethod("application_scanner", "getInstalledApps", null).status)
  }

  @Test
  fun streamSendsOneEventPerNonSystemAppThenEnds() {
    installApps()
    // onListen runs within listen, so every event and the end of the stream are recorded by the
    // time it returns.
    val stream = launchMainActivity().dart.listen("application_scanner_stream", null)
    assertTrue(stream.ended)
    @Suppress("UNCHECKED_CAST")
    val apps = (stream.events as List<Map<String, Any>>).associateBy { it["packageName"] }
    assertEquals(setOf("com.example.store", "com.example.unknown", "com.example.sideloaded"), apps.keys)

    val store = apps.getValue("com.example.store")
    assertEquals(setOf("name", "packageName", "permissions", "grantedPermissions", "icon", "size", "verified",
        "installer", "locAllowed", "micAllowed", "smsAllowed", "callAllowed", "contactAllowed", "cameraAllowed"), store.keys)
    assertEquals("com.example.store label", store["name"].toString())
    assertEquals(4, (store["permissions"] as List<*>).size)
    // Only the requested permissions flagged granted, in request order, so READ_SMS drops out.
    assertEquals(listOf("android.permission.CAMERA", "android.permission.RECORD_AUDIO",
        "android.permission.ACCESS_FINE_LOCATION"), store["grantedPermissions"])
    assertArrayEquals(png, (store["icon"] as ByteArray).copyOf(4))
    assertEquals(1234L, store["size"])
    assertEquals(listOf("com.android.vending", true), listOf(store["installer"], store["verified"]))
    val allowed = listOf("locAllowed", "micAllowed", "smsAllowed", "callAllowed", "contactAllowed", "cameraAllowed")
    // ACCESS_FINE_LOCATION, RECORD_AUDIO and CAMERA give the three trues; READ_SMS, requested but
    // not granted, leaves smsAllowed false.
    assertEquals(listOf(true, true, false, false, false, true), allowed.map { store[it] })

    val unknown = apps.getValue("com.example.unknown")
    assertEquals(listOf("com.unknown.market", false), listOf(unknown["installer"], unknown["verified"]))
    // SEND_SMS, READ_PHONE_STATE and WRITE_CONTACTS set smsAllowed, callAllowed and
    // contactAllowed; an installer other than com.android.vending gives verified false.
    assertEquals(listOf(false, false, true, true, true, false), allowed.map { unknown[it] })

    val sideloaded = apps.getValue("com.example.sideloaded")
    // With no installer the field is the string "null", and verified is true.
    assertEquals(listOf("null", true), listOf(sideloaded["installer"], sideloaded["verified"]))
    assertEquals(emptyList<String>(), sideloaded["grantedPermissions"])
  }
}
