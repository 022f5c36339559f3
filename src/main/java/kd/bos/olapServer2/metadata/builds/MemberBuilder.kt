/*
 * Edits one member as a view over an XObject: name, globalID, deleted flag and storage type.
 * Deleting only sets the flag, because the member's fixed number is its list index and removing it
 * would shift every later member. build() passes that index, together with the flag, to the
 * runtime Member.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore
import java.util.UUID
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberStorageTypes
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XField
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

/**
 * A member; its fixed number is its index in the dimension's member list, so a dropped member stays
 * in the list, marked deleted.
 */
class MemberBuilder(@get:JsonIgnore override val x: XObject) : IXObjectView, INamedBuilder {
    /**
     * A fresh member gets a random globalID, while the storage type stays unset until assigned.
     */
    constructor() : this(XObject()) {
        globalID = UUID.randomUUID()
    }

    constructor(name: String, storageType: MemberStorageTypes) : this() {
        this.name = name
        this.storageType = storageType
    }

    override var name: String
        get() = x.getValue(NAME_FIELD)
        set(value) = x.setValue(NAME_FIELD, value)

    var globalID: UUID
        get() = UUID.fromString(x.getValue(GLOBAL_ID_FIELD))
        set(value) = x.setValue(GLOBAL_ID_FIELD, value.toString())

    /**
     * A member whose deleted field was never written reads as not deleted. Setting false stores
     * false rather than removing the field.
     */
    var isDeleted: Boolean
        get() = x.getValueWithNull(DELETED_FIELD) ?: false
        set(value) = x.setValue(DELETED_FIELD, value)

    /**
     * The storage type is stored as its code. A missing field hands null to codeToStorageType,
     * which decides the result.
     */
    var storageType: MemberStorageTypes
        get() = MemberStorageTypes.codeToStorageType(x.getValueWithNull(STORAGE_TYPE_FIELD))
        set(value) = x.setValue(STORAGE_TYPE_FIELD, value.code)

    /**
     * fixedNumber comes from DimensionBuilder.build as the member's list index. A deleted member
     * still keeps its number.
     */
    internal fun build(fixedNumber: Int) = Member(name, globalID, fixedNumber, isDeleted, storageType)

    companion object {
        val NAME_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("member.name", 401)
        val GLOBAL_ID_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("member.globalID", 402)
        val DELETED_FIELD: XField = XSystemFieldContainer.registerField("member.deleted", 403)
        // This is a nullable string field, so the storage type may be absent from stored members.
        val STORAGE_TYPE_FIELD: XField = XSystemFieldContainer.registerStringField("member.storageType", 404)
    }
}
