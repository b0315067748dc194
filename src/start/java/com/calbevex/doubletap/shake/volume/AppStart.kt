package com.calbevex.doubletap.shake.volume

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start (README's start command): Android's part under Robolectric. It launches the
 * manifest's launcher activity, runs the main looper until the app moves on to the next screen,
 * brings that screen to the front, saves a PNG of each screen in shots/ and prints which activity
 * is in front.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity? = null
        for (screen in 1..5) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            println("In front: ${type.simpleName}")
            save(activity, "shots/$screen-${type.simpleName}.png")
            var next: android.content.Intent? = null
            for (step in 1..100) {
                next = shadowOf(activity).nextStartedActivity
                if (next != null || activity is MainLandingPageActivity) break
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
            if (next == null || next.component == null) break
            intent = next
        }
        println("Activity in front: ${activity!!::class.java.name}")
    }

    private fun save(activity: Activity, path: String) {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File(path)
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${file.absolutePath}")
    }
}
