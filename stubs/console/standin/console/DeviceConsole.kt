// The start's device console: the host's part, not the app's. It starts the backend stand-in, then
// runs the app in Robolectric (the Android host on these machines) from the manifest's launcher,
// keeps the activity stack the way the system would (started activities, results, finishing), and
// reads steps from standard input. After each step it prints the top screen. Commands:
//   tap <id|text>            tap a view (a showing dialog or popup first)
//   type <id> <text>         type into a field
//   back                     press back
//   wait <seconds>           let device time pass (background work such as HTTP completes meanwhile)
//   map <lat> <lng>          move the map as a drag would
//   row <listId> <n>         tap the n-th row (from 0) of a list
//   push key=value ...       deliver a push data message to the messaging service
//   start <Activity> [key=value | key:int=n ...]   start an activity by intent, as `am start` would
//   shot <file.png>          save a screenshot of the top window
//   quit
package standin.console

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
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

    fun run() {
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
            "tap" -> find(line.substringAfter(' ').trim())?.performClick() ?: println("! no such view")
            "type" -> {
                val v = find(w[1])
                when (v) {
                    is EditText -> v.setText(line.substringAfter(w[1]).trim())
                    is NumberPicker -> v.displayedValues?.indexOf(line.substringAfter(w[1]).trim())?.takeIf { it >= 0 }
                        ?.let { setPicker(v, it) } ?: println("! no such item")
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
                val builder = RemoteMessage.Builder("console@gcm.googleapis.com")
                w.drop(1).forEach { builder.addData(it.substringBefore('='), it.substringAfter('=')) }
                Robolectric.buildService(FirebasePushService::class.java).create().get().onMessageReceived(builder.build())
            }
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
            "quit", "exit" -> return false
            else -> println("! unknown step: ${w[0]}")
        }
        return true
    }

    private fun top(): Activity? = stack.lastOrNull()?.first?.get()

    private fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    private fun popupRoot(): View? = shadowOf(app).latestPopupWindow?.takeIf { it.isShowing }?.contentView

    /** The windows a tap or a step reaches first: a showing dialog, then a popup, then the screen. */
    private fun roots(): List<View> = listOfNotNull(dialog()?.window?.decorView, popupRoot(), top()?.window?.decorView)

    private fun find(key: String): View? {
        for (root in roots()) {
            val id = app.resources.getIdentifier(key, "id", app.packageName)
            if (id != 0) root.findViewById<View>(id)?.let { if (it.isShown) return it }
            views(root).firstOrNull { it is TextView && it.text.toString() == key && it.isShown }?.let { v ->
                var c: View? = v
                while (c != null && !c.isClickable) c = c.parent as? View
                return c ?: v
            }
        }
        return null
    }

    private fun views(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
    }

    private fun setPicker(p: NumberPicker, index: Int) {
        // A user's scroll ends in the value-change listener, as this does.
        val listener = NumberPicker::class.java.getDeclaredField("mOnValueChangeListener").apply { isAccessible = true }
        val old = p.value
        p.value = index
        (listener.get(p) as? NumberPicker.OnValueChangeListener)?.onValueChange(p, old, index)
    }

    private fun back() {
        val d = dialog()
        if (d != null) {
            d.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            d.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            return
        }
        val a = top() ?: return
        if (!a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))) a.onBackPressed()
        else a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    /** Runs the device for [millis] of its time in 100 ms slices, giving background threads real time too. */
    private fun settle(millis: Long) {
        var left = millis
        do {
            Thread.sleep(40)
            val slice = minOf(left, 100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice))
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
                launch(started.intent, started.requestCode)
                continue
            }
            close(stack.lastOrNull { it.first.get().isFinishing } ?: break)
        }
    }

    private fun launch(intent: Intent, requestCode: Int) {
        val flags = intent.flags
        if (flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) stack.toList().forEach { it.first.get().finish(); close(it) }
        val cls = Class.forName(intent.component!!.className)
        if (flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 && stack.any { it.first.get().javaClass == cls }) {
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
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            println("  toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        dialog()?.window?.decorView?.let { println("  dialog:"); dump(it, "    ") }
        popupRoot()?.let { println("  popup:"); dump(it, "    ") }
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
                (v as? RecyclerView)?.adapter?.let { "${it.itemCount} rows" }
            )
            println("$indent${name ?: "-"} ${v.javaClass.simpleName}${text?.let { " \"${it.replace('\n', ' ')}\"" } ?: ""}" +
                states.joinToString("") { " [$it]" })
        }
    }
}
