package com.brisalin.defnce

import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery

import io.flutter.embedding.engine.dart.DartExecutor

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * Does the host's part at process start, as Android does and Robolectric does not: the manifest's
 * startup provider (which initialises WorkManager), then MainActivity, created, started and resumed.
 */
fun launchMainActivity(): ActivityController<MainActivity> {
  Robolectric.setupContentProvider(InitializationProvider::class.java, "com.brisalin.defnce.androidx-startup")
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
  for (i in 1..200) {
    ShadowLooper.idleMainLooper()
    val work = workManager.getWorkInfos(enqueued).get()
    if (work.all { it.state == WorkInfo.State.ENQUEUED && it.nextScheduleTimeMillis > System.currentTimeMillis() }) return
    Thread.sleep(50)
  }
}
