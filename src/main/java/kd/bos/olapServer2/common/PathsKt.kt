/*
 * Opens files and streams only after applying the same ".." check to the path string, so each of
 * these helpers throws before it touches the file system when the path contains that sequence.
 */
@file:JvmName("PathsKt")

package kd.bos.olapServer2.common

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

fun File.safeInputStream(): FileInputStream {
    Paths.checkPath(this.path)
    return this.inputStream()
}
fun File.safeOutputStream(): FileOutputStream {
    Paths.checkPath(this.path)
    return this.outputStream()
}
fun fileSafeConstructor(path: String): File {
    return File(Paths.checkPath(path))
}
fun fileInputStreamSafeConstructor(path: String): FileInputStream {
    return FileInputStream(fileSafeConstructor(path))
}
fun fileOutputStreamSafeConstructor(path: String): FileOutputStream {
    return FileOutputStream(fileSafeConstructor(path))
}
