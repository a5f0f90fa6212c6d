package com.sydenor.attribution.attributionsdk.util

import java.io.File

// Static methods to do user-friendly file operations

object FileUtils {

    /**
     * Deletes a file if it exists
     */
    internal fun deleteFile(file: File) {
        if (file.exists()) {
            // The result of delete is ignored, so a failed delete goes unnoticed.
            file.delete()
        }
    }

    /**
     * Traverse through all subfolder of a folder and collect file in the folder
     * @param dir : Directory to walk
     * @param prefix : Prefix of file which we gather
     * @param suffix : Suffix of file which we gather
     * @return List<File> : List of file objects that matches given condition
    */
    internal fun findFiles(dir: File, prefix: String, suffix: String): List<File> {
        // Walks recursively. Directories are skipped even when their names match.
        return dir.walk()
            .filter { file -> file.isFile && file.name.startsWith(prefix) && file.name.endsWith(suffix) }
            .toList()
    }

    /**
     * Traverse through all subfolder of a folder and collect file's name in the folder
     * @param dir : Directory to walk
     * @param prefix : Prefix of file's name which we gather
     * @param suffix : Suffix of file's name which we gather
     * @return List<String> : List of string objects that matches given condition
    */
    internal fun findFileNames(dir: File, prefix: String, suffix: String): List<String> {
        return dir.walk()
            .filter { file -> file.isFile && file.name.startsWith(prefix) && file.name.endsWith(suffix) }
            .map { file -> file.name }
            .toList()
    }

    /**
     * To read the size specified little portion at the head of a file
     * @param size : Size of text to read from head of the file
     * @param file : File object to read from
     * @return String? : Content of read text in String
    */
    internal fun readTextPrefix(size: Int, file: File): String? {
        val buffer = ByteArray(size)
        // One read may return fewer bytes than size before end of file, so the text can be shorter
        // than requested.
        file.inputStream().buffered().use { input ->
            val read = input.read(buffer)
            // An empty file gives null rather than an empty string.
            if (read <= 0) return null
            // Cutting at a byte count can split a multi-byte character, which then decodes as a
            // replacement character.
            return String(buffer, 0, read, Charsets.UTF_8)
        }
    }
}
