package kd.bos.olapServer2.metadata.events

/**
 * A metadata change that the data follows. Handlers register a check (before), run before the metadata
 * is written, where throwing aborts the change; and a data change (core), run once it is written.
 */
abstract class MetadataEvent {
    private val befores = ArrayList<() -> Unit>()
    private val cores = ArrayList<() -> Unit>()

    fun before(action: () -> Unit) {
        befores.add(action)
    }

    fun core(action: () -> Unit) {
        cores.add(action)
    }

    internal fun runBefore() = befores.forEach { it() }

    internal fun runCore() = cores.forEach { it() }
}
