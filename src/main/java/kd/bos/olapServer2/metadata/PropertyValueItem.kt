package kd.bos.olapServer2.metadata

class PropertyValueItem(val xId: Int, val name: String, val value: String) {
    operator fun component1(): String = name
    operator fun component2(): String = value
}
