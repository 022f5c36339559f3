/*
 * Models named configuration entries that take values as strings and expose them as typed,
 * defaulted values. update hands the raw text to the subclass parser in updateCore, then records
 * it as lastValue, which JSON writes as userDefinedValue. Each typed subclass keeps an explicit
 * value or an unset marker (a minimum-value sentinel for numbers, null otherwise) and, while
 * unset, reads through to a default function or a fixed default.
 */
package kd.bos.olapServer2.common

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.ResourceBundle
import kd.bos.olapServer2.tools.Res

abstract class OlapConfigItem(protected val parent: OlapConfigItem? = null,
                              @JsonIgnore
                              val visible: Boolean = true,
                              @JsonIgnore
                              val refreshEnabled: Boolean = true) {

    abstract val name: String
    /**
     * Reads the key ConfigItem_ followed by name; ResourceBundle.getString throws
     * MissingResourceException when that key is absent.
     */
    val caption: String get() = res.getString("ConfigItem_${this.name}")
    /**
     * Each item asks its parent, so a tree shares one bundle; a parentless item falls back to
     * Res.currentBundle unless a subclass overrides this.
     */
    protected open val res: ResourceBundle get() = parent?.res ?: Res.currentBundle

    private var _lastValue: String? = null

    /**
     * Holds the raw string last passed to update, not the parsed value; the typed value setters
     * leave it unchanged.
     */
    @get:JsonProperty("userDefinedValue")
    val lastValue: String?
        get() = _lastValue

    protected abstract fun updateCore(newValue: String?)

    fun update(newValue: String?) {
        // The parse runs before the raw text is recorded, so if updateCore throws, lastValue keeps
        // its previous text.
        updateCore(newValue)
        _lastValue = newValue
    }

    class OlapConfigIntTypeItem(override val name: String,
                                defaultValue: Int = 0,
                                val minValue: Int,
                                val maxValue: Int,
                                parent: OlapConfigItem? = null,
                                visible: Boolean = true,
                                refreshEnabled: Boolean = true,
                                private val defaultValueFunc: GetDefaultIntValueFunc? = null) :
            OlapConfigItem(parent, visible, refreshEnabled) {
        private val _defaultValue: Int = defaultValue
        /**
         * Starts at the sentinel so reads fall back to defaults until update or the setter stores
         * a value.
         */
        private var _value: Int = undefinedIntValue

        var value: Int
            get() = if (_value == undefinedIntValue) getDefaultValue() else _value
            set(value) {
                // Stores without a range check; assigning Int.MIN_VALUE makes the item read as
                // unset again.
                _value = value
            }

        init {
            // The fixed default may not equal the sentinel, and the range must hold at least two
            // values.
            require(_defaultValue != undefinedIntValue)
            require(minValue < maxValue)
        }


        override fun updateCore(newValue: String?) {
            // With minValue 1 and maxValue 10: null, "abc" or "0" leave the item unset, "5" stores
            // 5, and "20" is clamped to 10.
            val intValue = newValue?.toIntOrNull()
            _value = if (intValue == null || intValue < minValue)
                undefinedIntValue
            else if (intValue in minValue..maxValue)
                intValue
            else if (intValue > maxValue)
                maxValue
            else
                undefinedIntValue
        }

        /**
         * A function default is clamped and re-evaluated on every read, so with range 1..10 a
         * result of 15 yields 10; the fixed default is returned as given.
         */
        private fun getDefaultValue() = if (defaultValueFunc != null) {
            val computed = defaultValueFunc()
            if (computed < minValue) minValue else if (computed > maxValue) maxValue else computed
        } else {
            _defaultValue
        }
    }

    class OlapConfigLongTypeItem(override val name: String,
                                 defaultValue: Long = 0,
                                 val minValue: Long,
                                 val maxValue: Long,
                                 parent: OlapConfigItem? = null,
                                 visible: Boolean = true,
                                 refreshEnabled: Boolean = true,
                                 private val defaultValueFunc: GetDefaultLongValueFunc? = null) :
            OlapConfigItem(parent, visible, refreshEnabled) {
        private val _defaultValue: Long = defaultValue
        private var _value: Long = undefinedLongValue

        var value: Long
            get() = if (_value == undefinedLongValue) getDefaultValue() else _value
            set(value) {
                _value = value
            }

        init {
            require(_defaultValue != undefinedLongValue)
            require(minValue < maxValue)
        }


        override fun updateCore(newValue: String?) {
            // Parses and clamps like the Int item: text below minValue or not a valid Long leaves
            // the item unset, text above maxValue stores maxValue.
            val intValue = newValue?.toLongOrNull()
            _value = if (intValue == null || intValue < minValue)
                undefinedLongValue
            else if (intValue in minValue..maxValue)
                intValue
            else if (intValue > maxValue)
                maxValue
            else
                undefinedLongValue
        }

        private fun getDefaultValue() = if (defaultValueFunc != null) {
            val computed = defaultValueFunc()
            if (computed < minValue) minValue else if (computed > maxValue) maxValue else computed
        } else {
            _defaultValue
        }
    }


    class OlapConfigStringTypeItem(override val name: String,
                                   private val defaultValue: String = "",
                                   parent: OlapConfigItem? = null,
                                   visible: Boolean = true,
                                   refreshEnabled: Boolean = true,
                                   private val defaultValueFunc: GetDefaultStringValueFunc? = null) :
            OlapConfigItem(parent, visible, refreshEnabled) {
        private var _value: String? = null

        var value: String
            get() = _value ?: defaultValueFunc?.invoke() ?: defaultValue
            set(value) {
                _value = value
            }

        override fun updateCore(newValue: String?) {
            _value = newValue
        }
    }

    class OlapConfigBoolTypeItem(override val name: String,
                                 private val defaultValue: Boolean,
                                 parent: OlapConfigItem? = null,
                                 visible: Boolean = true,
                                 refreshEnabled: Boolean = true,
                                 private val defaultValueFunc: GetDefaultBoolValueFunc? = null) :
            OlapConfigItem(parent, visible, refreshEnabled) {
        private var _value: Boolean? = null

        var value: Boolean
            get() {
                // An explicit value wins; otherwise the function, when present, decides, and
                // defaultValue is used only without one.
                return _value ?: (defaultValueFunc?.invoke() ?: defaultValue)
            }
            set(value) {
                _value = value
            }

        /**
         * Clears the explicit value so reads go back to the defaults.
         */
        fun reset() {
            _value = null
        }

        override fun updateCore(newValue: String?) {
            // String.toBoolean gives true only for "true" in any letter case, so any other text
            // stores false, while null clears the value.
            _value = newValue?.toBoolean()
        }
    }

    /**
     * These default providers are called on each read of an unset value; their results are not
     * cached.
     */
    fun interface GetDefaultIntValueFunc {
        operator fun invoke(): Int
    }

    fun interface GetDefaultLongValueFunc {
        operator fun invoke(): Long
    }

    fun interface GetDefaultStringValueFunc {
        operator fun invoke(): String?
    }

    fun interface GetDefaultBoolValueFunc {
        operator fun invoke(): Boolean
    }

    private companion object {
        // [min, max] 区间中的值才是有效的
        @Deprecated("")
        const val undefinedIntValue: Int = Int.MIN_VALUE
        @Deprecated("")
        const val undefinedLongValue: Long = Long.MIN_VALUE
    }
}
