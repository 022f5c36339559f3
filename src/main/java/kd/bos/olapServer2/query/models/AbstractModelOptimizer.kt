/*
 * Rewrites a tree of filters into a simpler, equivalent tree by running a subclass-supplied list
 * of rewrite steps over every node, bottom-up. `walk` visits the children before their parent. It
 * then tries each step in order on the node, and the first step whose result differs from the node
 * has its replacement spliced into the parent and walked again. Every step either returns a
 * `ReplaceResult` or one of two sentinel results, which `walk` tells apart by identity. A pool of
 * reusable `FilterList` buffers is shared by all helpers; each helper takes a buffer and returns
 * it before finishing, so snapshots of child collections can be taken while the tree is being
 * mutated.
 */
package kd.bos.olapServer2.query.models

import java.util.LinkedList
import java.util.concurrent.atomic.AtomicReference

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.Dimension

internal abstract class AbstractModelOptimizer(val filter: Filter?) {

    /**
     * Growable array of filters that is used as a scratch snapshot, so a container's children can
     * be iterated while the container itself is being changed.
     */
    private class FilterList : Iterable<Filter> {

        /**
         * Backing storage; slots at or beyond `_count` may still hold stale references after
         * `clear`, but `get`, the iterator and `toTypedArray` never read them.
         */
        private var _array: Array<Filter?> = arrayOfNulls(0)

        private var _count = 0

        val size: Int get() = _count

        /**
         * Rejects any index outside 0 until `size`, even if the backing array is larger.
         */
        operator fun get(index: Int): Filter {
            require(index in 0 until _count)
            return _array[index]!!
        }

        fun add(item: Filter) {
            var arr = _array
            // Capacity grows 0 → 2 → 4 → 8, doubling only when the array is full.
            if (_count == arr.size) {
                arr = when (_count) {
                    0 -> {
                        arrayOfNulls(2)
                    }
                    else -> {
                        arr.copyOf(_count * 2)
                    }
                }
                _array = arr
            }
            arr[_count++] = item
        }

        /**
         * Resets only the count and keeps the array, so a pooled list reuses its storage on the
         * next `getList`.
         */
        fun clear() {
            _count = 0
        }

        /**
         * Copies the live items so the result stays valid after the list is released to the pool
         * and cleared.
         */
        fun toTypedArray(): Array<Filter> {
            return Array(_count) { _array[it]!! }
        }

        override fun iterator(): Iterator<Filter> {
            return Itr()
        }

        private inner class Itr : Iterator<Filter> {

            internal var cursor = 0

            /**
             * Reads `_count` live, so adding during iteration extends the walk and clearing ends
             * it.
             */
            override fun hasNext(): Boolean {
                return cursor != _count
            }

            override fun next(): Filter {
                return if (cursor >= _count) {
                    throw NoSuchElementException()
                } else {
                    _array[cursor++]!!
                }
            }
        }
    }

    /**
     * Stack of preallocated `FilterList`s: `getList` hands out the next unused one, or a new
     * unpooled list once all are out, and `release` pushes a list back.
     */
    private class ListPool(initialCapacity: Int) {

        private val arrays = Array(initialCapacity) { FilterList() }

        private var _count = 0

        val capacity: Int get() = arrays.size

        /**
         * When all pooled lists are taken, the returned list is a fresh one that the pool does not
         * track.
         */
        fun getList(): FilterList {
            return if (_count == arrays.size) {
                FilterList()
            } else {
                arrays[_count++]
            }
        }

        /**
         * Lists are expected back in reverse order of taking; a release when nothing is
         * outstanding drops the list instead of storing it.
         */
        fun release(list: FilterList) {
            if (_count > 0) {
                list.clear()
                arrays[--_count] = list
            }
        }

    }

    companion object {

        /**
         * `NotChanged` and `NullResult` both carry a null child and differ only by identity.
         * `walk` treats `NotChanged` as "no rewrite" and `NullResult` as "remove this node".
         */
        private val NotChanged = ReplaceResult(null)

        private val NullResult = ReplaceResult(null)

        /**
         * One pool of capacity 9 is shared across optimizers; an instance that finds it taken
         * falls back to a private pool of capacity 4.
         */
        private val staticListPool = AtomicReference<ListPool?>(ListPool(9))
    }

    /**
     * A step's outcome: `newChild` replaces the node, and `newChildren`, if present, are added
     * after it; both null means the node is deleted.
     */
    class ReplaceResult(
        val newChild: Filter?,
        val newChildren: Array<Filter>? = null)

    // takes the shared pool if it is free, otherwise uses a private one
    private val _listPool: ListPool = staticListPool.getAndSet(null) ?: ListPool(4)

    /**
     * Runs the walk from the root, and the returned filter is the new root, null if the whole tree
     * was removed.
     */
    fun optimize(): Filter? {
        val result = walk(filter)
        return result.also {
            // A capacity of 9 marks the shared pool, since private pools have 4, so only the
            // shared one is handed back, and only if no other optimizer has put one there
            // meanwhile.
            if (_listPool.capacity == 9) {
                staticListPool.compareAndSet(null, _listPool)
            }
        }
    }

    /**
     * Returns the filter that now stands for this node: the node itself, a walked replacement, or
     * null if it was removed.
     */
    private fun walk(filter: Filter?): Filter? {
        if (filter == null) {
            return null
        }
        // Children are snapshotted first because walking them may remove, replace or add siblings
        // inside this container.
        if (filter.hasChildren) {
            val children = getChildrenArray(filter as? ContainerFilter ?: throw NotSupportedException())
            // Walks the snapshot from last to first, so steps that look at earlier siblings, such
            // as `mergeSameDimensionStep`, see them still unchanged.
            for (i in children.size - 1 downTo 0) {
                walk(children[i])
            }
            _listPool.release(children)
        }
        // The parent is read after the children were walked. It may be null at the root, in which
        // case replacements are not attached anywhere and are only returned.
        val container = filter.parent as? ContainerFilter
        // Steps run in index order; the first one that rewrites the node ends the loop, and later
        // steps only see the replacement when it is walked again.
        for (i in 0 until getStepCount()) {
            val step = getStep(i)
            val changedResult = step(filter)
            // A step that returns the node itself as `newChild` counts as unchanged, which stops
            // an endless rewalk of the same node.
            if (changedResult != NotChanged && changedResult.newChild != filter) {
                val changed = replaceChildren(changedResult, container, filter)
                var result: Filter? = null
                // Each replacement is walked again so all steps apply to it. From the
                // back-to-front pass, the value returned is the non-null result with the highest
                // index.
                for (j in changed.size - 1 downTo 0) {
                    walk(changed[j])?.let {
                        if (result == null) {
                            result = it
                        }
                    }
                }
                _listPool.release(changed)
                return result
            }
        }
        return filter
    }

    /**
     * Detaches `child` from `container` and attaches the replacement nodes in its place, returning
     * them in a pooled list that the caller must release.
     */
    private fun replaceChildren(step: ReplaceResult, container: ContainerFilter?, child: Filter): FilterList {
        val children = _listPool.getList()
        container?.remove(child)
        step.newChild?.let {
            container?.add(it)
            children.add(it)
        }
        step.newChildren?.forEach {
            container?.add(it)
            children.add(it)
        }
        return children
    }

    /**
     * Pooled snapshot of a container's children that the caller must release.
     */
    private fun getChildrenArray(container: ContainerFilter): FilterList {
        val children = _listPool.getList()
        for (child in container.children) {
            children.add(child)
        }
        return children
    }

    /**
     * An empty container is deleted; a container with one child is replaced by that child, which
     * is detached first so it can be re-attached to the grandparent.
     */
    protected fun removeEmptyContainerStep(filter: Filter): ReplaceResult {
        if (filter is ContainerFilter) {
            when (filter.hasChildren) {
                false -> return NullResult
                true -> {
                    if (filter.size == 1) {
                        val child: Filter
                        getChildrenArray(filter).let {
                            child = it[0]
                            _listPool.release(it)
                        }
                        filter.remove(child)
                        return ReplaceResult(child)
                    }
                }
            }
        }
        return NotChanged
    }

    /**
     * Merges a dimension filter into an earlier sibling on the same dimension and deletes it.
     * Under And the members are intersected, for example [1,2,3] and [2,3,4] give [2,3]; under Or
     * they are united.
     */
    protected fun mergeSameDimensionStep(filter: Filter): ReplaceResult {
        val container = filter.parent
        if (filter is DimensionFilter && container != null) {
            // Only siblings before this filter in iteration order are compared, so of two matches
            // the earlier one survives and absorbs the later one.
            for (child in container.children) {
                if (child === filter) {
                    break
                }
                if (child is DimensionFilter && child.dimension == filter.dimension) {
                    when (container) {
                        is AndFilter -> child.members.retainAll(filter.members)
                        is OrFilter -> child.members.addAll(filter.members)
                        else -> throw NotSupportedException()
                    }
                    return NullResult
                }
            }
        }
        return NotChanged
    }

    /**
     * An And holding a dimension filter with no members is replaced by that empty filter, which is
     * detached first.
     */
    protected fun nullAndDimensionStep(filter: Filter): ReplaceResult {
        if (filter is AndFilter) {
            for (child in filter.children) {
                if (child is DimensionFilter && child.members.isEmpty()) {
                    filter.remove(child)
                    return ReplaceResult(child)
                }
            }
        }
        return NotChanged
    }

    /**
     * An empty dimension filter under an Or is deleted when it has siblings; as the only child it
     * is kept.
     */
    protected fun nullOrDimensionStep(filter: Filter): ReplaceResult {
        val container = filter.parent
        if (filter is DimensionFilter && container is OrFilter && filter.members.isEmpty()) {
            return when (filter.parent) {
                null -> NotChanged
                else -> when (container.size) {
                    1 -> NotChanged
                    else -> NullResult
                }
            }
        }
        return NotChanged
    }

    protected fun dealAllStep(filter: Filter): ReplaceResult {
        // A filter holding as many members as the dimension's realCount is dropped, except under an
        // Or, where it would narrow the Or to its other branches.
        if (filter is DimensionFilter && filter.parent !is OrFilter && filter.members.size == filter.dimension.members.realCount) {
            return NullResult
        }
        return NotChanged
    }

    /**
     * Flattens an And directly under an And, or an Or directly under an Or: its children are
     * detached and handed back as `newChildren`, so `replaceChildren` adds them to the parent in
     * its place.
     */
    protected fun scissorsTreeStep(filter: Filter): ReplaceResult {
        if (filter is ContainerFilter) {
            val filterParent = filter.parent
            if ((filter is AndFilter && filterParent is AndFilter) ||
                (filter is OrFilter && filterParent is OrFilter)) {
                val children = _listPool.getList()
                for (child in filter.children) {
                    children.add(child)
                }
                for (child in children) {
                    filter.remove(child)
                }
                // Copied into an array because the pooled list is cleared on release.
                val array = children.toTypedArray()
                _listPool.release(children)
                return ReplaceResult(newChild = null, newChildren = array)
            }
        }
        return NotChanged
    }

    /**
     * Within an And, trims each dimension under a child Or to the members the And already allows
     * on that dimension, and deletes any Or that then repeats the And's own restrictions.
     */
    protected fun andOrStep(filter: Filter): ReplaceResult {
        return if (filter is AndFilter) {
            var change = false
            // Keyed by dimension name; if the And has two filters on one dimension, the last one
            // wins.
            var dimMap = mutableMapOf<String, Filter?>()
            val orFilters = _listPool.getList()
            for (child in filter.children) {
                if (child is DimensionFilter) {
                    dimMap[child.dimension.name] = child
                }
                if (child is OrFilter) {
                    orFilters.add(child)
                }
            }
            var hasDim: DimensionFilter?
            var delOrFilter: Boolean
            var beforeSize: Int

            // Example: And{D:[1,2], Or{D:[1,2,3]}} trims the grandson to [1,2], which matches the
            // And's size, so the Or is removed and `change` is set.
            for (orFilter in orFilters) {
                delOrFilter = true

                for (grandson in orFilter.children) {
                    if (grandson is DimensionFilter) {
                        beforeSize = grandson.members.size
                        hasDim = dimMap[grandson.dimension.name] as DimensionFilter?
                        if (hasDim != null) {
                            grandson.members.retainAll(hasDim.members)
                            if (grandson.members.size != beforeSize) {
                                change = true
                            }
                            if (grandson.members.size != hasDim.members.size) {
                                delOrFilter = false
                            }
                        } else {
                            delOrFilter = false
                        }
                    } else {
                        delOrFilter = false
                    }
                }
                // The Or is removed only when every grandson is a dimension filter with a
                // counterpart in the And and ends up the same size as it.
                if (delOrFilter) {
                    filter.remove(orFilter)
                }
            }
            _listPool.release(orFilters)

            // When any grandson shrank, the remaining children move into a fresh `AndFilter`, so
            // `walk` accepts it as a replacement and reruns every step on it.
            if (change) {
                val newAndFilter = AndFilter()
                val children = _listPool.getList()
                for (child in filter.children) {
                    children.add(child)
                }

                for (child in children) {
                    filter.remove(child)
                }
                for (child in children) {
                    newAndFilter.add(child)
                }
                _listPool.release(children)
                ReplaceResult(newAndFilter)
            } else {
                NotChanged
            }
        } else {
            NotChanged
        }

    }

    /**
     * Against another dimension filter, returns whichever member set contains the other,
     * preferring `filterA` on a tie. Against an And, returns `filterA` only if it covers the And's
     * first child on the same dimension. The second element is always null here.
     */
    private fun compareFilter(filterA: DimensionFilter, filterB: Filter): Pair<Filter?, Filter?> {
        when (filterB) {
            is DimensionFilter -> {
                if (filterA.members.size >= filterB.members.size) {
                    if (filterA.members.containsAll(filterB.members)) {
                        return Pair<Filter?, Filter?>(filterA, null)
                    }
                } else {
                    if (filterB.members.containsAll(filterA.members)) {
                        return Pair<Filter?, Filter?>(filterB, null)
                    }
                }
            }
            is AndFilter -> {
                for (child in filterB.children) {
                    if (child is DimensionFilter && filterA.dimension === child.dimension) {
                        if (filterA.members.containsAll(child.members)) {
                            return Pair<Filter?, Filter?>(filterA, null)
                        }
                        return Pair<Filter?, Filter?>(null, null)
                    }
                }
            }
            else -> return Pair<Filter?, Filter?>(null, null)
        }
        return Pair<Filter?, Filter?>(null, null)
    }

    /**
     * 能不能合并,并选择其中可合并的子节点,与不可合的子节点
     * 只要dimensionFilter 或者 andFilter
     */
    private fun compareFilter(filterA: Filter, filterB: Filter): Pair<Filter?, Filter?> {

        // Both arguments must be dimension or And filters; a dimension filter is always passed
        // first to the dimension overload, and two Ands go to the container overload.
        if (!((filterA is DimensionFilter || filterA is AndFilter) && (
                filterB is DimensionFilter || filterB is AndFilter))) {
            throw IllegalArgumentException("${filterA}和${filterB}必须是DimensionFilter或者AndFilter")
        }

        if (filterA is DimensionFilter) {
            return compareFilter(filterA, filterB)
        } else if (filterB is DimensionFilter) {
            return compareFilter(filterB, filterA)
        } else if (filterA is AndFilter && filterB is AndFilter) {
            return compareFilter(filterA, filterB)
        }
        return Pair(null, null)
    }

    /**
     * Factors common terms out of two Ands: (A∧B)∨(A∧C) becomes `sameNode` And{A} and `diffNode`
     * Or{B, C}. Both Ands are detached from their parents, and null is returned in both places if
     * nothing is common.
     */
    private fun compareFilter(ancestorFilter: ContainerFilter, ofs: ContainerFilter): Pair<Filter?, Filter?> {

        //尝试在删掉自己的基础上,能不能合并只要dimensionFilter 或者 andFilter
        val sameTraversal = HashMap<Dimension, Filter>()
        // Only dimension filters of the ancestor can match, with one entry per dimension.
        for (filter in ancestorFilter.children) {
            if (filter is DimensionFilter) {
                sameTraversal[filter.dimension] = filter
            }
        }

        var ancestorDimFilter: DimensionFilter? = null
        val removeChild = _listPool.getList()
        val sameDimName = HashSet<Dimension>()
        // Any non-dimension child of `ofs` aborts the factoring before the tree is changed.
        for (elem in ofs.children) {
            when (elem) {
                is DimensionFilter -> {
                    ancestorDimFilter = sameTraversal[elem.dimension] as DimensionFilter?
                    if (ancestorDimFilter != null) {
                        // A term is common only when both member sets are equal, checked by
                        // containment both ways.
                        if (ancestorDimFilter.members.containsAll(elem.members) && elem.members.containsAll(ancestorDimFilter.members)) {
                            removeChild.add(elem)
                            sameDimName.add(elem.dimension)
                        } else {
                            sameTraversal.remove(elem.dimension)
                        }
                    } else {
                        sameTraversal.remove(elem.dimension)
                    }
                }
                else -> {
                    return Pair<Filter?, Filter?>(null, null)
                }
            }
        }

        // The copies in `ofs` are dropped; the ancestor's instances are the ones moved into
        // `sameNode`.
        for (elem in removeChild) {
            ofs.remove(elem)
        }
        _listPool.release(removeChild)

        if (sameDimName.isNotEmpty()) {
            val sameList = _listPool.getList()
            for (elem in ancestorFilter.children) {
                when (elem) {
                    is DimensionFilter -> {
                        if (sameDimName.contains(elem.dimension)) {
                            sameList.add(elem)
                        }
                    }
                }
            }

            // Example: And{A:[1],B:[2]} and And{A:[1],C:[3]}: A moves into `sameNode`, B and C
            // remain as single children and are lifted into `diffNode`.
            val sameNode = AndFilter()
            for (elem in sameList) {
                (elem.parent as ContainerFilter).remove(elem)
                sameNode.add(elem)
            }
            _listPool.release(sameList)
            var diffNode: OrFilter = OrFilter()

            if (ancestorFilter.parent != null) {
                (ancestorFilter.parent as ContainerFilter).remove(ancestorFilter)
            }
            if (ofs.parent != null) {
                (ofs.parent as ContainerFilter).remove(ofs)
            }
            // A single remaining child is lifted out instead of wrapped; if it is already an Or it
            // becomes `diffNode` itself, so the new terms join its branches.
            if (ancestorFilter.size == 1) {
                val child = ancestorFilter.children.iterator().next()
                ancestorFilter.remove(child)

                if (child is OrFilter) {
                    diffNode = child
                } else {
                    diffNode.add(child)
                }
            } else {
                diffNode.add(ancestorFilter)
            }

            if (ofs.size == 1) {
                val child = ofs.children.iterator().next()
                ofs.remove(child)

                // A single dimension child whose dimension already has a branch in `diffNode` is
                // united into that branch, for example B:[2] and B:[5] become B:[2,5], and then it
                // is not added.
                if (child is DimensionFilter) {
                    for (elem in diffNode.children) {
                        when (elem) {
                            is DimensionFilter -> {
                                if (child.dimension == elem.dimension) {
                                    elem.members.addAll(child.members)
                                    child.members.clear()
                                    break
                                }
                            }
                        }
                    }

                    if (child.members.isNotEmpty()) {
                        diffNode.add(child)
                    }
                } else {
                    diffNode.add(child)
                }
            } else {
                diffNode.add(ofs)
            }

            return Pair(sameNode, diffNode)
        } else {
            return Pair<Filter?, Filter?>(null, null)
        }
    }

    /**
     * Applies to an Or of at least two children, each either a dimension filter or an And of only
     * dimension filters, with at least one And. It folds the children left to right into one node
     * by subsumption or by factoring out common terms.
     */
    protected fun orDistributionStep(filter: Filter): ReplaceResult {
        if (filter is OrFilter && filter.size >= 2) {
            var noAndFlg = true //没有 And子节点

            val ofs = LinkedList<Filter>() //保存所有 或的 子节点
            for (elem1 in filter.children) {

                if (elem1 is AndFilter || elem1 is DimensionFilter) {
                    if (elem1 is AndFilter) {//用来判断 没有 And子节点
                        noAndFlg = false
                        for (elem2 in elem1.children) {
                            if (elem2 !is DimensionFilter) {
                                return NotChanged
                            }
                        }
                    }
                    ofs.add(elem1)
                } else {
                    return NotChanged
                }
            }
            if (noAndFlg) {//没有 And子节点
                return NotChanged
            }

            // `ofs` is a snapshot, so merges that detach children from the Or do not disturb this
            // loop.
            var leftNode: Filter? = ofs.pop()
            var otherNode: Filter = OrFilter()
            for (filter in ofs) {
                if (leftNode == null) {
                    return NotChanged
                }

                // A null result means this pair cannot be merged, and the whole step gives up.
                val (compareResult, addElem) = compareFilter(leftNode, filter)
                if (compareResult == null) {
                    // A merge before this one took its children out of the Or, so the merged node
                    // goes back in beside this child.
                    if (leftNode.parent == null) (filter.parent as ContainerFilter).add(leftNode)
                    return NotChanged
                }
                // No difference part means one side covers the other, so the covering filter
                // becomes the running node.
                if (addElem == null) {
                    leftNode = compareResult
                } else {
                    // The factored And becomes the running node, with the leftover Or (or its sole
                    // child) attached under it.
                    otherNode = addElem   //保存多余 筛选的 部分
                    val container = compareResult as ContainerFilter
                    //处理 这个筛选 的 子节点
                    val elem =
                        when ((addElem as ContainerFilter).size) {
                            // Taking out the only child leaves `otherNode` empty, which the
                            // full-dimension clean-up below depends on.
                            1 -> {
                                val onlyChild = addElem.children.iterator().next()
                                addElem.remove(onlyChild)
                                onlyChild
                            }
                            else -> addElem
                        }
                    container.add(elem)
                    leftNode = container
                }
            }
            if (leftNode == null) {
                return NotChanged
            }

            // When the last merge left no separate difference, dimension filters that hold
            // `realCount` members are dropped from the merged node.
            if ((otherNode as ContainerFilter).size == 0 && leftNode is ContainerFilter) {
                val removeChild = _listPool.getList()
                for (elem in leftNode.children) {
                    if (elem is DimensionFilter && elem.members.size == elem.dimension.members.realCount) {
                        removeChild.add(elem)
                    }
                }

                for (elem in removeChild) {
                    leftNode.remove(elem)
                }
                _listPool.release(removeChild)

                // If every term was dropped, the Or is deleted entirely.
                if (leftNode.size == 0) {
                    return NullResult
                }
            }
            return ReplaceResult(newChild = leftNode)
        } else {
            return NotChanged
        }
    }

    /**
     * An Or holding a `FullFilter` is replaced by that node, and an And holding an `EmptyFilter`
     * by that one; it is detached first so it can move up.
     */
    protected fun removeFullEmptyFilterStep(filter: Filter): ReplaceResult {
        if (filter is OrFilter) {
            val fullNode = filter.children.firstOrNull { it is FullFilter }
            if (fullNode != null) {
                filter.remove(fullNode)
                return ReplaceResult(fullNode)
            }
        }
        if (filter is AndFilter) {
            val emptyNode = filter.children.firstOrNull { it is EmptyFilter }
            if (emptyNode != null) {
                filter.remove(emptyNode)
                return ReplaceResult(emptyNode)
            }
        }

        return NotChanged
    }

    /**
     * A `FullFilter` under an And, or an `EmptyFilter` under an Or, is deleted when it has
     * siblings; as the only child it is kept.
     */
    protected fun removeFullEmptyFilter2Step(filter: Filter): ReplaceResult {
        val parent = filter.parent
        if (filter is FullFilter && parent is AndFilter) {
            return when (parent.size) {
                1 -> NotChanged
                else -> NullResult
            }
        }

        if (filter is EmptyFilter && parent is OrFilter) {
            return when (parent.size) {
                1 -> NotChanged
                else -> NullResult
            }
        }

        return NotChanged
    }

    // first remaining item of the iterator that matches existFun, or null
    private inline fun <T> Iterator<T>.firstOrNull(existFun: (T) -> Boolean): T? {
        for (item in this) {
            if (existFun(item)) {
                return item
            }
        }
        return null
    }

    /**
     * Number of steps `walk` tries on each node, read once per visited node.
     */
    protected abstract fun getStepCount(): Int

    /**
     * Returns the step at `stepIndex`, for 0 until `getStepCount()`; the order sets priority,
     * since the first step that rewrites a node wins.
     */
    protected abstract fun getStep(stepIndex: Int): (Filter) -> ReplaceResult
}
