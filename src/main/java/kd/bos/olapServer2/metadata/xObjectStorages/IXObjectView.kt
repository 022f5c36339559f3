package kd.bos.olapServer2.metadata.xObjectStorages

/**
 * A builder that reads and writes its values in an XObject.
 */
interface IXObjectView {
    val x: XObject
}
