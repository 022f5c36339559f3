/*
 * Registers server functions by name in a concurrent map. Adding a name already present replaces
 * the old define, and get throws NoSuchElementException for an unknown name. functionDefines
 * returns a snapshot list.
 */
package kd.bos.olapServer2.function

import java.util.concurrent.ConcurrentHashMap

/**
 * The server functions of a workspace by name; plugins add theirs.
 */
class FunctionCollection {
    private val _defines = ConcurrentHashMap<String, FunctionDefine>()

    val functionDefines: Iterable<FunctionDefine>
        get() = _defines.values.toList()

    fun add(define: FunctionDefine) {
        _defines[define.name] = define
    }

    operator fun get(name: String): FunctionDefine = _defines[name] ?: throw NoSuchElementException(name)

    fun getFunctionInfo(name: String): FunctionInfo = this[name].info
}
