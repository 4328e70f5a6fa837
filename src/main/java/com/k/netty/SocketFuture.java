package com.k.netty;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 自定义Future类
 *
 * @param <T> 数据类型
 */
public interface SocketFuture<T> {

    /**
     * 获取当前数据
     *
     * @param timeout  超时时间
     * @param timeUnit 超时单位
     * @return 数据
     * @throws Exception            异常
     * @throws InterruptedException 中断异常
     * @throws TimeoutException     超时异常
     * @throws ExecutionException   执行异常
     */
    T get(long timeout, TimeUnit timeUnit) throws Exception, InterruptedException, TimeoutException, ExecutionException;

    /**
     * 获取当前数据
     *
     * @return 返回数据
     * @throws InterruptedException 中断异常
     * @throws ExecutionException   执行异常
     */
    T get() throws InterruptedException, ExecutionException;

    /**
     * 取消
     *
     * @param mayInterruptIfRunning 是否中断运行中的任务
     * @return 状态
     */
    boolean cancel(boolean mayInterruptIfRunning);

    /**
     * 设置超时时间
     *
     * @param timeout  超时时间
     * @param timeUnit 时间单位
     * @throws InterruptedException 中断异常
     * @throws Exception            异常
     * @throws TimeoutException     超时异常
     * @throws ExecutionException   执行异常
     */
    void timeout(long timeout, TimeUnit timeUnit) throws InterruptedException, Exception, TimeoutException, ExecutionException;

    /**
     * 设置回调方法
     *
     * @param callback 回调
     */
    void setCallback(Callback<T> callback);

    /**
     * 中断异常
     *
     * @param e 异常信息
     */
    void interrupt(Exception e);
}
