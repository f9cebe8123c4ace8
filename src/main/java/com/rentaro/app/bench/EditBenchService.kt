/*
 * Runs benchmarks from an intent inside a foreground service. The "bench" extra names a file in
 * the bench directory, and "modes" is a comma-separated list that defaults to edit_cut. Modes run
 * in order on the main scope. Edit modes append a report or a failure line to results.txt, while
 * other modes go to Bench.run and their output is only logged. After the last mode the service
 * leaves the foreground and stops itself.
 */
package com.rentaro.app.bench

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.rentaro.app.R
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Bench without the UI: a foreground service that runs edit_* modes through EditBench
 * and the other modes through Bench, appending the results to results.txt in the bench dir.
 */
class EditBenchService : Service() {

    /**
     * Coroutines run on the main dispatcher; cancelling in onDestroy aborts a bench that is still
     * running.
     */
    private val scope = MainScope()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With no bench name nothing starts, and START_NOT_STICKY keeps the system from restarting
        // the service.
        val name = intent?.getStringExtra("bench") ?: return START_NOT_STICKY
        val modes = intent.getStringExtra("modes") ?: "edit_cut"

        // Promote to foreground for the duration of the bench.
        val nm = getSystemService(NotificationManager::class.java)!!
        // The channel is created only when absent, so repeated starts reuse it.
        if (nm.getNotificationChannel("bench") == null) {
            nm.createNotificationChannel(NotificationChannel("bench", "Bench", NotificationManager.IMPORTANCE_LOW))
        }
        val notification = NotificationCompat.Builder(this, "bench")
            .setSmallIcon(R.drawable.ic_stat_rentaro)
            .setContentTitle("Export bench")
            .setOngoing(true)
            .build()
        // The data sync type is passed from API 29 onwards; older levels get 0.
        ServiceCompat.startForeground(
            this, 77, notification,
            if (Build.VERSION.SDK_INT >= 29) android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            else 0
        )

        scope.launch {
            val dir = Bench.benchDir(this@EditBenchService)
            val src = File(dir, name)
            val results = File(dir, "results.txt")
            // For example, "edit_cut,export" runs edit_cut through EditBench, then export through
            // Bench.run.
            for (m in modes.split(',')) {
                if (!m.startsWith("edit_")) {
                    // Non-edit modes go through the Bench runner
                    Bench.run(this@EditBenchService, name, listOf(m), { Log.i(TAG, it) })
                    continue
                }
                Log.i(TAG, "start $m")
                try {
                    // The output name is derived per mode, e.g. out_edit_cut.mp4.
                    val out = File(dir, "out_$m.mp4")
                    val report = EditBench.run(this@EditBenchService, src, m, out) {
                        Log.i(TAG, it)
                    }
                    Log.i(TAG, report)
                    results.appendText(report + "\n")
                } catch (t: Throwable) {
                    Log.e(TAG, "$m FAILED", t)
                    results.appendText("$m FAILED ${t.javaClass.simpleName}: ${t.message} ${t.cause?.message}\n")
                }
            }
            Log.i(TAG, "done")
            // This is reached only after every mode has been tried, whether it succeeded or
            // failed.
            ServiceCompat.stopForeground(this@EditBenchService, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private companion object {
        const val TAG = "RentaroBench"
    }
}
