/*
 * Runs the app under Robolectric by pumping the main looper and turning the starts and stops the
 * app requests into real lifecycle calls. Every entry point (call, sense, battery and admin) ends
 * with run, so callers see the app after it has settled. run handles one request per pass, updates
 * ActivityManager's service list and idles again, since one start can queue more. log keeps
 * growing across calls, and run returns only the lines its own call added.
 */
package com.camera.hidden.detector

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.RingtoneManager
import android.os.BatteryManager
import android.os.Looper
import android.os.Process
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/**
 * Plays the device's and the Flutter side's parts for tests and the start: runs the services and
 * activities that the app starts (Robolectric only records them), tells ActivityManager which
 * services run, gives the default alarm sound, and sends the Flutter side's calls.
 */
class Device {
    val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Running services by class name, in start order; a stop removes the entry, and the keys are
     * what ActivityManager reports as running.
     */
    val services = LinkedHashMap<String, ServiceController<out Service>>()
    val activities = ArrayList<ActivityController<out Activity>>()
    val main: MainActivity
    /** What [run] started and stopped, in order. */
    val log = ArrayList<String>()
    /**
     * How many of Robolectric's recorded service starts have been handled; that list only grows,
     * so this indexes into it.
     */
    private var starts = 0
    private val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    /**
     * The alarm URI gets a 60-second media entry with no preparation delay, registered before
     * MainActivity is built.
     */
    init {
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
            ShadowMediaPlayer.MediaInfo(60_000, 0)
        )
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** The Flutter side's call on "method_channel": what it answered. */
    fun call(method: String, arguments: Any? = null): Any? {
        // The answer is read after run, so a handler that replies in a later main-thread task is
        // still caught; one that never replies leaves null.
        var answer: Any? = null
        MainActivity.flutterEngine!!.dartExecutor.callFromFlutter("method_channel", MethodCall(method, arguments),
            object : MethodChannel.Result {
                override fun success(result: Any?) { answer = result }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error $errorCode: $errorMessage" }
                override fun notImplemented() { answer = "not implemented" }
            })
        run()
        return answer
    }

    /** Lets the main thread run for [millis], then starts and stops what the app asked for, until nothing is left. */
    fun run(millis: Long = 0): List<String> {
        val first = log.size
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        val shadow = shadowOf(app)
        while (true) {
            // Read by index, not taken: stopService answers whether the service was started.
            val started = shadow.allStartedServices.getOrNull(starts)
            val stopped = shadow.nextStoppedService
            val activity = shadow.nextStartedActivity
            // One request per pass, with starts before stops before activities; the else branch
            // ends the loop once all three are empty.
            when {
                started != null -> {
                    starts++
                    val name = started.component!!.className
                    // A second start of a running service reuses its controller, so only
                    // onStartCommand runs again, as on Android.
                    val controller = services.getOrPut(name) {
                        @Suppress("UNCHECKED_CAST")
                        Robolectric.buildService(Class.forName(name) as Class<Service>, started).create()
                    }
                    // The start id is 1 on every start.
                    controller.startCommand(0, 1)
                    log += "started service $name"
                }
                // A stop for a service not in the map does nothing and is not logged.
                stopped != null -> services.remove(stopped.component!!.className)?.let {
                    it.destroy()
                    log += "stopped service ${stopped.component!!.className}"
                }
                activity != null -> {
                    val name = activity.component?.className
                    // Only the app's own activities are built and set up; others, such as system
                    // screens, are just logged, by their action when they name no class.
                    if (name != null && name.startsWith(app.packageName)) {
                        @Suppress("UNCHECKED_CAST")
                        activities += Robolectric.buildActivity(Class.forName(name) as Class<Activity>, activity).setup()
                    }
                    log += "started activity ${name ?: activity.action}"
                }
                else -> break
            }
            val manager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            shadowOf(manager).setServices(services.keys.map { name ->
                ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, name) }
            })
            shadowOf(Looper.getMainLooper()).idle()
        }
        return log.subList(first, log.size).toList()
    }

    /**
     * Registers a shadow sensor of that type so the app's SensorManager lookups find it; call this
     * before the app looks.
     */
    fun sensor(type: Int): Sensor = ShadowSensor.newInstance(type).also { shadowOf(sensors).addSensor(it) }

    fun sense(sensor: Sensor, vararg values: Float) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build())
        run()
    }

    fun battery(plugged: Int, level: Int) {
        // Scale 100 makes the level a percentage; the broadcast is sticky, so a later
        // registerReceiver also gets it.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
            .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100))
        run()
    }

    /** A device admin broadcast as the system sends it: to a fresh receiver each time. */
    fun admin(action: String) {
        DeviceAdmin().onReceive(app, Intent(action).putExtra(Intent.EXTRA_USER, Process.myUserHandle()))
        run()
    }

    /**
     * The newest activity of that type; throws NoSuchElementException if none was started.
     */
    inline fun <reified T : Activity> activity(): T = activities.map { it.get() }.filterIsInstance<T>().last()

    inline fun <reified T : Service> service(): T = services.getValue(T::class.java.name).get() as T
}
