/*
 * Saves and loads a tree of XObjects as three memory-mapped files. write() walks the tree, gives
 * every object a unique positive id, turns each field value into a 20-byte entry, appends strings
 * to the heap, and writes the base block last. read() replays the entries in order, creating
 * objects by id on first reference, and returns the object whose id the base block names as root.
 * Field ids are resolved through XSystemFieldContainer, so every stored field must be registered
 * before reading.
 */
package kd.bos.olapServer2.metadata.xObjectStorages

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.IdentityHashMap

/**
 * The memory-mapped metadata store of a cube folder:
 * - cube.metaB2: base block (magic, version, root id, entry count, heap size, next id);
 * - cube.metaE2: entries of 20 bytes (owner id, field id, kind, a, b);
 * - cube.metaH2: heap of the UTF-8 string values.
 */
object XObjectStorage {
    const val BASE_FILE = "cube.metaB2"
    const val ENTRIES_FILE = "cube.metaE2"
    const val HEAP_FILE = "cube.metaH2"
    val fileNames = arrayOf(BASE_FILE, ENTRIES_FILE, HEAP_FILE)

    /**
     * This value is checked on read together with VERSION; a mismatch rejects the folder.
     */
    private const val MAGIC = 0x584F4232
    private const val VERSION = 1
    private const val BASE_SIZE = 24
    private const val ENTRY_SIZE = 20
    private const val KIND_STRING = 0
    private const val KIND_BOOLEAN = 1
    private const val KIND_OBJECT = 2
    private const val KIND_LIST_ITEM = 3

    /**
     * Only the entries file is checked, not the base or heap.
     */
    fun exists(path: String): Boolean = File(path, ENTRIES_FILE).exists()

    fun read(path: String): XObject {
        val base = map(File(path, BASE_FILE), FileChannel.MapMode.READ_ONLY, 0)
        // The base layout is magic at 0, version at 4, root id at 8, entry count at 12, heap size
        // at 16 and next id at 20.
        require(base.getInt(0) == MAGIC && base.getInt(4) == VERSION) { "bad metadata file in $path" }
        val rootId = base.getInt(8)
        val entryCount = base.getInt(12)
        val entries = map(File(path, ENTRIES_FILE), FileChannel.MapMode.READ_ONLY, 0)
        val heap = map(File(path, HEAP_FILE), FileChannel.MapMode.READ_ONLY, 0)
        val objects = HashMap<Int, XObject>()
        // Objects are created on their first mention, whether as owner or as child, so an entry
        // may refer to an object defined later.
        fun obj(id: Int) = objects.getOrPut(id) { XObject().also { it.id = id } }
        for (i in 0 until entryCount) {
            val p = i * ENTRY_SIZE
            val owner = obj(entries.getInt(p))
            // An id that is not registered throws IllegalArgumentException.
            val field = XSystemFieldContainer[entries.getInt(p + 4)]
            val a = entries.getInt(p + 12)
            when (entries.getInt(p + 8)) {
                KIND_STRING -> {
                    // For strings, a is the heap offset and b, at p+16, is the UTF-8 byte length.
                    val bytes = ByteArray(entries.getInt(p + 16))
                    heap.position(a)
                    heap.get(bytes)
                    owner.setValue(field, String(bytes, Charsets.UTF_8))
                }
                KIND_BOOLEAN -> owner.setValue(field, a != 0)
                KIND_OBJECT -> owner.setValue(field, obj(a))
                // List order follows entry order, which write emits in list order.
                KIND_LIST_ITEM -> owner.getList(field).add(obj(a))
            }
        }
        return obj(rootId)
    }

    fun write(root: XObject, path: String) {
        File(path).mkdirs()
        val all = ArrayList<XObject>()
        // The identity map visits an object shared by several parents only once.
        collect(root, IdentityHashMap(), all)
        val used = HashSet<Int>()
        // New ids start above the largest existing id. With ids 0, 3, 3 and 5, nextId starts at 6:
        // the 0 becomes 6, the first 3 stays, the second 3 becomes 7, and 5 stays.
        var nextId = all.maxOf { it.id } + 1
        for (x in all) {
            if (x.id <= 0 || !used.add(x.id)) {
                x.id = nextId++
                used.add(x.id)
            }
        }
        val heap = java.io.ByteArrayOutputStream()
        // A list field counts one entry per item, and any other field counts one. An empty list
        // therefore writes no entry, and on read getList simply recreates it empty.
        val entries = ByteBuffer.allocate(all.sumOf { x -> x.fields.sumOf { (_, v) -> if (v is XObjectList) v.size else 1 } } * ENTRY_SIZE)
        fun entry(owner: XObject, field: XField, kind: Int, a: Int, b: Int) {
            entries.putInt(owner.id).putInt(field.id).putInt(kind).putInt(a).putInt(b)
        }
        for (x in all) {
            for ((field, value) in x.fields) {
                when (value) {
                    is String -> {
                        val bytes = value.toByteArray(Charsets.UTF_8)
                        // The offset is the heap size before writing, so strings sit back to back.
                        entry(x, field, KIND_STRING, heap.size(), bytes.size)
                        heap.write(bytes)
                    }
                    is Boolean -> entry(x, field, KIND_BOOLEAN, if (value) 1 else 0, 0)
                    is XObject -> entry(x, field, KIND_OBJECT, value.id, 0)
                    is XObjectList -> value.forEach { entry(x, field, KIND_LIST_ITEM, it.id, 0) }
                    else -> throw IllegalArgumentException(field.toString())
                }
            }
        }
        writeFile(File(path, HEAP_FILE), heap.toByteArray())
        writeFile(File(path, ENTRIES_FILE), entries.array())
        val base = ByteBuffer.allocate(BASE_SIZE)
        // The entry count is derived from the buffer capacity, which matches the count computed
        // above. Both buffers use the default big-endian order, the same as the mapped buffers
        // read() uses.
        base.putInt(MAGIC).putInt(VERSION).putInt(root.id).putInt(entries.capacity() / ENTRY_SIZE).putInt(heap.size()).putInt(nextId)
        writeFile(File(path, BASE_FILE), base.array())
    }

    private fun collect(x: XObject, visited: IdentityHashMap<XObject, Boolean>, all: MutableList<XObject>) {
        // put returns the previous value, so a non-null result means the object was already
        // collected.
        if (visited.put(x, true) != null) return
        all.add(x)
        for ((_, value) in x.fields) {
            when (value) {
                is XObject -> collect(value, visited, all)
                is XObjectList -> value.forEach { collect(it, visited, all) }
            }
        }
    }

    /**
     * Write mode resizes the file to exactly size, so a longer old file is truncated. Read mode
     * maps the whole file.
     */
    private fun map(file: File, mode: FileChannel.MapMode, size: Int): ByteBuffer =
        RandomAccessFile(file, if (mode == FileChannel.MapMode.READ_ONLY) "r" else "rw").use { f ->
            if (mode != FileChannel.MapMode.READ_ONLY) f.setLength(size.toLong())
            f.channel.map(mode, 0, if (mode == FileChannel.MapMode.READ_ONLY) f.length() else size.toLong())
        }

    private fun writeFile(file: File, bytes: ByteArray) {
        val buffer = map(file, FileChannel.MapMode.READ_WRITE, bytes.size)
        buffer.put(bytes)
        (buffer as java.nio.MappedByteBuffer).force()
    }
}
