/*
 * Provides file and directory helpers built on java.io.File: creating, renaming, deleting and
 * moving trees, writing text, counting numbered files and making unique temporary directories.
 * getTempPath builds a timestamped base name and hands each candidate to createTempDir until one
 * is newly created. createTempDir is @Synchronized on the FileTools object, so its
 * exists-then-mkdir steps from different threads do not interleave. moveDir and deleteDir recurse
 * into subdirectories before touching the parent, because a directory can only be removed once it
 * is empty.
 */
package kd.bos.olapServer2.tools

import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor

object FileTools {
    /**
     * When isfile is true this creates an empty file and returns false if one already exists;
     * otherwise it creates the directory along with any missing parents.
     */
    fun createFile(filePath: String, isfile: Boolean): Boolean = if (isfile) fileSafeConstructor(filePath).createNewFile() else fileSafeConstructor(filePath).mkdirs()
    fun isExist(filePath: String) = fileSafeConstructor(filePath).exists()
    fun autoMakeDir(path: String) {
        fileSafeConstructor(path).apply {
            if(!exists()) {
                mkdirs()
            }
        }
    }
    fun rename(file: File, newName: String): Boolean {
        val preName = file.name
        // Because preName equals file.name, the replace always yields newName, so the file keeps
        // its parent directory and only its name changes.
        val targetFile = File(Paths.get(file.parentFile.toString(), file.name.replace(preName, newName)).toString())
        return file.renameTo(targetFile)
    }
    fun deleteDir(dir: File): Boolean {
        var res = true
        if (dir.isDirectory) {
            val list = dir.list()
            // every child is attempted, even after a failure
            list.forEach { if (!deleteDir(File(dir, it))) res = false }
        }
        // The directory itself is deleted only if every child was deleted, so a single failure
        // anywhere below returns false up the whole recursion.
        return if (res) dir.delete() else false
    }

    private val dateFormat = SimpleDateFormat("yyyy.MM.dd HH.mm.ss.SSS")

    internal fun getTempPath(rootPath: String): String {
        // SimpleDateFormat is not thread-safe, so concurrent callers take turns.
        val dirName = "##tmp" + synchronized(dateFormat) { dateFormat.format(Date()) }
        // If the base name already exists, the loop tries base+"1", base+"2" and so on, up to
        // base+"9999".
        var i = 0
        do {
            val path = Paths.get(rootPath, if (i == 0) dirName else dirName + i).toString()
            if (createTempDir(path)) {
                return path
            }

            i++
        } while (i < 10000)

        // After 10000 names that could not be created, a random name is returned without creating
        // the directory.
        return Paths.get(rootPath, "##tmp" + UUID.randomUUID()).toString()
    }

    @Synchronized
    private fun createTempDir(tmpDir: String): Boolean {
        return try {
            val file = fileSafeConstructor(tmpDir)
            if (file.exists()) {
                false
            } else {
                file.mkdir()
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Counts consecutive files pre.suffix, pre1.suffix, pre2.suffix and so on; for example, with
     * a.dat, a1.dat and a2.dat present and a3.dat absent, the result is 3. A missing pre.suffix
     * gives 0, and the first gap stops the count.
     */
    internal fun getContainerCount(path: String, pre: String, suffix: String): Int {
        require(pre.isNotEmpty() && suffix.isNotEmpty())
        var count = 0
        var file = Paths.get(path, "$pre.$suffix").toFile()
        while (file.exists() && file.isFile) {
            count++
            val headName = pre + count
            file = Paths.get(path, "$headName.$suffix").toFile()
        }
        return count
    }

    /**
     * FileWriter replaces any existing content at url; an IOException is rethrown wrapped in a
     * runtime exception, so the function either returns true or throws.
     */
    fun writeToFile(contents: String, url: String): Boolean {
        try {
            FileWriter(url).use {
                it.write(contents)
                it.flush()
            }
        } catch (err: IOException) {
            throw Res.getRuntimeException(Res.FileToolsException_1, err, err.message)
        }
        return true
    }

    fun moveDir(sourceDir: File, targetDir: File, doNotMoveFileSet: Set<String>, isThrowException: Boolean = false) {
        require(sourceDir.exists() && sourceDir.isDirectory)
        require(!(targetDir.exists() && !targetDir.isDirectory))
        if (!targetDir.exists()) {
            targetDir.mkdir()
        }
        sourceDir.listFiles()?.forEach {
            val targetFile = fileSafeConstructor(Paths.get(targetDir.absolutePath.toString(), it.name).toString())
            if (it.isFile) {
                // Excluded files stay in place; a failed rename is ignored unless isThrowException
                // is set.
                if (!doNotMoveFileSet.contains(it.name) && !it.renameTo(targetFile) && isThrowException) {
                    throw Res.getRuntimeException(Res.FileToolsException_2, it.name)
                }
            }
            else {
                // An excluded subdirectory is skipped entirely, including its contents.
                if (doNotMoveFileSet.contains(it.name)) {
                    return@forEach
                }
                moveDir(it, targetFile, doNotMoveFileSet, isThrowException)
            }
        }
        // The source is removed only when nothing is left in it, so any excluded or unmoved entry
        // keeps it, and its parent, in place.
        if (sourceDir.listFiles()?.isEmpty() == true && !sourceDir.delete() && isThrowException) {
            throw Res.getRuntimeException(Res.FileToolsException_3, sourceDir.name)
        }
    }
}
