/*
 * Gives each distinct operand a slot id from one counter shared by own-cube factors and the
 * per-cube maps of linked factors, so all ids index one value array. Registering equal data again
 * returns the existing factor, which relies on OverrideData equality. Lookups by data or alias
 * throw NoSuchElementException when nothing is found.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.metadata.DimensionCollection

/**
 * Gives every distinct factor one id, shared by the own cube and the linked cubes, so the ids index one value array.
 */
class FactorCollection : IFactorCollection, IOtherCubeFactorCollection {
    private val _factors = FactorMap()
    /**
     * Keyed by linked cube id, in order of first registration.
     */
    private val _others = LinkedHashMap<Int, FactorMap>()
    private val _aliases = HashMap<String, Factor>()
    /**
     * Never reset, so ids are dense from 0 in registration order across both maps; e.g. own a,
     * linked b, own c get 0, 1 and 2.
     */
    private var _nextId = 0

    fun register(data: OverrideData): Factor = _factors.getOrPut(data) { Factor(data, _nextId++) }

    fun register(cubeId: Int, data: OverrideOtherCubeData): Factor =
        _others.getOrPut(cubeId) { FactorMap() }.getOrPut(data) { Factor(data, _nextId++) }

    fun registerEmpty(cubeId: Int, cubeName: String, dims: DimensionCollection, joinMode: JoinMode): Factor =
        register(cubeId, EmptyOverrideData(cubeId, cubeName, dims, joinMode))

    fun registerAlias(alias: String, data: OverrideData) {
        // Registers the data as well, so an aliased factor also appears when the own-cube factors
        // are iterated.
        _aliases[alias] = register(data)
    }

    override fun getFactor(data: OverrideData): Factor =
        _factors[data] ?: throw NoSuchElementException("factor $data")

    override fun getFactor(text: String): Factor =
        _aliases[text] ?: throw NoSuchElementException("factor $text")

    /**
     * Iterates only own-cube factors, in registration order.
     */
    override fun iterator(): Iterator<Factor> = _factors.values.iterator()

    override val others: Map<Int, IFactorCollection> get() = _others

    override fun getOtherFactors(cubeId: Int): Iterable<Factor> = _others[cubeId]?.values ?: emptyList()

    private class FactorMap : LinkedHashMap<OverrideData, Factor>(), IFactorCollection {
        override fun getFactor(data: OverrideData): Factor = this[data] ?: throw NoSuchElementException("factor $data")
        // Per-cube maps hold no aliases, so lookup by text always fails.
        override fun getFactor(text: String): Factor = throw NoSuchElementException("factor $text")
        override fun iterator(): Iterator<Factor> = values.iterator()
    }
}
