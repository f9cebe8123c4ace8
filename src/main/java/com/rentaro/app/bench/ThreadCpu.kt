package com.rentaro.app.bench

import android.system.Os
import android.system.OsConstants
import android.util.Log
import java.io.File

/** Per-thread CPU attribution from /proc: which threads used the CPU (ticks) and which sat
 *  runnable waiting for a core (schedstat). */
object ThreadCpu {
    class Snap(
        /** tid -> (name, CLOCK_TICKS of utime+stime). */
        val ticks: Map<Int, Pair<String, Long>>,
        val atMs: Long,
        /** tid -> ns spent runnable-but-not-running. */
        val waitNs: Map<Int, Long> = emptyMap(),
    )

    /** Threads of my process right now: one small procfs read of stat and schedstat per thread. */
    fun snap(): Snap {
        val out = HashMap<Int, Pair<String, Long>>()
        val wait = HashMap<Int, Long>()
        File("/proc/self/task").listFiles()?.forEach { dir ->
            val tid = dir.name.toIntOrNull() ?: return@forEach
            val stat = small(File(dir, "stat")) ?: return@forEach
            // name can contain spaces or parens: cut at the last ')'
            val lo = stat.indexOf('(')
            val hi = stat.lastIndexOf(')')
            if (lo < 0 || hi < lo) return@forEach
            val name = stat.substring(lo + 1, hi)
            val f = stat.substring(hi + 2).split(' ') // after ") ": state ppid ... utime stime
            val ticks = (f.getOrNull(11)?.toLongOrNull() ?: 0) + (f.getOrNull(12)?.toLongOrNull() ?: 0)
            out[tid] = name to ticks
            runCatching {
                val sc = small(File(dir, "schedstat"))
                val parts = sc?.trim()?.split(' ')
                parts?.getOrNull(1)?.toLongOrNull()
            }.getOrNull()?.let { wait[tid] = it }
        }
        return Snap(out, System.currentTimeMillis(), wait)
    }

    /**
     * Busiest threads between [a] and [b], grouped by name. For each: CPU accrued in the window
     * as a percentage of the wall window (100 = one core saturated) and as cpu ms a frame.
     */
    fun line(a: Snap, b: Snap, frames: Int, top: Int = 9): String {
        val wallMs = (b.atMs - a.atMs).coerceAtLeast(1)
        val acc = HashMap<String, Long>()
        val count = HashMap<String, Int>() // how many threads shared this name
        for ((tid, v) in b.ticks) {
            val d = v.second - (a.ticks[tid]?.second ?: 0)
            if (d <= 0) continue
            acc.merge(v.first, d, Long::plus)
            count.merge(v.first, 1, Int::plus)
        }
        val all = acc.mapValues { it.value * 1000.0 / hz } // cpu ms
        val allTotal = all.values.sum()
        val perFrame = frames.coerceAtLeast(1)
        val busiest = all.entries.sortedByDescending { it.value }.take(top)
            .joinToString(" ") { (name, ms) ->
                val n = name.replace(' ', '_')
                val dup = count[name] ?: 1
                val busy = 100.0 * ms / wallMs
                val perF = ms / perFrame
                "".format(n, if (dup > 1) "$dup" else "", busy, perF)
            }
        val totalBusy = 100.0 * allTotal / wallMs
        val totalFrame = allTotal / perFrame
        return "threads (busy %% of wall / cpu ms a frame): all=%.0f%%/%.1fms %s".format(totalBusy, totalFrame, busiest)
    }

    /**
     * Observe across a window. Samples from its own threads, so the measured threads pay nothing.
     *
     * Deltas are merged PER TID and reported per NAME: every sample keeps the highest tick and
     * wait counts seen for each tid, so a thread that ends mid-window still counts.
     */
    class Sampler(
        private val periodMs: Long = 1_000,
        /** Also sample which cpus the runnable threads are on and the GPU's busy percentage. */
        private val placement: Boolean = true,
        private val top: Int = 9,
    ) {
        private val first = snap()
        private val seen = HashMap(first.ticks)
        private val seenWait = HashMap(first.waitNs)
        private val onBig = HashMap<String, Int>()
        private val onAny = HashMap<String, Int>()
        private var gpuSum = 0L
        private var gpuN = 0
        @Volatile private var running = true
        private val thread: Thread = Thread({
            val totals = ArrayDeque<Long>()
            var warned = false
            while (running) {
                try {
                    Thread.sleep(periodMs)
                } catch (_: InterruptedException) {
                    return@Thread
                }
                val s = snap()
                merge(s)
                var sum = 0L
                for (v in s.ticks.values) sum += v.second
                totals.addLast(sum)
                if (totals.size > 60_000L / periodMs) totals.removeFirst()
                // Less than 2% of one core over the last minute: dump every thread's stack, once.
                if (!warned && totals.size >= 60_000L / periodMs && totals.last() - totals.first() < hz * 60 / 50) {
                    Log.w("RentaroBench", "export idle for a minute; threads:")
                    Thread.getAllStackTraces().forEach { (th, st) ->
                        if (st.isNotEmpty()) Log.w("RentaroBench", "  ${th.name} ${th.state}\n${st.take(14).joinToString("\n") { "$it" }}")
                    }
                    warned = true
                }
            }
        }, "rentaro-bench-cpu").apply { isDaemon = true; start() }
        private val where: Thread = Thread({
            var t = 0
            while (running && placement) {
                try {
                    Thread.sleep(100) // coarse enough to leave the cores to the thing being measured
                } catch (_: InterruptedException) {
                    return@Thread
                }
                val big = bigCores
                if (big.isNotEmpty()) File("/proc/self/task").listFiles()?.forEach { task ->
                    val s = runCatching { File(task, "stat").readText() }.getOrNull() ?: return@forEach
                    val hi = s.lastIndexOf(')')
                    if (hi < 0) return@forEach
                    val f = s.substring(hi + 2).split(' ') // after ") ": state ppid ... and processor at 36
                    if (f.getOrNull(0) != "") return@forEach // filter on the thread state field
                    val cpu = f.getOrNull(36)?.toIntOrNull() ?: return@forEach
                    val name = s.substring(s.indexOf('(') + 1, hi)
                    synchronized(this@Sampler) {
                        onAny.merge(name, 1, Int::plus)
                        if (cpu in big) onBig.merge(name, 1, Int::plus)
                    }
                }
                if (++t % 10 == 0) {
                    // about once a second: the GPU's own busy percentage
                    gpuBusy()?.let { g -> synchronized(this@Sampler) { gpuSum += g; gpuN++ } }
                }
            }
        }, "rentaro-bench-where").apply { isDaemon = true; start() }

        /** Keeps the highest tick and wait counts seen per tid. */
        @Synchronized private fun merge(s: Snap) {
            for ((tid, v) in s.ticks) {
                val prev = seen[tid]
                if (prev != null && v.second < prev.second) continue
                seen[tid] = v
            }
            for ((tid, w) in s.waitNs) {
                val prev = seenWait[tid]
                if (prev != null && w < prev) continue
                seenWait[tid] = w
            }
        }

        fun stop(frames: Int): String {
            running = false
            thread.interrupt()
            where.interrupt()
            val last = snap()
            merge(last)
            return synchronized(this) {
                line(first, Snap(HashMap(seen), last.atMs), frames, top) + " | " +
                    waits(first, HashMap(seen), HashMap(seenWait), frames)
            }
        }

        /** How long the window's threads sat runnable-but-not-running, by name, then the share of
         *  placement samples each name spent on a big core, then the mean GPU busy percentage. */
        private fun waits(a: Snap, ticks: Map<Int, Pair<String, Long>>, wait: Map<Int, Long>, frames: Int): String {
            val nFrames = frames.coerceAtLeast(1)
            val acc = HashMap<String, Long>()
            var tot = 0L
            for ((tid, v) in wait) {
                val d = v - (a.waitNs[tid] ?: 0)
                if (d <= 0) continue
                val name = ticks[tid]?.first ?: continue
                acc.merge(name, d, Long::plus)
                tot += d
            }
            val we = acc.entries.sortedByDescending { it.value }.take(7)
                .joinToString(" ") { (n, ns) -> "".format(n.replace(' ', '_'), ns / 1e6 / nFrames) }
            val cpus = if (bigCores.isEmpty()) ""
            else onAny.entries.filter { it.value >= 10 }.sortedByDescending { it.value }.take(7)
                .joinToString(" ") { (n, c) -> "".format(n.replace(' ', '_'), (onBig[n] ?: 0) * 100 / c) }
            val n = gpuN
            val g = if (n > 0) "".format(gpuSum / n) else ""
            val layout = if (bigCores.isEmpty()) "" else " (cpu " + bigCores.sorted().joinToString(",") + ")"
            return "waited for a core (ms a frame): all=%.1f %s | on big cores%s: %s | gpu busy %s".format(tot / 1e6 / nFrames, we, layout, cpus, g)
        }
    }

    /** Cores at the highest max clock; empty when every core shares one max clock. Read once. */
    private val bigCores: Set<Int> by lazy {
        runCatching {
            val max = (0..15).mapNotNull { c ->
                runCatching { File("/sys/devices/system/cpu/cpu$c/cpufreq/cpuinfo_max_freq").readText().trim().toLong() }
                    .getOrNull()?.let { c to it }
            }
            val top = max.maxOfOrNull { it.second } ?: return@runCatching emptySet()
            // One uniform max clock means no big/little split to report.
            if (max.all { it.second == top }) emptySet() else max.filter { it.second == top }.map { it.first }.toSet()
        }.getOrDefault(emptySet())
    }

    private fun gpuBusy(): Int? = runCatching {
        File("/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage").readText().trim().removeSuffix("%").trim().toInt()
    }.getOrNull()

    /** Clock ticks per second; 100 when sysconf fails. */
    private val hz: Long by lazy { runCatching { Os.sysconf(OsConstants._SC_CLK_TCK) }.getOrDefault(100L).coerceAtLeast(1) }

    private val buf = ThreadLocal.withInitial { ByteArray(1024) }

    /** Up to 1 KB of [f] as ASCII, or null when it cannot be read. */
    private fun small(f: File): String? = try {
        f.inputStream().use { s ->
            val b = buf.get()!!
            var n = 0
            while (n < b.size) {
                val k = s.read(b, n, b.size - n)
                if (k <= 0) break
                n += k
            }
            String(b, 0, n, Charsets.US_ASCII)
        }
    } catch (_: Exception) { null }
}
