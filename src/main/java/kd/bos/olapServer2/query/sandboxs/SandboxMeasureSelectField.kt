/*
 * Lets values updated in the sandbox override a measure. The current row index is looked up in the
 * update dictionary, and the real measure field's value is used only when that lookup returns the
 * undefined marker.
 */
package kd.bos.olapServer2.query.sandboxs

import kd.bos.olapServer2.collections.IImmutableDictionary
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IRowIndexSelectField

class SandboxMeasureSelectField(
    private val realMeasureField: IMeasureSelectField,
    updatedSandboxDict:IImmutableDictionary<in Long,out Any?>,
    private val rowIndexItr: IRowIndexSelectField
) : IMeasureSelectField {

    private val updatedSandboxDict: IImmutableDictionary<Long,Any?>

    init {
        // The variance is narrowed by an unchecked cast so that tryGetValue can be called with a
        // Long key.
        this.updatedSandboxDict = updatedSandboxDict as IImmutableDictionary<Long,Any?>
    }

    override val current: Any?
        get() {
            val ret = updatedSandboxDict.tryGetValue(rowIndexItr.current)
            // Only undefined means "not updated". A null stored in the dictionary is returned as
            // null and is not replaced.
            return if (ret === undefined) {
                realMeasureField.current
            } else {
                ret
            }
        }

    override val name: String
        get() = realMeasureField.name

}
