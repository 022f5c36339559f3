/*
 * Builder extensions that create an unfrozen DimensionFilter for a dimension and fill it with
 * members, given directly or looked up by name.
 */
@file:JvmName("DimensionFilterKt")

package kd.bos.olapServer2.query.models

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member

fun Dimension.In(vararg members: Member): DimensionFilter
{
    return DimensionFilter(this).also { x ->

        x.members.addAll(members)
    }
}

fun Dimension.inNames(vararg memberNames: String): DimensionFilter
{
    return DimensionFilter(this).also { x ->

        x.apply {
            memberNames.forEach {
                // Inside apply, this is the new filter, so each name is resolved through its
                // dimension's members.
                this.members.add(this.dimension.members[it])
            }
        }
    }

}

infix fun Dimension.In(firstMember: Member): DimensionFilter
{
    return DimensionFilter(this).also { x ->

        x.members.add(firstMember)

    }

}
