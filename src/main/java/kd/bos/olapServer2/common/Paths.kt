/*
 * Builds file paths only after rejecting any component that contains "..", so a name such as
 * "a..b" is refused as well as a parent-directory step.
 */
package kd.bos.olapServer2.common

import java.nio.file.Path
import kd.bos.olapServer2.tools.Res

/**
 * 必须使用工程中的Path.但禁止使用Paths.get
 */
internal object Paths {

    fun get(first: String, vararg more: String): Path {
        more.forEach { checkPath(it) }
        return java.nio.file.Paths.get(checkPath(first), *more)
    }

    internal fun checkPath(path: String): String {
        if (path.contains("..")) {
            throw Res.getRuntimeException(Res.PathsException_1, path)
        }
        return path
    }
}
