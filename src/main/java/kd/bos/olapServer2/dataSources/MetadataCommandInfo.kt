package kd.bos.olapServer2.dataSources

import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.metadata.OlapDataTypes

/**
 * A create/alter/drop command on a cube, a dimension, a member or a measure of the session's cube.
 * - name: the object's name; parentName: the dimension of a member;
 * - newName: the new name on alter (dimension, member, measure);
 * - dimensions, measures, properties, partitionDimensions: the cube definition on cube create
 *   (properties also on cube alter, where an empty value removes a property);
 * - members: the members of a new dimension;
 * - dataType (measure) and storageType (member code, e.g. "dynamicCalc") on create and alter;
 * - allowDropMemberWhenRowReferenced: a member drop goes on even when rows hold the member.
 */
class MetadataCommandInfo : CommandInfo() {
    var name: String = ""
    var action: CommandTypes = CommandTypes.create
    var metadataType: MetadataTypes = MetadataTypes.Cube
    var parentName: String? = null
    var newName: String? = null
    var dimensions: List<DimensionInfo> = emptyList()
    var members: List<MemberInfo> = emptyList()
    var measures: List<MeasureInfo> = emptyList()
    var properties: Map<String, String> = emptyMap()
    var partitionDimensions: List<String> = emptyList()
    var dataType: OlapDataTypes? = null
    var storageType: String? = null
    var allowDropMemberWhenRowReferenced: Boolean = false

    class DimensionInfo {
        var name: String = ""
        var members: List<MemberInfo> = emptyList()
    }

    class MemberInfo {
        var name: String = ""
        var storageType: String? = null
    }

    class MeasureInfo {
        var name: String = ""
        var dataType: OlapDataTypes = OlapDataTypes.`object`
    }
}
