// The start command's launcher (a stand-in for a device): starts the order server stand-in, runs MainActivity
// under Robolectric pointed at it, prints what the first screen shows and saves it as target/start.png.
package net.zenmelor.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import net.zenmelor.order.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val server = OrderServer(File(System.getProperty("stub.menu", "stubs/data/menu.json")), Integer.getInteger("stub.port", 0))
        server.start()
        System.setProperty("order.api.url", server.baseUrl)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitForIdle()
            rule.waitUntil(30_000) { rule.onAllNodesWithTag("loading").fetchSemanticsNodes().isEmpty() }
            repeat(20) { Thread.sleep(100); rule.waitForIdle() }
            println(rule.onRoot().printToString())
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        server.stop()
    }
}
