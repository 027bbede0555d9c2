package org.linphone.newstyle.util

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Collections
import java.util.zip.ZipFile

object UnzipUtils {

    private const val BUFFER_SIZE = 4096

    @Throws(IOException::class)
    fun unzip(zipFilePath: File, destFilePath: String) {
        val destDir = File(destFilePath)
        if (!destDir.exists()) {
            destDir.mkdirs()
        }

        ZipFile(zipFilePath).use { zipFile ->
            val entries = Collections.list(zipFile.entries())

            // The trailing separator in the check stops a sibling such as "dest2" from matching
            // the prefix "dest".
            entries.forEach { entry ->

                val filePath = destFilePath + File.separator + entry.name
                // skip entries whose name points outside the destination directory
                if (!File(filePath).canonicalPath.startsWith(destDir.canonicalPath + File.separator)) {
                    return@forEach
                }
                zipFile.getInputStream(entry).use { stream ->
                    if (entry.isDirectory) {
                        val dir = File(filePath)
                        // mkdirs also creates the missing intermediate directories.
                        dir.mkdirs()
                    } else {
                        // Existing files are overwritten. The parent directories are created first,
                        // so an archive need not list a directory entry before its files.
                        File(filePath).parentFile?.mkdirs()
                        extractFile(stream, filePath)
                    }
                }

            }
        }

    }

    @Throws(IOException::class)
    private fun extractFile(inputStream: InputStream, destFilePath: String) {
        BufferedOutputStream(FileOutputStream(destFilePath)).use { bos ->
            val bytesIn = ByteArray(BUFFER_SIZE)
            var read = inputStream.read(bytesIn)
            while (read != -1) {
                bos.write(bytesIn, 0, read)
                read = inputStream.read(bytesIn)
            }
        }
    }

}
