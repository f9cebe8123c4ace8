package com.rentaro.app.ai

import android.content.Context
import android.graphics.Bitmap
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.ByteBufferExtractor
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarkerResult
import com.google.mediapipe.tasks.vision.imagesegmenter.ImageSegmenter
import com.google.mediapipe.tasks.vision.imagesegmenter.ImageSegmenterResult
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarkerResult
import com.rentaro.core.ai.Analysis
import com.rentaro.core.ai.LockTrack
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** One source of truth for the tasks the finder runs and the exact files they need. */
object Vision {

    class NoModel(msg: String) : Exception(msg)

    /** A model file name with its exact expected size in bytes. */
    class Model(val file: String, val bytes: Long)

    /** Base address of the downloadable model files. */
    private const val BASE = "https://assets.example/mediapipe/"
    val FACE = Model("face_landmarker.task", 3_758_596)
    val POSE = Model("pose_landmarker_full.task", 9_398_198)
    val HAND = Model("hand_landmarker.task", 7_819_105)
    val SEGMENT = Model("selfie_multiclass_256x256.tflite", 16_371_837)
    private val lock = Mutex()

    /** Returns the model file only after validating its exact size.
     *  Copies a side-loaded model from the app-specific external files directory after the same
     *  size validation, otherwise downloads, validates the exact byte count and renames the
     *  finished download into place. */
    suspend fun model(context: Context, m: Model, progress: (Float) -> Unit = {}): File = lock.withLock {
        withContext(Dispatchers.IO) {
            val dir = File(context.filesDir, "models").apply { mkdirs() }
            val target = File(dir, m.file)
            if (target.exists() && target.length() == m.bytes) return@withContext target
            context.getExternalFilesDir(null)?.let { extDir ->
                File(File(extDir, "models"), m.file).takeIf { it.exists() && it.length() == m.bytes }?.let { seed ->
                    runCatching { seed.copyTo(target, overwrite = true) }.getOrNull()?.takeIf { it.length() == m.bytes }?.let { return@withContext it }
                }
            }
            val part = File(dir, "${m.file}.part")
            var conn: HttpURLConnection? = null
            try {
                val c = (URL(BASE + m.file).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000; readTimeout = 30_000; instanceFollowRedirects = true
                    setRequestProperty("User-Agent", "ExampleAndroid")
                }.also { conn = it }
                if (c.responseCode !in 200..299) throw NoModel("The finder could not be downloaded. Check the connection and try again.")
                val reported = c.contentLengthLong.takeIf { it > 0 } ?: m.bytes
                c.inputStream.use { input -> part.outputStream().use { output ->
                    var copied = 0L; val buffer = ByteArray(65_536)
                    while (true) {
                        val n = input.read(buffer); if (n < 0) break
                        output.write(buffer, 0, n); copied += n
                        progress((copied.toFloat() / reported).coerceIn(0f, 1f))
                    }
                } }
                if (part.length() != m.bytes) throw NoModel("The finder could not be downloaded. Check the connection and try again.")
                if (!part.renameTo(target)) throw NoModel("The finder could not be saved.")
                target
            } catch (error: NoModel) { part.delete(); throw error }
            catch (e: Exception) { part.delete(); throw NoModel("The finder could not be downloaded. Check the connection and try again.") }
            finally { conn?.disconnect() }
        }
    }

    private fun mapped(f: File): MappedByteBuffer =
        FileInputStream(f).use { it.channel.map(FileChannel.MapMode.READ_ONLY, 0, f.length()) }

    private fun base(f: File, gpu: Boolean = false): BaseOptions =
        BaseOptions.builder()
            .setModelAssetBuffer(mapped(f))
            .setDelegate(if (gpu) Delegate.GPU else Delegate.CPU)
            .build()

    /** Runs on the CPU unless [gpu] is set. */
    fun faces(ctx: Context, f: File, maxFaces: Int = 8, gpu: Boolean = false): FaceLandmarker = FaceLandmarker.createFromOptions(ctx,
        FaceLandmarker.FaceLandmarkerOptions.builder()
            .setBaseOptions(base(f, gpu)).setRunningMode(RunningMode.VIDEO).setNumFaces(maxFaces)
            // Detection, presence and tracking all use a 0.45 confidence floor.
            .setMinFaceDetectionConfidence(0.45f).setMinFacePresenceConfidence(0.45f)
            .setMinTrackingConfidence(0.45f).setOutputFaceBlendshapes(false)
            .setOutputFacialTransformationMatrixes(false).build())

    fun poses(ctx: Context, f: File, maxPeople: Int = 1, gpu: Boolean = false): PoseLandmarker = PoseLandmarker.createFromOptions(ctx,
        PoseLandmarker.PoseLandmarkerOptions.builder()
            .setBaseOptions(base(f, gpu)).setRunningMode(RunningMode.VIDEO).setNumPoses(maxPeople)
            .setMinPoseDetectionConfidence(0.5f).setMinPosePresenceConfidence(0.5f)
            .setMinTrackingConfidence(0.5f).setOutputSegmentationMasks(false).build())

    fun hands(ctx: Context, f: File, n: Int = 4): HandLandmarker = HandLandmarker.createFromOptions(ctx,
        HandLandmarker.HandLandmarkerOptions.builder()
            .setBaseOptions(base(f)).setRunningMode(RunningMode.VIDEO).setNumHands(n).build())

    /** Outputs confidence masks only, no category mask. */
    fun segmenter(ctx: Context, f: File): ImageSegmenter = ImageSegmenter.createFromOptions(ctx,
        ImageSegmenter.ImageSegmenterOptions.builder()
            .setBaseOptions(base(f)).setRunningMode(RunningMode.VIDEO)
            .setOutputConfidenceMasks(true).setOutputCategoryMask(false).build())

    /** Wraps a Bitmap as an MPImage. */
    fun image(b: Bitmap): MPImage = BitmapImageBuilder(b).build()

    /** The person in a segmentation at [t] ms, from the face mask (3) and the inverse of the
     *  background mask (0); null without the masks or without a person. */
    fun subject(r: ImageSegmenterResult, t: Double): Analysis.Subject? {
        val masks = r.confidenceMasks().orElse(null) ?: return null
        if (masks.size < 4) return null
        val first = floats(masks[0])
        val bgm = FloatArray(first.size) { i -> 1f - first[i] }
        return Analysis.subjectFromMasks(floats(masks[3]), bgm, masks[0].width, masks[0].height, t)
    }

    /** A box around each body (its landmarks seen at 0.5 or more) in [r]. */
    fun boxes(r: PoseLandmarkerResult): List<LockTrack.Box> = boxesOf(r.landmarks(), true)

    /** A box around each hand in [r]. */
    fun boxes(r: HandLandmarkerResult): List<LockTrack.Box> = boxesOf(r.landmarks(), false)

    private fun boxesOf(sets: List<List<NormalizedLandmark>>, body: Boolean): List<LockTrack.Box> = sets.mapNotNull { set ->
        val vis = if (body) FloatArray(set.size) { set[it].visibility().orElse(1f) } else null
        LockTrack.boxOf(FloatArray(set.size) { set[it].x() }, FloatArray(set.size) { set[it].y() }, vis, if (body) 0.5f else 0f)
    }

    /** Confidence mask → FloatArray via mediapipe's own extractor, read in native byte order. */
    fun floats(img: MPImage): FloatArray {
        val fb = ByteBufferExtractor.extract(img)
            .order(ByteOrder.nativeOrder()).asFloatBuffer()
        return FloatArray(fb.remaining()).also { fb.get(it) }
    }
}
