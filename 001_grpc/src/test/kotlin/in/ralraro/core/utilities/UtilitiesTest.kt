/*
 * Checks two utilities: reading contract paths from a config file, and a folder watcher that calls
 * back when something in the folder changes.
 */
package `in`.ralraro.core.utilities

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class UtilitiesTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `contract paths are selected from every source and taken from the config file's folder`() {
        val config = dir.resolve("ralraro.json")
        // There are two sources. Relative paths resolve against the config file's folder, the
        // absolute c.proto is kept as it is, and the lambda picks the stub or the test list. The
        // paths come back canonical and in source order.
        config.writeText("""{"sources": [{"stub": ["protos/a.proto"], "test": ["protos/b.proto"]}, {"stub": ["${dir.resolve("c.proto").path}"]}]}""")

        val stubs = contractFilePathsFrom(config.path, ".ralraro") { it.stubContracts }

        assertEquals(listOf(dir.resolve("protos/a.proto").canonicalPath, dir.resolve("c.proto").canonicalPath), stubs.map { it.path })
        assertEquals(listOf(dir.resolve("protos/b.proto").canonicalPath), contractFilePathsFrom(config.path, ".ralraro") { it.testContracts }.map { it.path })
    }

    @Test
    fun `the watcher calls back after a file in a watched folder changes`() {
        val watched = dir.resolve("data").also { it.mkdirs() }
        val changed = CountDownLatch(1)
        // watchForChanges runs on a daemon thread, which cannot keep the JVM alive. The sleep lets
        // the watcher start before the file is written, and the latch then waits up to five
        // seconds for the callback.
        Thread { StubServerWatcher(listOf(watched.path)).watchForChanges { changed.countDown() } }.apply { isDaemon = true }.start()

        Thread.sleep(300)
        watched.resolve("example.json").writeText("{}")

        assertTrue(changed.await(5, TimeUnit.SECONDS))
    }
}
