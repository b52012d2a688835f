/*
 * Extends ThreadPoolExecutor so that, when the companion's enabled flag is on, pools are shrunk
 * and their core threads may time out. create turns the caller's settings into a KeepAliveConfig
 * that the private constructor hands to the superclass. The private constructor can also tie the
 * executor's lifetime to a FragmentManager, through a shutdown action held by a headless
 * DisposableFragment. The public constructor passes null, so executors it builds are not bound.
 * Companion factories build single-thread and scheduled executors with the same core-size rule.
 */
package threadpool.fragment

import app.context.AppContextHolder
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposables
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.log.Logger
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

open class FragmentThreadPoolExecutor : ThreadPoolExecutor {
    private constructor(
        maxSize: Int,
        keepAliveConfig: KeepAliveConfig,
        workQueue: BlockingQueue<Runnable?>?,
        threadFactory: ThreadFactory?,
        handler: RejectedExecutionHandler,
        disposableFragmentManager: FragmentManager?
    ) : super(
        keepAliveConfig.coreSize,
        maxSize,
        keepAliveConfig.keepAliveTime,
        keepAliveConfig.timeUnit,
        workQueue,
        threadFactory,
        handler
    ) {
        // This must follow super. allowCoreThreadTimeOut(true) throws IllegalArgumentException for
        // a zero keep-alive, which create avoids by substituting 5 seconds.
        allowCoreThreadTimeOut(keepAliveConfig.allowCoreTimeout)
        if (disposableFragmentManager != null) {
            bindToFragment(disposableFragmentManager)
        }
    }

    constructor(
        coreSize: Int,
        maxSize: Int,
        keepAliveTime: Long,
        timeUnit: TimeUnit,
        workQueue: BlockingQueue<Runnable?>?,
        threadFactory: ThreadFactory?
    ) : this(
        maxSize,
        create(coreSize, keepAliveTime, timeUnit, enabled),
        workQueue,
        threadFactory,
        ThreadPoolExecutor.AbortPolicy(),
        null
    )

    /**
     * This is final because the constructor calls it; a subclass override would otherwise run
     * before the subclass is initialised.
     */
    final override fun allowCoreThreadTimeOut(value: Boolean) {
        super.allowCoreThreadTimeOut(value)
    }

    private fun bindToFragment(disposableFragmentManager: FragmentManager) {
        // Fragment transactions must be made on the main thread, so the binding is handed to
        // runOnMainThread.
        AppContextHolder.runOnMainThread {
            shutdownWhenDetached(
                disposableFragmentManager,
                this
            )
        }
    }

    companion object Factory {
        @JvmStatic
        val isEnabled: Boolean
            get() = enabled

        // With core thread timeout enabled, a zero keep-alive falls back to 5 seconds and longer ones are halved.
        private fun create(
            coreSize: Int,
            keepAliveTime: Long,
            timeUnit: TimeUnit,
            allowCoreTimeout: Boolean
        ): KeepAliveConfig {
            val computedCoreSize = computeCoreSize(coreSize, allowCoreTimeout)
            return if (allowCoreTimeout) {
                if (keepAliveTime == 0L) {
                    KeepAliveConfig(
                        5,
                        TimeUnit.SECONDS,
                        computedCoreSize,
                        allowCoreTimeout
                    )
                } else if (keepAliveTime > 1) {
                    // For example, 10 ms becomes 5 ms. A value of 1 skips this branch and is kept,
                    // since halving it would give 0.
                    KeepAliveConfig(
                        (keepAliveTime / 2),
                        timeUnit,
                        computedCoreSize,
                        allowCoreTimeout
                    )
                } else KeepAliveConfig(
                    keepAliveTime,
                    timeUnit,
                    computedCoreSize,
                    allowCoreTimeout
                )
            } else KeepAliveConfig(keepAliveTime, timeUnit, computedCoreSize, allowCoreTimeout)
        }

        fun computeCoreSize(coreSize: Int, allowCoreTimeout: Boolean): Int {
            if (allowCoreTimeout) {
                // This is half the request, clamped to 1..4: 10 gives 4, 6 gives 3, and 1 gives 0,
                // which is raised to 1.
                return max(1, min(4, (coreSize / 2)))
            }
            return coreSize
        }

        fun newScheduledExecutor(
            coreSize: Int,
            threadFactory: ThreadFactory
        ): ScheduledThreadPoolExecutor {
            // Scheduled pools get only the smaller core size; core thread timeout is not turned on
            // for them.
            val poolSize = computeCoreSize(coreSize, isEnabled)
            return ScheduledThreadPoolExecutor(poolSize, threadFactory)
        }

        @JvmStatic
        fun newSingleThreadExecutor(threadFactory: ThreadFactory?): FragmentThreadPoolExecutor {
            // With the flag on, create turns this zero keep-alive into 5 seconds with core size 1,
            // so the single thread can end when idle.
            return FragmentThreadPoolExecutor(
                1,
                1,
                0L,
                TimeUnit.SECONDS,
                LinkedBlockingQueue<Runnable?>(),
                threadFactory
            )
        }

        @JvmStatic
        fun newSingleScheduledExecutor(threadFactory: ThreadFactory): ScheduledThreadPoolExecutor {
            return newScheduledExecutor(1, threadFactory)
        }

        // Ties the executor to a headless fragment so it is shut down when that fragment is destroyed.
        private fun shutdownWhenDetached(
            fragmentManager: FragmentManager,
            executor: FragmentThreadPoolExecutor
        ) {
            if (fragmentManager.isDestroyed) executor.shutdownNow()
            // There is one fragment per manager, found by tag, so every executor bound to the same
            // manager registers in the same CompositeDisposable.
            var disposableFragment =
                fragmentManager.findFragmentByTag(THREAD_POOL_EXECUTOR_DISPOSABLE_TAG) as DisposableFragment?
            if (disposableFragment == null) {
                disposableFragment = DisposableFragment()
                // commitAllowingStateLoss does not throw if the manager's state was already saved.
                fragmentManager.beginTransaction().add(disposableFragment, THREAD_POOL_EXECUTOR_DISPOSABLE_TAG)
                    .commitAllowingStateLoss()
            }
            // Disposing the composite in onDestroy runs this action and shuts the executor down.
            disposableFragment.disposables.add(Disposables.fromAction {
                shutdownExecutor(
                    executor
                )
            })
        }

        private fun shutdownExecutor(executor: FragmentThreadPoolExecutor) {
            Logger.info(TAG, "shutdown thread pool executor")
            executor.shutdownNow()
        }

        private const val THREAD_POOL_EXECUTOR_DISPOSABLE_TAG =
            "PfThreadPoolExecutorFragment"

        private const val TAG = "PfThreadPoolExecutor"

        /**
         * Volatile, so a change made on one thread is seen by constructors and isEnabled on
         * others.
         */
        @Volatile
        private var enabled: Boolean = false
    }

    /**
     * Lets create compute core size, keep-alive and unit together, before the superclass
     * constructor call that needs them as arguments.
     */
    class KeepAliveConfig(
        public val keepAliveTime: Long,
        public val timeUnit: TimeUnit,
        public val coreSize: Int,
        public val allowCoreTimeout: Boolean
    )

    class DisposableFragment : Fragment() {
        val disposables: CompositeDisposable = CompositeDisposable()

        override fun onDestroy() {
            super.onDestroy()
            // Disposing runs each registered shutdown action, stopping every executor bound to
            // this fragment's manager.
            disposables.dispose()
        }
    }
}
