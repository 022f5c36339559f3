/*
 * Maps a member's storage code to its storage kind and tells whether values are stored,
 * dynamically calculated, or both.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.tools.Res

enum class MemberStorageTypes(val code: String?) {
    Stored(null),
    @Suppress("SpellCheckingInspection")
    DynamicCalc("dynamicCalc"),
    DynamicCalcAndStored("dynamicCalcAndStored"),
    ;

    val isStored: Boolean
        get() = this != DynamicCalc
    val isDynamicCalc: Boolean
        get() = this != Stored

    companion object {
        fun codeToStorageType(code : String?) : MemberStorageTypes{
            return when {
                // Null or empty means Stored, and other codes match case-insensitively, so
                // "DYNAMICCALC" gives DynamicCalc; unknown codes throw.
                code.isNullOrEmpty() -> Stored
                DynamicCalc.code.equals(code, true) -> DynamicCalc
                DynamicCalcAndStored.code.equals(code, true) -> DynamicCalcAndStored
                else -> throw Res.getRuntimeException(Res.MemberStorageTypesException_1, code)
            }
        }
    }
}
