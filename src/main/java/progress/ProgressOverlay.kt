/*
 * Drives the progress bar and subtitle views of the activity's layout. startProgress runs a timed
 * fill of the bar. reset stops both animations, zeroes the bar and hides both views. The overlay
 * must be built after the layout is set.
 */
package progress

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.view.View
import android.widget.TextView

import prod.apptest.com.R

class ProgressOverlay(activity: Activity) {
    var duration = 0L
    var subtitle: String? = null
    var drawDynamic = false
    val progressView: ProgressView = activity.requireViewById(R.id.progress)
    val subtitleView: TextView = activity.requireViewById(R.id.subtitle)
    /**
     * Pulses the subtitle between full and 40% opacity, back and forth, until reset cancels it.
     */
    val loadingAnimation: ValueAnimator = ObjectAnimator.ofFloat(subtitleView, "alpha", 1f, 0.4f).apply {
        repeatCount = ValueAnimator.INFINITE
        repeatMode = ValueAnimator.REVERSE
    }
    private val fill = ObjectAnimator.ofInt(progressView, "progress", 0, progressView.max)

    fun startProgress() {
        // duration is in seconds: 3 gives a 3000 ms fill from 0 to max, and 0 fills at once.
        fill.duration = duration * 1000
        fill.start()
    }

    fun reset() {
        loadingAnimation.cancel()
        fill.cancel()
        progressView.progress = 0
        progressView.visibility = View.GONE
        subtitleView.visibility = View.GONE
    }
}
