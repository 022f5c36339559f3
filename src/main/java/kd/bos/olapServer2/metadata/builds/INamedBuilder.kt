/*
 * Builders with a read-write name, the key for NamedBuilderList lookups.
 */
package kd.bos.olapServer2.metadata.builds

interface INamedBuilder {
    var name: String
}
