/*
 * Makes a new head layout for a title, holding only the signature.
 */
package kd.bos.olapServer2.memoryMappedFiles

object HeadFieldCollectionBuilder {
    fun build(title: String): HeadFieldCollection = HeadFieldCollection(title)
}
