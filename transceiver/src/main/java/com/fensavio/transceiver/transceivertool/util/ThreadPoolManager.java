/*
 * Holds two shared executors, each reporting rejected runnables to the log: a fixed pool of five
 * threads with a ten-slot queue, and a single worker with a one-slot queue. init creates or
 * recreates each executor when it is missing or shut down. The execute methods refuse work and
 * return false when their executor is absent, shutting down or busy by their own check. init must
 * run before submitting, otherwise every submit returns false.
 */
package com.fensavio.transceiver.transceivertool.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 自定义线程池
 */

public class ThreadPoolManager {
    //单例模式中持有唯一的ThreadPoolManager实例
    private static class ThreadPoolManagerInstance
    {
        private static final ThreadPoolManager INSTANCE = new ThreadPoolManager();
    }
    //获取单例
    public static ThreadPoolManager getInstance()
    {
        return ThreadPoolManagerInstance.INSTANCE;
    }
    private ThreadPoolManager()
    {
    }

    private ThreadPoolExecutor cachedThreadPoolExecutor;
    private ThreadPoolExecutor singleThreadPoolExecutor;
    /**
     * The handler only logs and does not throw, so an execute method that passed its own checks
     * still returns true if the executor then rejects the runnable.
     */
    private RejectedExecutionHandler handler = new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
            LogUtil.e(TAG, String.format("execute runable ERROR:%s,%s", runnable.toString(), threadPoolExecutor.toString()));
        }
    };
    private final static String TAG = "ENQSDK";
    private static int cacheMaxPoolSize = 5;     //线程池最大值
    private static int cacheKeepAlive = 10;        //多余线程最大存活时间，单位：秒
    private static int cacheQueueSize = 10;                //阻塞队列大小

    public void init() {
        if (cachedThreadPoolExecutor == null || cachedThreadPoolExecutor.isShutdown()) {
            // Up to 5 threads run at once, and the rest wait in the 10-slot queue. Idle threads
            // end after the keep-alive time.
            cachedThreadPoolExecutor = new ThreadPoolExecutor(cacheMaxPoolSize, cacheMaxPoolSize, cacheKeepAlive, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(cacheQueueSize), handler);
            // Core threads also time out, so with no work the pool shrinks to zero threads after
            // ten idle seconds.
            cachedThreadPoolExecutor.allowCoreThreadTimeOut(true);
        }
        if (singleThreadPoolExecutor == null || singleThreadPoolExecutor.isShutdown()) {
            // The zero keep-alive has no effect here, because the one core thread does not time
            // out.
            singleThreadPoolExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<Runnable>(1), handler);
        }
    }

    /**
     * 可缓存线程池方式执行runable
     */
    public boolean executeTaskByCachedExecutor(Runnable runable) {
        if (cachedThreadPoolExecutor == null || (cachedThreadPoolExecutor.isShutdown()||cachedThreadPoolExecutor.isTerminating() || cachedThreadPoolExecutor.isTerminated())) {
            LogUtil.e(TAG, "cachedThreadPoolExecutor is null or shutdown");
            return false;
        }
        // A full queue is refused here with false before execute is called.
        if (cachedThreadPoolExecutor.getQueue().size() >= cacheQueueSize) {
            LogUtil.e(TAG, "cachedThreadPoolExecutor queue is full");
            return false;
        }
        cachedThreadPoolExecutor.execute(runable);
        return true;
    }

    /**
     * 单线程方式执行runable
     */
    public boolean executeTaskBySingleExecutor(Runnable runable) {
        if (singleThreadPoolExecutor == null || singleThreadPoolExecutor.isShutdown() || singleThreadPoolExecutor.isTerminating() || singleThreadPoolExecutor.isTerminated()) {
            LogUtil.e(TAG, "singleThreadPoolExecutor is null or shutdown");
            return false;
        }
        // Only checks whether the worker is idle, so a task is refused while another is running
        // even though the one-slot queue could hold it. With no active thread, the task starts at
        // once.
        if (singleThreadPoolExecutor.getActiveCount() >= 1) {
            LogUtil.e(TAG, "singleThreadPoolExecutor queue is full");
            return false;
        }
        singleThreadPoolExecutor.execute(runable);

        return true;
    }
}
