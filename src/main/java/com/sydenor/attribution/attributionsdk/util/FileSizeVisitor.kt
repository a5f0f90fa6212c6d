/*
 * Sums the sizes of regular files into a shared AtomicLong while Files.walkFileTree walks a
 * folder; getDirectorySize reads the total afterwards.
 */
package com.sydenor.attribution.attributionsdk.util

import java.nio.file.FileVisitResult
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.atomic.AtomicLong

class FileSizeVisitor(
    private val totalSize: AtomicLong
) : SimpleFileVisitor<Path>() {
    override fun visitFile(file: Path?, attrs: BasicFileAttributes ): FileVisitResult {
        try {
            totalSize.addAndGet(attrs.size())
        } catch (e: Exception) {
            ASLog.warn("Warning with adding size of the file...")
        }

        // The walk always continues; directories add nothing themselves.
        return FileVisitResult.CONTINUE
    }
}
