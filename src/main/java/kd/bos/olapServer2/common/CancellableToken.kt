/*
 * Builds the tokens that long computations poll. continueToken takes the token from the current
 * context and falls back to one that never stops. A Cancellable records the first failure and
 * rethrows it from canContinue to every thread that polls it. toLazyToken wraps a Cancellable so
 * that most polls cost only a counter increment.
 */
package kd.bos.olapServer2.common

import java.util.concurrent.CancellationException

/**
 * 取消令牌：withCancellable 在上下文中放入一个可取消对象，工作线程失败时通过 ICancellable 标记，
 * 其它线程在 continueToken.canContinue() 时抛出被标记的异常。
 */
object CancellableToken {
    /**
     * 检查间隔：惰性令牌等每隔这么多次调用才做一次真正的检查。
     */
    const val skippedCheckCycle: Int = 1024

    /**
     * Used when no token is in context, so polling code needs no null check.
     */
    private object AlwaysContinueToken : IContinueToken {
        override fun canContinue(): Boolean = true
    }

    class Cancellable internal constructor() : ICancellable, IContinueToken {
        @Volatile
        private var _exception: Throwable? = null

        override fun cancel(ex: Throwable) {
            synchronized(this) {
                // Only the first cause is kept and later cancels are ignored, so every poller sees
                // the same exception.
                if (_exception == null) _exception = ex
            }
        }

        fun cancel() {
            cancel(CancellationException())
        }

        /**
         * Reads the volatile field without locking and is true after any cancel.
         */
        fun isCancel(): Boolean = _exception != null

        override fun canContinue(): Boolean {
            val ex = _exception
            // Rethrows the stored Throwable instance itself on every poll after cancellation.
            if (ex != null) throw ex
            return true
        }
    }

    /**
     * 当前上下文中的令牌，没有时为全局令牌（总是可以继续）。
     */
    val continueToken: IContinueToken
        get() = OlapContext.tryGetContext(IContinueToken::class.java) ?: AlwaysContinueToken

    fun createCancellable(): Cancellable = Cancellable()

    fun <R> withCancellable(action: () -> R): R {
        return OlapContext.withContext(Cancellable(), action)
    }

    /**
     * 每 skippedCheckCycle 次调用检查一次是否已取消，已取消时抛出 CancellationException。
     */
    fun Cancellable.toLazyToken(): IContinueToken {
        val source = this
        return object : IContinueToken {
            /**
             * A plain counter with no synchronization, kept separately by each lazy token.
             */
            private var _count = 0

            override fun canContinue(): Boolean {
                // With a cycle of 1024, calls 1 to 1023 return at once, and call 1024 resets the
                // counter and checks.
                if (++_count >= skippedCheckCycle) {
                    _count = 0
                    // Throws a new CancellationException, not the recorded cause that the
                    // Cancellable's own canContinue would throw.
                    if (source.isCancel()) throw CancellationException()
                }
                return true
            }
        }
    }
}
