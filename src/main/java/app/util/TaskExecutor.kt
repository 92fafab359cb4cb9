/*
 * Provides one shared thread pool for background Runnables such as the APK download.
 * ThreadPoolExecutor fills 3 core threads first, then queues up to 10 tasks, then starts extra
 * threads up to 200. A task that arrives when all threads are busy and the queue is full goes to
 * DiscardPolicy, which drops it without error.
 */
package app.util

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object TaskExecutor {
    private val workQueue: ArrayBlockingQueue<Runnable> =
        ArrayBlockingQueue(10)
    private val threadFactory: ThreadFactory = object : ThreadFactory {
        // Threads are named MyThreadPool thread:0, :1 and so on, in the order they are created.
        private val counter = AtomicInteger()
        override fun newThread(r: Runnable): Thread {
            return Thread(r, "MyThreadPool thread:" + counter.getAndIncrement())
        }
    }
    private val rejectionHandler: RejectedExecutionHandler =
        DiscardPolicy()

    /** 自定义的执行线程池  */
    private var executor = ThreadPoolExecutor(
        3,  //核心线程数
        200,  // 最大线程数
        5000,
        TimeUnit.SECONDS,
        workQueue,
        threadFactory,
        rejectionHandler
    )

    /**
     * 执行线程runable
     */
    fun execute(runnable: Runnable) {
        executor.execute(runnable)
    }

    /**
     * The body is empty, so a rejected Runnable is neither run nor reported and the caller gets no
     * signal.
     */
    private class DiscardPolicy : RejectedExecutionHandler {
        override fun rejectedExecution(
            r: Runnable,
            e: ThreadPoolExecutor
        ) {
        }
    }
}
