package com.example.icecastplayer

import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.media3.session.MediaSessionService
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowEnvironment

/** An HTTP server on this machine: each path answers as [routes] says, others with 404. */
class LocalServer(port: Int = 0) : AutoCloseable {
    val routes = ConcurrentHashMap<String, (HttpExchange) -> Unit>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange ->
            runCatching { routes[exchange.requestURI.path]?.invoke(exchange) ?: exchange.sendResponseHeaders(404, -1) }
            exchange.close()
        }
        executor = Executors.newCachedThreadPool()
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    fun text(path: String, body: String) = bytes(path, body.toByteArray())

    fun bytes(path: String, body: ByteArray) {
        routes[path] = { it.sendResponseHeaders(200, body.size.toLong()); it.responseBody.write(body) }
    }

    override fun close() = server.stop(0)
}

/** A tone of [seconds] as 128 kbps MP3, encoded by Debian's ffmpeg. */
fun tone(seconds: Int): ByteArray {
    val file = File.createTempFile("tone", ".mp3")
    ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "sine=duration=$seconds",
        "-c:a", "libmp3lame", "-b:a", "128k", file.path).inheritIO().start().waitFor()
    return file.readBytes().also { file.delete() }
}

/** Runs the main looper until [condition] holds, while the app's background work goes on. */
fun waitFor(seconds: Int = 15, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Starts the app and servers for a test, and ends them after: Media3 keeps its sessions in a static registry. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    private val apps = mutableListOf<App>()
    private val servers = mutableListOf<LocalServer>()

    fun startApp(): App = App().also { apps += it }

    /** On port 8000 it stands in for the Icecast server of the shipped sources.json. */
    fun server(port: Int = 0): LocalServer = LocalServer(port).also { servers += it }

    @After
    fun closeAll() {
        apps.forEach(App::close)
        servers.forEach(LocalServer::close)
    }
}

/** The host's part: creates PlaybackService and binds it for MediaController, then starts MainActivity. */
class App {
    val application = RuntimeEnvironment.getApplication()
    var service: ServiceController<PlaybackService> = Robolectric.buildService(PlaybackService::class.java).create()
    val activity: ActivityController<MainActivity>

    init {
        // A device always has primary external storage, which Environment.isExternalStorageManager reads.
        ShadowEnvironment.addExternalDir("sdcard")
        // As on a new install, all-files access waits for the user.
        shadowOf(application.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, application.applicationInfo.uid, application.packageName, AppOpsManager.MODE_DEFAULT
        )
        val bindIntent = Intent(MediaSessionService.SERVICE_INTERFACE).setClass(application, PlaybackService::class.java)
        shadowOf(application).setComponentNameAndServiceForBindService(
            ComponentName(application, PlaybackService::class.java), service.get().onBind(bindIntent)
        )
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun close() {
        if (!activity.get().isDestroyed) activity.pause().stop().destroy()
        service.destroy()
    }

    /** The last intent that started or commanded a service of [serviceClass]. */
    fun started(serviceClass: Class<*>): Intent =
        shadowOf(application).allStartedServices.last { it.component?.className == serviceClass.name }

    fun <T : View> view(id: Int): T = activity.get().findViewById(id)

    fun text(id: Int): String = view<android.widget.TextView>(id).text.toString()

    fun rows(listId: Int): List<View> {
        val list = view<RecyclerView>(listId)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 10000)
        return (0 until list.childCount).map(list::getChildAt)
    }
}
