/*
 * Stores the inputs of a fast face scan when constructed and passes them unchanged to
 * FaceScan.runFast when invoked.
 */
package com.rentaro.app.ai

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Runs [FaceScan.runFast] with the captured scan inputs. */
class FaceScanRunFast(private val context: Context, private val file: File, private val times: List<Double>,
                         private val spanList: List<LongArray?>, private val fm: File?, private val pm: File?,
                         private val srcW: Int, private val srcH: Int, private val job: Job?,
                         private val progress: (Float) -> Unit) {
    /**
     * Each call starts a new runFast with the same stored inputs.
     */
    suspend operator fun invoke(scope: CoroutineScope): FaceScan.Result =
        FaceScan.runFast(context, file, times, spanList, fm, pm, srcW, srcH, job, progress)
}
