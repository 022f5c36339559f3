// Stand-in for the Dragon expression library (kd.bos.olapServer.grammar), written from this project's call sites.
package kd.bos.olapServer.grammar.exception

abstract class AbstractDragonException(message: String) : RuntimeException(message)

/**
 * A formula that does not follow the grammar; charIndex is where parsing stopped.
 */
class DragonSyntaxException(message: String, val charIndex: Int) : AbstractDragonException(message)
