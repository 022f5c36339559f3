/*
 * Keeps a per-thread stack of context objects so code deep in a call chain can fetch a value such
 * as a transaction by its type without passing it through parameters. Each push creates an
 * immutable node that points to the previous one and stores it in a ThreadLocal, and pop steps
 * back to the parent after checking that it removes the same object. Lookups walk from the newest
 * node to the oldest and return the first value whose class fits. The withContext helpers pair
 * push and pop in try/finally, while newContext installs a given chain and clears the thread
 * afterwards.
 */
package kd.bos.olapServer2.common

import kd.bos.olapServer2.tools.Res

/**
 * 定义当前线程中的上下文环境，用于实现线程上下文中需要共享，但又不适合用函数传递的变量（如：事务、连接信息等等）
 * 注意，此函数是全局单例的，除非确信没副作用，否则不要乱用此功能。
 */
internal class OlapContext private constructor(private val parent: OlapContext?, private val contextValue: Any, private val stackSize: Int) {

    companion object {
        private val current = ThreadLocal<OlapContext>()
        val currentContext get() = current.get()

        /**
         * 创建一个空上下文并执行指定操作
         */
        fun <R> newContext(parent: OlapContext?, action: () -> R): R {
            try {
                // The thread runs the action on the supplied chain, or on none when parent is
                // null, and afterwards it has no context at all rather than the one it had before.
                current.set(parent)
                return action()
            } finally {
                current.set(null)
            }
        }

        /**
         * 创建一个空上下文并执行指定操作
         */
        fun <R> newContext(parent: OlapContext?, action: () -> R, catchAction: (Throwable) -> R): R {
            try {
                current.set(parent)
                return action()
            } catch (ex: Throwable) {
                return catchAction(ex)
            } finally {
                current.set(null)
            }
        }

        /**
         * 创建一个空上下文并执行指定操作
         */
        fun <R> newContext(parent: OlapContext?, action: () -> R, catchAction: (Throwable) -> R, finallyAction: () -> Unit): R {
            try {
                current.set(parent)
                return action()
            } catch (ex: Throwable) {
                return catchAction(ex)
            } finally {
                try {
                    finallyAction()
                } finally {
                    current.set(null)
                }
            }
        }

        fun clear() {
            current.set(null)
        }

        /**
         * 获取正在使用的指定类型的对象，如果没有则返回null
         */
        fun <T> tryGetContext(contextType: Class<T>): T? {
            return current.get()?.tryGetContext(contextType)
        }

        /**
         * 获取正在使用的指定类型的对象
         */
        fun <T> getContext(contextType: Class<T>): T {
            return current.get()?.tryGetContext(contextType) ?: throw Res.getRuntimeException("can't find context ${contextType.name}")
        }

        /**
         * 向当前上下文中，入栈一个对象。
         */
        fun push(context: Any) {
            val c = current.get()
            val stackSize = if (c == null) 0 else c.stackSize + 1
            // Depth counts from 0 at the bottom, so at most 257 nested entries fit; the 258th push
            // throws, and the message lists the whole stack.
            if (stackSize > 256) throw RuntimeException("Context stack overflow error.($stackSize) \r\n$c")
            val newC = OlapContext(c, context, stackSize)
            current.set(newC)
        }

        /**
         * 在当前上下文中，弹出一个给定的对象。
         */
        fun pop(context: Any) {
            val c = current.get()
            // With no context on the thread, pop does nothing; otherwise the object must be the
            // very one on top, so pops must mirror pushes in reverse order, and on a mismatch the
            // stack is left unchanged and an error is raised.
            if (c != null) {
                if (context !== c.contextValue) throw IllegalArgumentException("内部异常，上下文处理不一致")
                current.set(c.parent)
            }
        }

        /**
         * 创建一个包含指定对象的上下文并执行指定操作
         */
        inline fun <R> withContext(context: Any, action: () -> R): R {
            try {
                push(context)
                return action()
            } finally {
                pop(context)
            }
        }

        /**
         * 创建一个包含指定对象的上下文并执行指定操作
         */
        inline fun <R> withContext(contexts: List<Any>, action: () -> R): R {
            try {
                for (context in contexts) {
                    push(context)
                }
                return action()
            } finally {
                // Pops in reverse order, so the last list element, which was pushed last and sits
                // on top, comes off first.
                for (i in (contexts.size - 1) downTo 0) {
                    pop(contexts[i])
                }
            }
        }

        /**
         * 创建一个包含指定对象的上下文并执行指定操作
         */
        inline fun <R> withContext(context: Any, action: () -> R, finallyAction: () -> Unit): R {
            try {
                push(context)
                return action()
            } finally {
                // finallyAction still sees the pushed context, and the nested try pops it even if
                // finallyAction throws.
                try {
                    finallyAction()
                } finally {
                    pop(context)
                }
            }
        }

    }

    private fun <T> tryGetContext(contextType: Class<T>): T? {
        var current: OlapContext? = this
        while (current != null) {
            val cv = current.contextValue
            // The first match wins, so when two values of a fitting type are stacked the most
            // recently pushed one is returned; a broad type such as Any matches the top entry.
            if (contextType.isAssignableFrom(cv.javaClass)) {
                @Suppress("UNCHECKED_CAST")
                return cv as T
            }
            current = current.parent
        }
        return null
    }

    override fun toString(): String {
        val sb = StringBuilder()
        var current: OlapContext? = this
        while (current != null) {
            // Writes one line per node from top to bottom, e.g. "[1]:tx" followed by "[0]:conn".
            sb.append("[${current.stackSize}]:${current.contextValue}")
            sb.append('\n')
            current = current.parent
        }
        return sb.toString()
    }
}
