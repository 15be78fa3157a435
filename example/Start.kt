/*
 * The start: Robolectric is the app's host here. Brings up the stubs/ server, points the app at
 * it, launches MainActivity with ReporterApp, goes once through the four pages and writes a PNG of
 * each to target/. Run with `mvn test -Dtest=Start` (README).
 */
package example

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.net.ConnectivityManager
import android.location.LocationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.brironex.reporter.MainActivity
import com.brironex.reporter.ReporterApp
import com.brironex.reporter.await
import com.brironex.reporter.net.ApiClient
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication() as ReporterApp
        val stub = StubServer().start()
        ApiClient.SERVER_URL = stub.url
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // No active network: osmdroid then fetches no map tiles from outside this machine.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.75; longitude = 37.62 }
            )
            await { app.container.deviceId in stub.devices }
            stub.addThreat("T1", 55.752, 37.623)
            for ((page, tab) in listOf("radar" to "Радар", "camera" to "Камера", "settings" to "Настройки", "info" to "Инфо")) {
                compose.onNodeWithText(tab).performClick()
                compose.waitForIdle()
                val png = File("target/page-$page.png")
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("page $page: ${png.absolutePath}")
            }
        }
        stub.stop()
    }
}
