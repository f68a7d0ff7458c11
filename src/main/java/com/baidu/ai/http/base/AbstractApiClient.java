/*
 * Sends byte-body requests through a pluggable connection and turns any status other than 200 into
 * an exception. The synchronous post uses the request's own connection params or the client-wide
 * default, calls the connection and checks the status. The asynchronous post wraps that same call
 * in a ClientRunnable and runs it on the shared thread pool. The pool is set once through either
 * initConcurrency overload, and asynchronous calls throw until it is set.
 */
package com.baidu.ai.http.base;

import com.baidu.ai.http.base.concurrency.ClientRunnable;
import com.baidu.ai.http.base.concurrency.IApiResponseListener;
import com.baidu.ai.http.base.exception.HttpStatusException;
import com.baidu.ai.http.base.facade.ConnectionParams;
import com.baidu.ai.http.base.facade.ISdkConnection;
import com.baidu.ai.http.base.facade.SdkResponse;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.fentalio.ai.Logger;

/**
 * 对API端进行请求的Client抽象类
 * <p>
 * 使用单一的ThreadPoolExecutor来控制并发和线程的创建，
 * 异步请求前须先调用initConcurrency()设定并发
 */
public abstract class AbstractApiClient {
    private static final Logger logger = Logger.getLogger("sdk.AbstractApiClient");

    /**
     * Fallback used by post when a request carries no params; it stays null until
     * setDefaultConnectionParams is called.
     */
    private ConnectionParams defaultConnectionParams;
    private final int CONCURRENCY_QUEUE_MAX_SIZE=500;//并发队列的最大长度，超过则会抛出异常
    private ISdkConnection sdkConnection;
    protected ThreadPoolExecutor threadPoolExecutor;

    public AbstractApiClient(ISdkConnection iSdkConnection) {
        // A null argument is replaced by a new DefaultSdkConnection, so sdkConnection is never
        // null.
        this.sdkConnection = iSdkConnection == null?new DefaultSdkConnection():iSdkConnection;
    }

    public AbstractApiClient(){
        this(null);
    }

    protected void checkConcurrency() {
        if (threadPoolExecutor == null)
        {
            throw new RuntimeException("initConcurrency() must be called first");
        }
    }

    /**
     * 清空异步请求队列
     * @return 取消的请求个数
     */
    public int clearAysncQueue(){
        // The size is read before clearing, so the count is the number of queued tasks dropped;
        // tasks already taken by a worker thread are not in the queue and keep running.
        int count = threadPoolExecutor.getQueue().size();
        threadPoolExecutor.getQueue().clear();
        return count;
    }

    public ExecutorService getThreadPoolExecutor() {
        return threadPoolExecutor;
    }

    /**
     * 设定并发池，可自行构造实例，也可使用Executors.newXXX的实例；
     * 本方法仅执行一次，在设定后无法再修改。
     * @param threadPoolExecutor 线程池
     */
    public void initConcurrency(ThreadPoolExecutor threadPoolExecutor) {
        // A second call throws even when it passes the same pool; the int overload builds its pool
        // before reaching this check and still throws.
        if (this.threadPoolExecutor != null)
        {
            throw new RuntimeException("threadPoolExecutor has already been inited");
        }
        this.threadPoolExecutor = threadPoolExecutor;
    }

    /**
     * 仅设定并发数，据此创建固定大小的线程池；
     * 本方法仅执行一次，在设定后无法再修改。
     * @param numConcurrency 最大并发数（同时执行的线程数）
     */
    public void initConcurrency(final int numConcurrency) {
        ArrayBlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(CONCURRENCY_QUEUE_MAX_SIZE);
        // Core and maximum sizes are equal, so at most numConcurrency tasks run and up to 500 more
        // wait. With numConcurrency 4, the 505th pending task reaches the handler, and its
        // exception is thrown out of execute to the caller. A value of 0 or less makes the
        // constructor throw IllegalArgumentException.
        ThreadPoolExecutor t = new ThreadPoolExecutor(numConcurrency,numConcurrency,10, TimeUnit.SECONDS,workQueue,
            new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                    throw new RuntimeException("Too many running threads, numConcurrency=" + numConcurrency + ", maxQueueCapacity="+CONCURRENCY_QUEUE_MAX_SIZE);
                }
            });
        // Lets idle threads, core ones included, end after the 10-second keep-alive, so an unused
        // pool shrinks to no threads.
        t.allowCoreThreadTimeOut(true);
        initConcurrency(t);
    }

    protected SdkResponse post(final SdkRequest<byte[]> request) throws IOException {
        ConnectionParams connectionParams = request.getConnectionParams();
        connectionParams = connectionParams == null ?  defaultConnectionParams : connectionParams;
        SdkResponse response = sdkConnection.post(request.getUrl(), request.getBody(), request.getHeaders(), connectionParams);

        // Any other code, 201 or 204 included, throws, so callers only ever receive a 200
        // response.
        if(response.getHttpStatusCode() != 200){
            logger.warning("http response is " + response.getHttpStatusCode() + " ;url :" + request.getUrl());
            throw new HttpStatusException(response);
        }
        return response;
    }

    protected void post(final SdkRequest<byte[]> request, IApiResponseListener<SdkResponse> apiResponseListener) {
        checkConcurrency();
        // Runs the synchronous post on a pool thread, so its IOException or HttpStatusException is
        // raised inside the callable rather than to this caller.
        Callable callable = new Callable<SdkResponse>() {
            @Override
            public SdkResponse call() throws Exception {
                return post(request);
            }
        };
        ClientRunnable<SdkResponse> run = new ClientRunnable<SdkResponse>(callable, apiResponseListener,request.getUserDefinedRequestId());
        threadPoolExecutor.execute(run);
    }

    public void setDefaultConnectionParams(ConnectionParams param){
        this.defaultConnectionParams = param;
    }
}
