/*
 * Checks the host's lifecycle in one test. After launch both plugin channels answer, and after
 * recreate() the reattached scanner plugin starts settings from the new activity. Closing then
 * detaches everything without throwing.
 */
package com.brisalin.defnce

import android.os.Build
import android.provider.Settings

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun startsWithBothPluginsAttachedAndSurvivesRotationAndClose() {
    val controller = launchMainActivity()
    // A Reply's toString joins status and value, giving "success Android <release>".
    assertEquals("success Android ${Build.VERSION.RELEASE}",
        controller.dart.invokeMethod("work_helper", "getPlatformVersion", null).toString())
    assertEquals("success", controller.dart.invokeMethod("application_scanner", "getInstalledApps", null).status)

    // Rotation: the plugins are detached and reattached, and then act on the new activity.
    controller.recreate()
    controller.dart.invokeMethod("application_scanner", "requestUsagePermission", null)
    assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(controller.get()).nextStartedActivity.action)

    controller.pause().stop().destroy()
  }
}
