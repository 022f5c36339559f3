package kd.bos.olapServer2.metadata.xObjectStorages

/**
 * The child objects held by one list field of an XObject.
 */
class XObjectList : ArrayList<XObject>()
