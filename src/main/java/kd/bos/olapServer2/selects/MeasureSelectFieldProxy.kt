/*
 * Forwards reads to a real measure field set later; reading current before setRealField throws a
 * NullPointerException.
 */
package kd.bos.olapServer2.selects

class MeasureSelectFieldProxy(override val name: String) : IMeasureSelectField {
    private var _realField: IMeasureSelectField? = null

    fun setRealField(field: IMeasureSelectField) {
        _realField = field
    }

    override val current: Any?
        get() = _realField!!.current
}
