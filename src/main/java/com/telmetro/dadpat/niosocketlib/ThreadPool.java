/*
 * Provides one shared static executor for short background jobs such as UDP sends. It keeps one
 * core thread per CPU and can grow to 2×CPU+1 threads, and extra idle threads end after 60
 * seconds. At most 10 tasks wait in the queue.
 */
package com.telmetro.dadpat.niosocketlib;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程执行器
 */

public class ThreadPool {

    // 获取CPU的个数
    private static int CORE_POOL_SIZE  = Runtime.getRuntime().availableProcessors();
    // 最大线程数量：cpu个数的 2 倍加 1
    private static final int MAX_POOL_SIZE = CORE_POOL_SIZE * 2 +1;
    // 超时时间
    private static final int KEEP_ALIVE_TIME =60;
    // 等待队列，容量为10
    private static final BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(10);

    private ThreadPool(){

    }

    private static ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
            CORE_POOL_SIZE,
            MAX_POOL_SIZE,
            KEEP_ALIVE_TIME,
            TimeUnit.SECONDS,
            workQueue,
            Executors.defaultThreadFactory());

    public static void execute(Runnable runnable){
        threadPool.execute(runnable);
    }
    public static void execute(FutureTask futureTask){
        threadPool.execute(futureTask);
    }
    /**
     * cancel(true) interrupts the task's thread if it is running.
     */
    public static void cancel(FutureTask futureTask){
        futureTask.cancel(true);
    }
}
