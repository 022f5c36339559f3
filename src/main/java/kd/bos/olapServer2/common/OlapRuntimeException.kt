package kd.bos.olapServer2.common

/**
 * 在执行查询时抛出的异常，该异常包含查询的方案的信息
 */
open class OlapRuntimeException(message: String, val cubeName: String? = null, cause: Throwable? = null) : RuntimeException(message, cause)
