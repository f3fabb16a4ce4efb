package progress

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * The (context, attrs) constructor lets layout XML inflate it.
 */
class ProgressView(context: Context, attrs: AttributeSet?) : ProgressBar(context, attrs) {
    // Dynamic drawing is the indeterminate animation, else the timed fill.
    fun setDrawDynamic(dynamic: Boolean) {
        isIndeterminate = dynamic
    }
}
