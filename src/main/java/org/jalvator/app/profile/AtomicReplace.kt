/*
 * Moves a temp file over its target and reports success as a Boolean; replaceUsing takes the move
 * itself as a lambda.
 */
package org.jalvator.app.profile

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Atomically moves a temporary file over its target. If the move fails, the
 * temporary file is deleted and false is returned.
 */
internal object AtomicReplace {
    /**
     * A filesystem that cannot move atomically throws AtomicMoveNotSupportedException, which is an
     * IOException, so this call then returns false.
     */
    fun replace(temp: File, target: File): Boolean =
        replaceUsing(temp, target) { source, destination ->
        Files.move(
            source.toPath(),
            destination.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    }

    internal fun replaceUsing(
        temp: File,
        target: File,
        move: (File, File) -> Unit,
    ): Boolean = try {
        move(temp, target)
        true
    } catch (_: IOException) {
        temp.delete()
        false
    }

    /** A fixed backup path beside the target. */
    fun backup(target: File): File = File(target.parentFile, "${target.name}.bak")
}
