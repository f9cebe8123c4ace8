package com.rentaro.app.media

import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PreviewProxyTest {
    private val app = RuntimeEnvironment.getApplication()
    private val source = File(app.cacheDir, "take.mp4").apply { writeBytes(ByteArray(16)) }

    @Test fun thePreviewTakesTheProxyOnlyOnceItsBuildIsMarkedDone() = runBlocking {
        val proxy = PreviewProxy.fileFor(source)
        assertEquals(File(app.cacheDir, "preview_take.mp4"), proxy)
        // A proxy file a build left without its done mark is never served.
        proxy.writeBytes(ByteArray(8))
        assertEquals(source, PreviewProxy.previewFile(source))
        File(app.cacheDir, "preview_take.done").writeText("12")
        assertEquals(proxy, PreviewProxy.previewFile(source))
        // A finished proxy is handed back as it is, not built again.
        assertEquals(proxy, PreviewProxy.ensure(app, source, 3840, 2160))
        assertEquals(8L, proxy.length())
    }
}
