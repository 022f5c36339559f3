// Stand-in for the Dragon expression library (kd.bos.olapServer.grammar), written from this project's call sites.
package kd.bos.olapServer.grammar

/**
 * What a formula reads while it runs: a bare name (variant) or the text of a [reference].
 */
interface IExecuteContext {
    fun getVariantValue(name: String): Any?
    fun getRefValue(name: String): Any?
}
