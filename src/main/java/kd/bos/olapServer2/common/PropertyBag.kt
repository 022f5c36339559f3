/*
 * Holds the rule for valid property names.
 */
package kd.bos.olapServer2.common

class PropertyBag {
    companion object {
        /**
         * 属性名：以字母或下划线开头，由字母、数字、下划线组成。
         */
        fun isPropertyName(name: String): Boolean {
            // The letter test is Unicode-aware, so non-ASCII letters pass; e.g. _a1 passes and 1a
            // fails.
            if (name.isEmpty() || !(name[0].isLetter() || name[0] == '_')) return false
            return name.all { it.isLetterOrDigit() || it == '_' }
        }
    }
}
