package base

import android.content.DialogInterface

import java.util.concurrent.CountDownLatch

import prod.apptest.com.activity.X5_Activity

// The retry dialog's Retry button: fetches the site's address again.
class PrefetchCallback(val activity: X5_Activity, val latch: CountDownLatch, kind: Int) : DialogInterface.OnClickListener {
    /**
     * Reuses the latch given at construction for the new fetch.
     */
    override fun onClick(dialog: DialogInterface, which: Int) = activity.prefetchInstallData(latch)
}
