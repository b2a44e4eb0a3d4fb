/*
 * Run host, stand-in (stubs/): Android itself is not here, so Robolectric hosts the app. This starts
 * the replacement servers, launches the app the way Android does (the launcher intent, or a VIEW
 * intent for a link), follows the activities it starts, and plays a short script of user steps,
 * printing each screen's texts and writing a PNG of it. It also plays the other apps a step needs: a
 * WebView's browser engine posting a form, and the system picker handing back a file. Not a test: it asserts nothing.
 * Started by RunApp (see README).
 */
package vn.tormerel.host

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import java.io.File
import java.io.FileOutputStream
import org.jsoup.Jsoup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import vn.tormerel.map.core.MFMapView
import vn.tormerel.stubs.AppServers

private const val EXTRA_PERMISSIONS = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppHost {
    private val app get() = RuntimeEnvironment.getApplication()
    private val stack = mutableListOf<Pair<ActivityController<out Activity>, Intent>>()
    private val out = File(System.getProperty("host.out", "out"))
    private var shot = 0
    private var lastToast: String? = null

    @Test
    fun run() {
        AppServers.start()
        out.mkdirs()
        // Android starts the app's own services when they are bound
        val services = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES).services
        for (info in services.orEmpty()) {
            val service = Robolectric.buildService(Class.forName(info.name).asSubclass(android.app.Service::class.java)).create().get()
            val component = android.content.ComponentName(app, info.name)
            shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(Intent().setComponent(component)))
        }
        val script = File(System.getProperty("host.script")).readLines()
            .map { it.substringBefore(" #").trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        for (line in script) {
            println("\n> $line")
            try {
                step(line)
                settle()
            } catch (e: Throwable) {
                println("  step failed: $e")
                e.cause?.let { println("  caused by: $it") }
            }
            report()
        }
    }

    private val top: Activity? get() = stack.lastOrNull()?.first?.get()

    private fun step(line: String) {
        val words = line.split(Regex("\\s+"), 3)
        when (words[0]) {
            "start" -> launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            "open" -> launch(Intent().setClassName(app, "vn.tormerel.app.activity." + words[1]))
            "start-link" -> launch(Intent(Intent.ACTION_VIEW, Uri.parse(words[1])).setPackage(app.packageName))
            "tap" -> find(line.substringAfter(' ').trim())!!.let { v ->
                // a row of a popup menu's list is tapped through its list
                generateSequence(v) { it.parent as? View }.firstOrNull { it.parent is android.widget.AdapterView<*> }
                    ?.let { row -> (row.parent as android.widget.AdapterView<*>).let { it.performItemClick(row, it.getPositionForView(row), 0) } }
                    // as a finger's touch, a tap goes to the nearest clickable view holding it
                    ?: (generateSequence(v) { it.parent as? View }.firstOrNull { it.isClickable } ?: v).performClick()
            }
            "type" -> (find(words[1]) as EditText).setText(words.getOrElse(2) { "" })
            "search" -> (find(words[1]) as TextView).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
            "tap-map" -> tapMap(words[1].toFloat(), words[2].trim().toFloat())
            "pick" -> {
                val list = find(words[1]) as RecyclerView
                list.scrollToPosition(words[2].toInt())
                list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST))
                list.layout(0, 0, list.measuredWidth, list.measuredHeight)
                list.findViewHolderForAdapterPosition(words[2].toInt())!!.itemView.performClick()
            }
            "back" -> dialog()?.onBackPressed()
                ?: top!!.onBackPressed()
            "network" -> network(words[1] == "on")
            "speak" -> speak(words.drop(1).joinToString(" "))
            "permission" -> answerPermission(words[1] == "grant")
            "location" -> moveTo(words[1].toDouble(), words[2].toDouble())
            "submit" -> submit(find(words[1]) as WebView, words.getOrElse(2) { "" })
            "choose" -> choose(File(words[1]))
            "wait" -> repeat(words.getOrElse(1) { "3" }.toInt() * 10) { settle(100) }
            else -> println("  unknown step")
        }
    }

    private fun launch(intent: Intent) {
        if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
            println("  permission prompt: " + intent.getStringArrayExtra(EXTRA_PERMISSIONS)?.joinToString())
            permissionPrompt = top to intent
            return
        }
        val info = app.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        if (info == null || info.activityInfo.packageName != app.packageName) {
            println("  intent for another app: ${intent.action} ${intent.dataString ?: ""} ${intent.type ?: ""}")
            outside = top to intent
            return
        }
        val cls = Class.forName(info.activityInfo.name).asSubclass(Activity::class.java)
        intent.setClassName(app, cls.name)
        // NEW_TASK | CLEAR_TASK: the task's screens go, and the activity starts anew as its root
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            while (stack.isNotEmpty()) stack.removeAt(stack.size - 1).first.pause().stop().destroy()
        }
        // singleTask: an existing instance gets the intent anew (onNewIntent)
        val existing = stack.indexOfFirst { it.first.get().javaClass == cls }
        if (existing >= 0 && info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            while (stack.size > existing + 1) stack.removeAt(stack.size - 1).first.pause().stop().destroy()
            stack[existing].first.newIntent(intent).resume()
            return
        }
        top?.let { current ->
            // noHistory: Android finishes the screen the user leaves
            if (app.packageManager.getActivityInfo(current.componentName, 0).flags and ActivityInfo.FLAG_NO_HISTORY != 0)
                stack.removeAt(stack.size - 1).first.pause().stop().destroy()
            else stack.last().first.pause()
        }
        stack += Robolectric.buildActivity(cls, intent).setup() to intent
    }

    private fun follow() {
        while (true) {
            val current = top ?: return
            val started = shadowOf(current).nextStartedActivityForResult
            if (started != null) {
                shadowOf(app).clearNextStartedActivities()
                launch(Intent(started.intent))
                continue
            }
            if (current.isFinishing) {
                val (controller, intent) = stack.removeAt(stack.size - 1)
                val code = shadowOf(current).resultCode
                val data = shadowOf(current).resultIntent
                controller.pause().stop().destroy()
                stack.lastOrNull()?.let { (prev, _) ->
                    try {
                        shadowOf(prev.get()).receiveResult(intent, code, data)
                    } catch (e: RuntimeException) {
                        // it was not started for a result
                    }
                    prev.restart().resume()
                }
                continue
            }
            return
        }
    }

    private fun settle(millis: Long = 1500) {
        val end = System.currentTimeMillis() + millis
        do {
            // the looper's clock moves with real time, so delayed posts come due
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            follow()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    private var permissionPrompt: Pair<Activity?, Intent>? = null

    private fun answerPermission(grant: Boolean) {
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        permissionPrompt?.let { (activity, intent) ->
            permissionPrompt = null
            val names = intent.getStringArrayExtra(EXTRA_PERMISSIONS)!!
            if (grant) shadowOf(app).grantPermissions(*names) else shadowOf(app).denyPermissions(*names)
            val data = Intent().putExtra(EXTRA_PERMISSIONS, names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result })
            shadowOf(activity!!).receiveResult(intent, Activity.RESULT_OK, data)
            return
        }
        val activity = top!!
        val request = shadowOf(activity).lastRequestedPermission ?: return println("  no permission asked")
        if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions)
        else shadowOf(app).denyPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
    }

    private var outside: Pair<Activity?, Intent>? = null

    /** The other app (the system picker) hands back FILE as the result of the last intent sent to it. */
    private fun choose(file: File) {
        val (activity, intent) = outside ?: return println("  no other app asked")
        outside = null
        shadowOf(activity!!).receiveResult(intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * The browser engine of a WebView: posts the form of the page it shows, with its hidden fields and
     * FIELDS (name=value ...). A redirect goes to the app's WebViewClient, as the WebView hands it over;
     * a page is shown in the WebView.
     */
    private fun submit(view: WebView, fields: String) {
        val url = shadowOf(view).lastLoadedUrl
        val form = Jsoup.connect(url).get().selectFirst("form")!!
        val data = form.select("input[type=hidden]").associate { it.attr("name") to it.`val`() } +
            fields.split(' ').filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
        val response = Jsoup.connect(form.absUrl("action").ifEmpty { url }).data(data).followRedirects(false)
            .ignoreHttpErrors(true).method(org.jsoup.Connection.Method.POST).execute()
        val location = response.header("Location")
        if (location == null) view.loadDataWithBaseURL(url, response.body(), "text/html", "utf-8", null)
        else if (!shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, location)) view.loadUrl(location)
    }

    private fun moveTo(lat: Double, lng: Double) {
        val manager = app.getSystemService(LocationManager::class.java)
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            shadowOf(manager).setProviderEnabled(provider, true)
            shadowOf(manager).simulateLocation(Location(provider).apply {
                latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
    }

    /** A finger's tap on the map view of the screen, (x, y) dp from its corner. */
    private fun tapMap(x: Float, y: Float) {
        val map = all(top!!.window.decorView).first { it is MFMapView && it.isShown }
        val density = app.resources.displayMetrics.density
        val down = SystemClock.uptimeMillis()
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x * density, y * density, 0))
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(60))
        map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x * density, y * density, 0))
    }

    private var servers: String? = null

    /** Off: the device reports no connection (a connectivity broadcast) and the servers can't be reached. */
    private fun network(on: Boolean) {
        servers = servers ?: System.getProperty("tormerel.server")
        val manager = app.getSystemService(android.net.ConnectivityManager::class.java)
        shadowOf(manager.activeNetworkInfo).setConnectionStatus(
            if (on) android.net.NetworkInfo.State.CONNECTED else android.net.NetworkInfo.State.DISCONNECTED)
        System.setProperty("tormerel.server", if (on) servers!! else "https://localhost:1")
        @Suppress("DEPRECATION")
        app.sendBroadcast(Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /** The user says TEXT to the latest speech recognizer: it hears a level, partial text, then the final text. */
    private fun speak(text: String) {
        val recognizer = shadowOf(org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        val words = android.os.Bundle().apply {
            putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
        }
        recognizer.triggerOnReadyForSpeech(android.os.Bundle())
        recognizer.triggerOnRmsChanged(6f)
        recognizer.triggerOnPartialResults(words)
        recognizer.triggerOnEndOfSpeech()
        recognizer.triggerOnResults(words)
    }

    /** A view of the dialog on top, else of the current screen, by `id:name` or `text:words`. */
    private fun find(key: String): View? {
        val roots = popups() + listOfNotNull(dialog()?.window?.decorView, top?.window?.decorView)
        for (root in roots) {
            val found = if (key.startsWith("id:")) {
                val id = app.resources.getIdentifier(key.removePrefix("id:"), "id", app.packageName)
                all(root).filter { it.id == id && it.isShown }.let { views ->
                    views.firstOrNull { it.getGlobalVisibleRect(Rect()) } ?: views.firstOrNull()
                }
            } else {
                val text = key.removePrefix("text:")
                all(root).firstOrNull {
                    it is TextView && it.isShown && it.getGlobalVisibleRect(Rect()) && it.text.toString().equals(text, true)
                }
                    ?.let { clickable(it) }
            }
            // a text field's box stands for the field inside it
            if (found != null) return (found as? TextInputLayout)?.editText ?: found
        }
        println("  no view $key")
        return null
    }

    private fun clickable(view: View): View {
        var v: View? = view
        while (v != null && !v.isClickable && v.parent !is android.widget.AdapterView<*>) v = v.parent as? View
        return v ?: view
    }

    /** Popup windows showing (a popup menu), topmost first. */
    private fun popups(): List<View> = android.view.WindowManagerGlobal.getInstance().let { g ->
        g.viewRootNames.mapNotNull { g.getRootView(it) }.filter { it.isShown && it.javaClass.name.contains("Popup") }.reversed()
    }

    // the topmost dialog of the top screen still showing (a time picker closes back onto the dialog
    // that opened it); a dialog of a screen underneath stays there
    private fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && ownerOf(it) === top }

    private fun ownerOf(dialog: Dialog): Activity? =
        generateSequence(dialog.context) { (it as? android.content.ContextWrapper)?.baseContext }.firstNotNullOfOrNull { it as? Activity }

    private fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    private fun report() {
        val activity = top
        println("  screen: ${activity?.javaClass?.simpleName ?: "(none)"}")
        val roots = listOfNotNull(activity?.window?.decorView, dialog()?.window?.decorView)
        (roots + popups()).forEachIndexed { i, root ->
            if (i == roots.size) println("  popup:") else if (i == 1) println("  dialog:")
            for (v in all(root)) {
                if (v !is TextView || !v.isShown || !v.getGlobalVisibleRect(Rect())) continue
                val text = v.text?.toString()?.takeIf { it.isNotBlank() } ?: v.hint?.let { "[$it]" } ?: continue
                val name = if (v.id > 0) try { app.resources.getResourceEntryName(v.id) } catch (e: Exception) { "-" } else "-"
                println("    $name: ${text.replace('\n', ' ')}")
            }
        }
        ShadowToast.getTextOfLatestToast()?.takeIf { it != lastToast }?.let { lastToast = it; println("  toast: $it") }
        if (activity != null) screenshot(activity)
    }

    private fun screenshot(activity: Activity) {
        val root = activity.window.decorView
        if (root.width == 0 || root.height == 0) return
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        root.draw(canvas)
        dialog()?.window?.decorView?.takeIf { it.width > 0 }?.let { d ->
            canvas.drawColor(0x66000000)
            canvas.save()
            canvas.translate((root.width - d.width) / 2f, (root.height - d.height) / 2f)
            d.draw(canvas)
            canvas.restore()
        }
        val file = File(out, "%02d-%s.png".format(++shot, activity.javaClass.simpleName))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  png: $file")
    }
}
