/*
 * Walks a nested iteration: for each position of the outer source, transform gives an inner
 * iterator, which is drained before the outer source advances. Callers read the inner iterator
 * through target.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IIterator

class FlatMapIterator<TSource : IIterator, TTarget : IIterator>(
    val source : TSource,
    private val transform: (TSource) -> TTarget?
) : IIterator{

    override fun next(): Boolean {
        // The current inner iterator is advanced first; nextTarget moves the outer source only
        // when that iterator is absent or done.
        return _target?.next() == true || nextTarget()
    }

    private fun nextTarget() : Boolean {
        var state : State = State.ShouldLoadData
        do {
            val targetSourceData = source.next()
            state = targetSourceData
                .takeIf { it }
                ?.let {
                    _target = transform(source)
                    // A null inner iterator, or one that is empty on its first next, sends the
                    // loop back to the outer source.
                    _target?.run { State.Next } ?: State.ShouldLoadData
                } ?: State.End

            when (state){
                State.Next ->
                    if(target.next()) {
                        return true
                    }
                    else state = State.ShouldLoadData

                State.ShouldLoadData, State.End -> {}
            }
        }while (state != State.End)

        return false
    }


    private var _target : TTarget? = null
    val targetWithNull : TTarget?
        get() = _target

    val target : TTarget
        get() = _target!!


    private enum class State{
        Next, ShouldLoadData, End
    }
}
