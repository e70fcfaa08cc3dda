/*
 * Helpers that play the device for the tests. installApp places a fake package, its apk file and
 * its icon in Robolectric's package manager. launchMainActivity brings the app up with its engine
 * and plugins, and dart reaches that engine's DartExecutor. runWorkers drives WorkManager until
 * its work has run. Robolectric gives each test a fresh application, so installs and enqueued work
 * do not carry over.
 */
package com.brisalin.defnce

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable

import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery

import io.flutter.embedding.engine.dart.DartExecutor

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

import java.io.File

/**
 * Does the host's part at process start, as Android does and Robolectric does not: the manifest's
 * startup provider (which initialises WorkManager), then MainActivity, created, started and resumed.
 */
fun launchMainActivity(): ActivityController<MainActivity> {
  Robolectric.setupContentProvider(InitializationProvider::class.java, "com.brisalin.defnce.androidx-startup")
  // setup() creates, starts, post-creates, resumes and shows the activity, so the plugins are
  // attached before any call.
  return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** The Dart side of the activity's engine. */
val ActivityController<MainActivity>.dart: DartExecutor
  get() = get().flutterEngine.dartExecutor

/**
 * Idles the main looper, as Android's would run, until WorkManager has run each enqueued worker once:
 * every periodic request then waits for its next period.
 */
fun runWorkers() {
  val workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication())
  val enqueued = WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING)
  // At most 200 rounds of 50 ms, about ten seconds, after which it returns even if work is still
  // due.
  for (i in 1..200) {
    ShadowLooper.idleMainLooper()
    val work = workManager.getWorkInfos(enqueued).get()
    // Ends at once when nothing is enqueued, since all is true of an empty list; a due or running
    // worker keeps the loop going.
    if (work.all { it.state == WorkInfo.State.ENQUEUED && it.nextScheduleTimeMillis > System.currentTimeMillis() }) return
    Thread.sleep(50)
  }
}

/** Installs an app with an icon, an apk of [size] bytes, and permissions requested (granted or not). */
fun installApp(name: String, installer: String?, permissions: Map<String, Boolean>, flags: Int = 0, size: Int = 10) {
  val context = RuntimeEnvironment.getApplication()
  // A zero-filled file of exactly size bytes; publicSourceDir points at it, so a size of 1234
  // shows up as 1234L in the stream.
  val apk = File(context.filesDir, "$name.apk").apply { writeBytes(ByteArray(size)) }
  val info = PackageInfo().apply {
    packageName = name
    applicationInfo = ApplicationInfo().apply {
      packageName = name
      nonLocalizedLabel = "$name label"
      this.flags = flags
      targetSdkVersion = 34
      publicSourceDir = apk.path
    }
    if (permissions.isNotEmpty()) {
      requestedPermissions = permissions.keys.toTypedArray()
      requestedPermissionsFlags = permissions.values.map { if (it) PackageInfo.REQUESTED_PERMISSION_GRANTED else 0 }.toIntArray()
    }
  }
  val packageManager = shadowOf(context.packageManager)
  packageManager.installPackage(info)
  context.packageManager.setInstallerPackageName(name, installer)
  val icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
  packageManager.setApplicationIcon(name, BitmapDrawable(context.resources, icon))
}
