/*
 * Detects shakes from accelerometer events by keeping a time-ordered linked list of recent
 * samples, each marked positive when its squared acceleration exceeds a threshold read from shared
 * preferences. Each event refreshes the threshold, drops samples older than half a second and
 * appends itself. It then reports a shake when the list spans at least a quarter second and about
 * three quarters of it is positive. After a shake every node returns to a free-list pool, which
 * later samples reuse instead of allocating.
 */
package app.screen.shake

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class ShakeDetector(
    private val listener: ShakeListener,
    var context: Context?
) : SensorEventListener {

    var sensorManager: SensorManager? = null
    var accelerometer: Sensor? = null
    private val queue = SampleQueue()

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        // No-op for this detector
    }

    override fun onSensorChanged(event: SensorEvent) {
        var shakeDetected = false // fail-safe shake flag

        val ctx = this.context
        if (ctx != null) {
            val prefs = ctx.getSharedPreferences(
                "DoubleTapScreenOnAndOff_Appz",
                Context.MODE_PRIVATE
            )
            // Rereads the saved sensitivity on every event so seek bar changes apply at once; 150
            // is used when none is saved.
            if (prefs.getInt("SHAKE_SENTIVITY", 150) != threshold) {
                val ctx = this.context
                threshold = if (ctx != null) {
                    val prefs = ctx.getSharedPreferences(
                        "DoubleTapScreenOnAndOff_Appz",
                        Context.MODE_PRIVATE
                    )
                    prefs.getInt("SHAKE_SENTIVITY", 150)
                } else {
                    150
                }
            }
        }

        val x = event.values[0]
        val y = event.values[1]
        val z = event.values[2]

        // The squared magnitude avoids a square root, so the threshold is in squared units: 150
        // means roughly 12.2 m/s² of total acceleration.
        val magnitudeSquared = (x * x + y * y).toDouble() + z * z
        val isPositive = magnitudeSquared > threshold

        val timestamp = event.timestamp
        val expiredCutoff = timestamp - MAX_SAMPLE_ACCUMULATION_TIME_NS

        val pool = queue.pool
        var current: Sample? = queue.head

        // Remove samples older than the accumulation window
        while (queue.size >= MIN_QUEUE_SIZE &&
            current != null &&
            expiredCutoff - current.timestamp > 0
        ) {
            // Purging stops once fewer than four samples remain, so it never takes the queue below
            // three entries even when all of them are stale.
            if (current.positive) queue.positiveCount--
            queue.size--
            queue.head = current.next
            if (queue.head == null) queue.tail = null

            current.next = pool.free
            pool.free = current
            current = queue.head
        }

        // Attempt to reuse a pooled sample or create a new one
        val sample = pool.free?.also { pool.free = it.next } ?: Sample()
        sample.timestamp = timestamp
        sample.positive = isPositive
        sample.next = null

        queue.tail?.next = sample
        queue.tail = sample
        if (queue.head == null) queue.head = sample

        queue.size++
        if (isPositive) queue.positiveCount++

        // Evaluate shake only if window is wide enough and enough positive entries
        val head = queue.head
        val tail = queue.tail

        if (tail == null || head == null) {
            shakeDetected = false
        } else {
            val tsWindow = tail.timestamp - head.timestamp
            // A list spanning under 250 ms is too short to judge, whatever its positive count.
            if (tsWindow < MIN_WINDOW) {
                shakeDetected = false
            } else {
                val quarterSize = queue.size shr 2
                // Integer shifts give size/4 + size/2, about three quarters: 10 samples need 2 + 5
                // = 7 positives, and 3 samples need 0 + 1 = 1.
                val minPositiveCount = quarterSize + (queue.size shr 1)
                shakeDetected = queue.positiveCount >= minPositiveCount
            }
        }

        if (shakeDetected) {
            // Recycle all entries into the pool
            var node = queue.head
            while (node != null) {
                queue.head = node.next
                node.next = pool.free
                pool.free = node
                node = queue.head
            }
            queue.tail = null
            queue.size = 0
            queue.positiveCount = 0

            listener.onShake()
        }
    }

    class SampleQueue {
        var head: Sample? = null
        var tail: Sample? = null
        var size = 0
        var positiveCount = 0
        val pool = SamplePool()
    }

    class SamplePool {
        var free: Sample? = null
    }

    class Sample {
        var timestamp = 0L
        var positive = false
        var next: Sample? = null
    }

    interface ShakeListener {
        fun onShake()
    }

    companion object {
        // Old samples are only purged while the queue holds at least this many
        private const val MIN_QUEUE_SIZE = 4
        // Maximum time window to consider for a shake (in nanoseconds)
        private const val MAX_SAMPLE_ACCUMULATION_TIME_NS = 500_000_000L
        // Minimum time window to consider for a valid shake (in nanoseconds)
        private const val MIN_WINDOW = 250_000_000L
        // Shared threshold for shake detection sensitivity
        private var threshold = 150
    }
}
