package kd.bos.olapServer2.collections

/**
 * Rows name an element once as (number, name); later rows may give the number alone.
 */
class NumberToElementMap<T>(private val lookup: (String) -> T) {
    private val map = HashMap<Int, T>()

    fun map(number: Int): T {
        return map.getValue(number)
    }

    fun map(number: Int, name: String): T {
        val element = lookup(name)
        map[number] = element
        return element
    }
}
