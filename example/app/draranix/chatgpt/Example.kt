// The example host: it does the part of Expo's runtime that loads the module, with a Robolectric
// activity as the app's, and plays the app's JavaScript from standard input, one call a line.
package app.draranix.chatgpt

import android.app.Activity
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Creates each module that expo-module.config.json registers, as autolinking does, and returns
// the definition that carries the name the JavaScript asks for.
fun requireNativeModule(name: String, activity: Activity?): ModuleDefinitionData {
  // The config file is read from the working directory, and its android.modules entry is taken as
  // a list of fully qualified class names.
  val modules = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
  return (0 until modules.length()).map {
    // Every listed module is created and defined, not only the one asked for. Each one gets its
    // own AppContext around the same activity. If no definition carries the name, first throws
    // NoSuchElementException.
    val module = Class.forName(modules.getString(it)).getDeclaredConstructor().newInstance() as Module
    module.appContext = AppContext(activity)
    module.definition()
  }.first { it.name == name }
}

@RunWith(RobolectricTestRunner::class)
class Example {
  /**
   * Labels of promises that are not yet settled. The set is concurrent because a promise may be
   * settled on any thread while the main loop reads the set.
   */
  private val pending = ConcurrentHashMap.newKeySet<String>()

  @Test
  fun run() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val module = requireNativeModule("DraranixChatGpt", activity)
    // Standard input is read aside, so that the main looper keeps running for the module.
    val calls = LinkedBlockingQueue<List<String>>()
    Thread {
      // Each line is split on runs of whitespace. The first word is the function name and the rest
      // are passed as string arguments, so "start abc" calls start with ["abc"].
      System.`in`.bufferedReader().forEachLine { line -> if (line.isNotBlank()) calls.put(line.trim().split(Regex("\\s+"))) }
      // The empty list marks the end of input. Blank lines are never queued, so no real call can
      // look like this marker.
      calls.put(emptyList())
    }.apply { isDaemon = true }.start()
    var count = 0
    while (true) {
      // The 50 ms timeout keeps the looper idled and started activities printed even while no line
      // arrives.
      val call = calls.poll(50, TimeUnit.MILLISECONDS)
      if (call?.isEmpty() == true) break
      // The count starts at 1 and is shared by all calls, so a label such as "#2 start" stays
      // unique even when the same function is called again.
      if (call != null) module.call(call[0], call.drop(1), printing("#${++count} ${call[0]}"))
      showStartedActivities(activity)
    }
    // After destroy, the looper keeps running for up to 5 seconds so that cancelled or late
    // promises can still settle. Whatever is left unsettled is reported.
    module.destroy()
    val deadline = System.currentTimeMillis() + 5000
    while (pending.isNotEmpty() && System.currentTimeMillis() < deadline) showStartedActivities(activity)
    pending.forEach { println("$it still pending") }
  }

  private fun showStartedActivities(activity: Activity) {
    // Idling runs the tasks posted to the main looper. Then every intent the activity has started
    // is drained and printed, until nextStartedActivity gives null.
    shadowOf(Looper.getMainLooper()).idle()
    generateSequence { shadowOf(activity).nextStartedActivity }.forEach { println("started $it") }
  }

  private fun printing(label: String): Promise {
    pending.add(label)
    return object : Promise {
      override fun resolve(value: Any?) = settle("resolved: $value")

      override fun reject(code: String, message: String?, cause: Throwable?) = settle("rejected: $code $message")

      private fun settle(outcome: String) {
        // remove is true only the first time, so a promise that is settled twice prints once.
        if (pending.remove(label)) println("$label $outcome")
      }
    }
  }
}

fun main() {
  // Running the test class through JUnitCore lets the host start as a plain program. Each
  // failure's trace goes to standard error, and the exit code is 1 if any test failed.
  val result = JUnitCore.runClasses(Example::class.java)
  result.failures.forEach { System.err.println(it.trace) }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}
