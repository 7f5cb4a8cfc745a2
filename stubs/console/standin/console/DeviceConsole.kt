// The start's device console: the host's part, not the app's. It starts the backend stand-in, then
// runs the app in Robolectric (the Android host on these machines) from the manifest's launcher,
// keeps the activity stack the way the system would (started activities, results, finishing), and
// reads steps from standard input. After each step it prints the top screen. Commands:
//   tap <id|text>            tap a view (a showing dialog or popup first), a list row or a link by its text
//   type <id> <text>         type into a field (a picker wheel: its item; a rating bar: its stars)
//   back                     press back (closing a system screen that waits for a result first)
//   wait <seconds>           let device time pass (background work such as HTTP completes meanwhile)
//   map <lat> <lng>          move the map as a drag would
//   row <listId> <n>         tap the n-th row (from 0) of a list
//   push key=value ...       deliver a push data message to the messaging service (a word without = goes on the value before it)
//   token <value>            the messaging service issues a new push token
//   start <Activity> [key=value | key:int=n ...]   start an activity by intent, as `am start` would
//   shot <file.png>          save a screenshot of the top window
//   notification <n>         tap the n-th notification (from 1, as printed when posted)
//   pick [image file | -]    answer the system screen the app opened for a result (gallery, camera, crop) with
//                            an image (default: a generated one) written to its output or returned as a content Uri; - cancels
//   allow | deny             answer the app's last permission request as the user would
//   gps <lat> <lng>          give the device a location fix (its last known location)
//   quit
package standin.console

import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.messaging.RemoteMessage
import com.symetro.passenger.utils.notify.FirebasePushService
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.server.StandIn
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import kotlin.system.exitProcess

fun main() {
    // The stand-in listens where the app's settings point (api_base_url), and its socket one port up.
    val port = Regex("api_base_url[^>]*>[^<]*:(\\d+)/").find(File("src/main/res/values/settings.xml").readText())!!.groupValues[1].toInt()
    StandIn.start(port, port + 1)
    val result = JUnitCore().run(DeviceSession::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceSession {
    @Test
    fun run() = Console().run()
}

class Console {
    private val app = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<Pair<ActivityController<out Activity>, Int>>()
    private var toasts = 0
    /** The app's notifications in the order the printout numbered them (the shadow keeps no order). */
    private val noted = ArrayList<Notification>()
    /** System screens (intents naming no app class) the app started for a result: (activity, intent, request code). */
    private val system = ArrayList<Triple<Activity, Intent, Int>>()
    private var answeredPermission: Any? = null
    private var permissionScreen: Intent? = null

    fun run() {
        // Animation frames follow device time, as on a device, instead of running it forward to their end.
        ShadowChoreographer.setPaused(true)
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        launch(launcher, -1)
        settle(1000)
        print()
        while (true) {
            print("> ")
            val line = readLine() ?: break
            val words = line.trim().split(Regex("\\s+"))
            if (words[0].isEmpty()) continue
            try {
                if (!step(words, line.trim())) break
            } catch (e: Throwable) {
                println("! ${e.javaClass.simpleName}: ${e.message}")
            }
            settle(300)
            print()
        }
    }

    private fun step(w: List<String>, line: String): Boolean {
        when (w[0]) {
            "tap" -> find(line.substringAfter(' ').trim())?.let { v ->
                // A row of a list (an item of a list dialog) is tapped through its list, as a touch is.
                (v.parent as? AdapterView<*>)?.let { it.performItemClick(v, it.getPositionForView(v), 0) } ?: v.performClick()
            } ?: tapLink(line.substringAfter(' ').trim()) ?: println("! no such view")
            "type" -> {
                val v = find(w[1])
                when (v) {
                    is EditText -> v.setText(line.substringAfter(w[1]).trim())
                    is NumberPicker -> v.displayedValues?.indexOf(line.substringAfter(w[1]).trim())?.takeIf { it >= 0 }
                        ?.let { setPicker(v, it) } ?: println("! no such item")
                    is RatingBar -> line.substringAfter(w[1]).trim().toFloatOrNull()?.let { v.rating = it } ?: println("! not a number")
                    else -> println("! not a field")
                }
            }
            "back" -> back()
            "wait" -> settle((w[1].toDouble() * 1000).toLong())
            "map" -> {
                val fragment = (top() as? FragmentActivity)?.supportFragmentManager?.fragments
                    ?.filterIsInstance<SupportMapFragment>()?.firstOrNull() ?: return true.also { println("! no map") }
                fragment.getMapAsync { it.simulateGesture(LatLng(w[1].toDouble(), w[2].toDouble())) }
            }
            "row" -> {
                val list = find(w[1]) as? RecyclerView ?: return true.also { println("! no such list") }
                list.findViewHolderForAdapterPosition(w[2].toInt())?.itemView?.performClick() ?: println("! no such row")
            }
            "push" -> {
                // A word without '=' belongs to the value before it (ExpireTime=2026-12-31 23:59:59).
                val data = LinkedHashMap<String, String>()
                var key = ""
                w.drop(1).forEach { if ('=' in it) { key = it.substringBefore('='); data[key] = it.substringAfter('=') } else data.merge(key, it) { a, b -> "$a $b" } }
                val builder = RemoteMessage.Builder("console@gcm.googleapis.com")
                data.forEach { (k, v) -> builder.addData(k, v) }
                Robolectric.buildService(FirebasePushService::class.java).create().get().onMessageReceived(builder.build())
            }
            "token" -> Robolectric.buildService(FirebasePushService::class.java).create().get().onNewToken(w[1])
            "start" -> {
                val name = if (w[1].startsWith(".")) app.packageName + w[1] else w[1]
                val intent = Intent().setComponent(ComponentName(app.packageName, name))
                w.drop(2).forEach {
                    val key = it.substringBefore('=')
                    if (key.endsWith(":int")) intent.putExtra(key.removeSuffix(":int"), it.substringAfter('=').toInt())
                    else intent.putExtra(key, it.substringAfter('='))
                }
                launch(intent, -1)
            }
            "shot" -> shot(File(w[1]))
            "notification" -> {
                val n = noted.getOrNull((w.getOrNull(1)?.toIntOrNull() ?: 0) - 1) ?: return true.also { println("! no such notification") }
                n.contentIntent?.let { launch(shadowOf(it).savedIntent, -1) } ?: println("! it opens nothing")
            }
            "pick" -> pick(w.getOrNull(1))
            "allow", "deny" -> {
                val a = top() ?: return true
                val req = shadowOf(a).lastRequestedPermission?.takeIf { it !== answeredPermission }
                    ?: return true.also { println("! no permission request") }
                answeredPermission = req
                if (w[0] == "allow") shadowOf(app).grantPermissions(*req.requestedPermissions)
                // The answer comes back as the result of the system's permission screen, which also ends the
                // request (a request made while another is pending is refused at once).
                shadowOf(a).receiveResult(permissionScreen ?: return true, Activity.RESULT_OK, Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", req.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        IntArray(req.requestedPermissions.size) { if (w[0] == "allow") 0 else -1 }))
            }
            "gps" -> shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(
                LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = w[1].toDouble(); longitude = w[2].toDouble() })
            "quit", "exit" -> return false
            else -> println("! unknown step: ${w[0]}")
        }
        return true
    }

    private fun top(): Activity? = stack.lastOrNull()?.first?.get()

    private fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    // A popup left showing by an activity that has since been destroyed is gone, as its window is on a device.
    private fun popupRoot(): View? = shadowOf(app).latestPopupWindow?.takeIf { it.isShowing }?.contentView
        ?.takeIf { v -> generateSequence(v.context) { (it as? ContextWrapper)?.baseContext }.none { it is Activity && it.isDestroyed } }

    /** The windows a tap or a step reaches first: a showing dialog, then a popup, then the screen. */
    private fun roots(): List<View> = listOfNotNull(dialog()?.window?.decorView, popupRoot(), top()?.window?.decorView)

    private fun find(key: String): View? {
        for (root in roots()) {
            val id = app.resources.getIdentifier(key, "id", app.packageName)
            if (id != 0) views(root).firstOrNull { it.id == id && it.isShown }?.let { return it }
            views(root).firstOrNull { it is TextView && it.text.toString() == key && it.isShown }?.let { v ->
                var c: View? = v
                while (c != null && !c.isClickable && c.parent !is AdapterView<*>) c = c.parent as? View
                return c ?: v
            }
        }
        return null
    }

    /** Taps the link (a clickable span) whose text is [key] in a text on screen. */
    private fun tapLink(key: String): Unit? {
        for (v in roots().flatMap { views(it) }) {
            val t = (v as? TextView)?.takeIf { it.isShown }?.text as? Spanned ?: continue
            t.getSpans(0, t.length, ClickableSpan::class.java)
                .firstOrNull { t.substring(t.getSpanStart(it), t.getSpanEnd(it)) == key }?.let { it.onClick(v); return Unit }
        }
        return null
    }

    private fun views(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) {
            val c = v.getChildAt(i)
            // A pager shows only the page scrolled into it; the others are beside the screen.
            if (v is ViewPager && v.width > 0 && (c.right <= v.scrollX || c.left >= v.scrollX + v.width)) continue
            yieldAll(views(c))
        }
    }

    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    private fun setPicker(p: NumberPicker, index: Int) {
        // A user's scroll ends in the value-change listener, as this does.
        val listener = NumberPicker::class.java.getDeclaredField("mOnValueChangeListener").apply { isAccessible = true }
        val old = p.value
        p.value = index
        (listener.get(p) as? NumberPicker.OnValueChangeListener)?.onValueChange(p, old, index)
    }

    private fun back() {
        // A system screen waiting for a result (a viewer, the gallery) is on top: back closes it, cancelled.
        if (system.isNotEmpty()) return pick("-")
        val d = dialog()
        if (d != null) {
            d.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            d.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            return
        }
        // A focusable popup takes the key and closes, as the system's popup window does.
        shadowOf(app).latestPopupWindow?.takeIf { popupRoot() != null && it.isFocusable }?.let { it.dismiss(); return }
        val a = top() ?: return
        if (!a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))) a.onBackPressed()
        else a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    private var frame = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    /** Draws the top window, as the display does each frame: what moves only while drawn (a drawer sliding open, a pager turning) goes on. */
    private fun frame() {
        val root = top()?.window?.decorView?.takeIf { it.width > 0 && it.height > 0 } ?: return
        if (frame.width != root.width || frame.height != root.height) frame = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(frame))
    }

    /** Runs the device for [millis] of its time in 100 ms slices, giving background threads real time too. */
    private fun settle(millis: Long) {
        var left = millis
        do {
            Thread.sleep(40)
            val slice = minOf(left, 100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice))
            frame()
            left -= slice
            follow()
        } while (left > 0)
    }

    /** Does what the system does with started and finishing activities. */
    private fun follow() {
        while (true) {
            val started = top()?.let { shadowOf(it).nextStartedActivityForResult }
            if (started != null) {
                shadowOf(app).nextStartedActivity
                if (started.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS") {   // allow / deny
                    permissionScreen = started.intent
                    continue
                }
                if (started.intent.component == null) {
                    // Another app's screen (gallery, camera, crop, browser): the device's part.
                    println("  system: ${started.intent.action} ${started.intent.data ?: ""}" +
                        if (started.requestCode >= 0) " (waiting for a result: pick)" else "")
                    if (started.requestCode >= 0) system.add(Triple(top()!!, started.intent, started.requestCode))
                    continue
                }
                launch(started.intent, started.requestCode)
                continue
            }
            close(stack.lastOrNull { it.first.get().isFinishing } ?: break)
        }
    }

    private fun launch(intent: Intent, requestCode: Int) {
        val flags = intent.flags
        // Every activity in the list is finished whenever FLAG_ACTIVITY_CLEAR_TASK is set, unlike
        // Android, where that flag takes effect only together with FLAG_ACTIVITY_NEW_TASK.
        if (flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) stack.toList().forEach { it.first.get().finish(); close(it) }
        val cls = Class.forName(intent.component!!.className)
        if (flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 && stack.any { it.first.get().javaClass == cls }) {
            // An instance further down the list is brought to the top and given the intent through
            // onNewIntent. On Android, an activity in the standard launch mode, started with
            // FLAG_ACTIVITY_CLEAR_TOP but without FLAG_ACTIVITY_SINGLE_TOP, is instead finished
            // and created again.
            while (top()?.javaClass != cls) top()!!.finish().also { close(stack.last()) }
            stack.last().first.newIntent(intent)
            return
        }
        stack.lastOrNull()?.first?.pause()
        @Suppress("UNCHECKED_CAST")
        val c = Robolectric.buildActivity(cls as Class<Activity>, intent).setup()
        stack.lastOrNull()?.first?.stop()
        stack.add(c to requestCode)
    }

    private fun close(entry: Pair<ActivityController<out Activity>, Int>) {
        val (c, requestCode) = entry
        val wasTop = stack.lastOrNull() === entry
        stack.remove(entry)
        val a = c.get()
        val below = top()
        if (wasTop && below != null) {
            if (requestCode >= 0) {
                val s = shadowOf(a)
                shadowOf(below).callOnActivityResult(requestCode, s.resultCode, s.resultIntent)
            }
            stack.last().first.restart().resume()
        }
        c.pause().stop().destroy()
        // Its windows go with it, as the system removes a destroyed activity's dialogs.
        ShadowDialog.getShownDialogs().filter { d -> d.isShowing &&
            (d.ownerActivity === a || generateSequence(d.context) { (it as? ContextWrapper)?.baseContext }.any { it === a }) }.forEach { it.dismiss() }
    }

    /** Answers the last system screen: the image goes to its EXTRA_OUTPUT, or back as a content Uri. */
    private fun pick(arg: String?) {
        val (a, intent, code) = system.removeLastOrNull() ?: return println("! no system screen waiting")
        if (arg == "-") return shadowOf(a).callOnActivityResult(code, Activity.RESULT_CANCELED, null)
        val bytes = arg?.let { File(it).readBytes() } ?: java.io.ByteArrayOutputStream().also {
            Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3F88C5.toInt()) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        @Suppress("DEPRECATION")
        val out = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
        val uri = out ?: Uri.parse("content://media/external/images/media/${1000 + system.size}")
        if (uri.scheme == "file") File(uri.path!!).apply { parentFile?.mkdirs() }.writeBytes(bytes)
        else shadowOf(app.contentResolver).registerInputStream(uri, bytes.inputStream())
        shadowOf(a).callOnActivityResult(code, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun shot(file: File) {
        val root = roots().firstOrNull() ?: return
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.absolutePath}")
    }

    private fun print() {
        val a = top()
        println("== ${a?.javaClass?.simpleName ?: "(no screen)"}")
        a?.window?.decorView?.let { dump(it) }
        // What the map shows: its camera, and its markers and overlays by icon.
        (a as? FragmentActivity)?.supportFragmentManager?.fragments?.filterIsInstance<SupportMapFragment>()?.firstOrNull { it.view != null }?.getMapAsync { m ->
            val icons = m.markers.groupingBy { it.icon?.resourceId?.let { id -> app.resources.getResourceEntryName(id) } ?: "marker" }.eachCount()
            println("  map: ${m.cameraPosition.target} zoom ${m.cameraPosition.zoom}" +
                icons.entries.joinToString("") { ", ${it.value} ${it.key}" } + m.polylines.size.takeIf { it > 0 }?.let { ", $it polylines" }.orEmpty() +
                m.groundOverlays.size.takeIf { it > 0 }?.let { ", $it overlays" }.orEmpty())
        }
        shadowOf(Looper.getMainLooper()).idle()
        notifications().filter { n -> noted.none { it === n } }.forEach {
            noted.add(it)
            println("  notification ${noted.size} [${it.channelId}]: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} - " +
                "${it.extras.getCharSequence(Notification.EXTRA_TEXT)}${if (it.contentIntent == null) " (opens nothing)" else ""}")
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            println("  toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        dialog()?.window?.decorView?.let { println("  dialog:"); dump(it, "    ") }
        popupRoot()?.let { println("  popup:"); dump(it, "    ") }
        a?.let { shadowOf(it).lastRequestedPermission }?.takeIf { it !== answeredPermission }
            ?.let { println("  permission request: ${it.requestedPermissions.joinToString()} (allow / deny)") }
    }

    private fun dump(root: View, indent: String = "  ") {
        for (v in views(root)) {
            if (!v.isShown) continue
            val name = if (v.id > 0) runCatching { app.resources.getResourceEntryName(v.id) }.getOrNull() else null
            val text = (v as? TextView)?.text?.toString()?.takeIf { it.isNotEmpty() }
                ?: (v as? TextView)?.hint?.toString()?.let { "($it)" }
                ?: (v as? NumberPicker)?.let { p -> p.displayedValues?.getOrNull(p.value) }
            if ((name == null || name.startsWith("action_") || name == "content") && text == null) continue
            val states = listOfNotNull(
                "selected".takeIf { v.isSelected },
                "checked".takeIf { v is CompoundButton && v.isChecked },
                "disabled".takeIf { !v.isEnabled },
                (v as? RecyclerView)?.adapter?.let { "${it.itemCount} rows" },
                (v as? RatingBar)?.let { "${it.rating} stars" }
            )
            println("$indent${name ?: "-"} ${v.javaClass.simpleName}${text?.let { " \"${it.replace('\n', ' ')}\"" } ?: ""}" +
                states.joinToString("") { " [$it]" })
        }
    }
}
