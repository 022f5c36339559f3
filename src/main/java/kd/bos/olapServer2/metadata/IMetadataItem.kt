/*
 * Declares the single read-only name that a metadata item exposes.
 */
package kd.bos.olapServer2.metadata

interface IMetadataItem {

    val name: String
}
