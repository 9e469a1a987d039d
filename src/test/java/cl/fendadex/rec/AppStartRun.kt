package cl.fendadex.rec

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import cl.fendadex.rec.data.SettingsRepository
import cl.fendadex.rec.data.settingsDataStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host here, Robolectric, against the sync stand-in in stubs/ (README:
 * `mvn -q test -Dtest=AppStartRun -Dsurefire.failIfNoSpecifiedTests=false`). It saves the first screen
 * as target/rec-start.png. Named *Run, so the normal test run leaves it out.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartRun {

    @Test
    fun start() {
        val stub = ProcessBuilder("python3", "stubs/sync_server.py", "--port", "0")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        try {
            val port = stub.inputStream.bufferedReader().readLine().removePrefix("LISTENING ").trim()
            val apiBase = "http://127.0.0.1:$port"
            // Robolectric has made RecApp as Android would; what the host does at start-up is done here.
            val app = ApplicationProvider.getApplicationContext<RecApp>()
            WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
            runBlocking { app.settingsDataStore.edit { it[SettingsRepository.Keys.apiBase] = apiBase } }

            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)) }
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val png = File("target/rec-start.png").apply { parentFile.mkdirs() }
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Rec started with api_base=$apiBase; first screen saved to ${png.absolutePath}")
        } finally {
            stub.destroy()
        }
    }
}
