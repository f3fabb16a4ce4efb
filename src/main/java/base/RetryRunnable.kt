package base

// Hides the loading overlay so that the retry dialog stands on a clear screen.
class RetryRunnable(val activity: BaseActivity, kind: Int) : Runnable {
    /**
     * Needs onCreate to have run, since the lateinit progressOverlay throws before that.
     */
    override fun run() = activity.progressOverlay.reset()
}
