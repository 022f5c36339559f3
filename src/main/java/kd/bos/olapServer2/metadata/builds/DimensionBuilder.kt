/*
 * Edits one dimension as a view over an XObject: the name, globalID and member list are fields of
 * that object, so every setter writes straight into the stored record. A fresh builder gets a new
 * XObject and a random globalID. build() turns the view into a runtime Dimension, and each
 * member's index in the list becomes its number.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore
import java.util.UUID
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XField
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

class DimensionBuilder(@get:JsonIgnore override val x: XObject) : IXObjectView, INamedBuilder {
    /**
     * A new dimension gets a random globalID here, so the not-null GLOBAL_ID_FIELD is filled
     * before anything reads it.
     */
    constructor() : this(XObject()) {
        globalID = UUID.randomUUID()
    }

    constructor(name: String) : this() {
        this.name = name
    }

    override var name: String
        get() = x.getValue(NAME_FIELD)
        set(value) = x.setValue(NAME_FIELD, value)

    var globalID: UUID
        get() = UUID.fromString(x.getValue(GLOBAL_ID_FIELD))
        set(value) = x.setValue(GLOBAL_ID_FIELD, value.toString())

    /**
     * Each read wraps the same stored XObjectList in a new view, and getList creates that list on
     * first use, so adding through this view changes the dimension itself.
     */
    val members: NamedBuilderList<MemberBuilder>
        get() = NamedBuilderList(x.getList(MEMBERS_FIELD)) { MemberBuilder(it) }

    /**
     * Members are numbered by list position. Member 3 of the list builds with number 3, so members
     * must never be reordered or removed.
     */
    internal fun build(position: Int): Dimension {
        val members = this.members
        return Dimension(name, globalID, position, Array(members.size) { members[it].build(it) })
    }

    companion object {
        /**
         * These ids are the stored keys. Reusing one already registered makes register throw when
         * this companion is first loaded.
         */
        val NAME_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("dimension.name", 201)
        val GLOBAL_ID_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("dimension.globalID", 202)
        val MEMBERS_FIELD: XField = XSystemFieldContainer.registerField("dimension.members", 203)
    }
}
