package kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3

/**
 * Width in bytes of each packed element, from 1 to 4.
 */
enum class ByteSizeTypes(val elementByteSize: Int) {
    /// <summary>
    /// 1个字节
    /// </summary>
    Byte1(1),

    /// <summary>
    /// 2个字节
    /// </summary>
    Byte2(2),

    /// <summary>
    /// 3个字节
    /// </summary>
    Byte3(3),

    /// <summary>
    /// 4个字节
    /// </summary>
    Byte4(4)
}
