/*
 * Saves the seek bar position as the shake sensitivity in shared preferences whenever it moves;
 * the touch-tracking callbacks do nothing.
 */
package app.adconfig

import android.content.Context
import android.widget.SeekBar
import com.calbevex.doubletap.shake.volume.MainLandingPageActivity

class SensitivityChangeListener(private val activity: MainLandingPageActivity) :
    SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        try {
            // Maps the bar position linearly onto the activity's scale: a minimum of 100, a step
            // of 10 and progress 5 give 150.
            val sensitivity = activity.minSensitivity + progress * activity.stepSize

            activity.let { act ->
                act.also {
                    val prefs = act.getSharedPreferences(
                        "DoubleTapScreenOnAndOff_Appz",
                        Context.MODE_PRIVATE
                    )
                    val editor = prefs.edit()
                    editor.putInt("SHAKE_SENTIVITY", sensitivity)
                    // commit writes synchronously, so the shake detector's next read of this key
                    // sees the new value; any exception is ignored.
                    editor.commit()
                }
            }
        } catch (exception: Exception) {
            // Ignore exception
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
