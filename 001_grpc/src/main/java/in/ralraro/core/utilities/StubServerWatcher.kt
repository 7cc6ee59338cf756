package `in`.ralraro.core.utilities

import java.io.File

/**
 * Watches files and folders (with everything in them) by polling their modification times.
 */
class StubServerWatcher(private val paths: List<String>) {
    /**
     * Blocks, and calls onChange after any watched file or folder is added, changed or removed.
     */
    fun watchForChanges(onChange: () -> Unit) {
        var lastSeen = snapshot()
        while (true) {
            Thread.sleep(POLL_MILLIS)
            val current = snapshot()
            if (current != lastSeen) {
                lastSeen = current
                onChange()
            }
        }
    }

    private fun snapshot() = paths.flatMap { path ->
        File(path).walk().map { it.path to it.lastModified() }
    }.toMap()

    private companion object {
        const val POLL_MILLIS = 1000L
    }
}
