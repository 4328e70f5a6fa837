/*
 * A one-shot result holder for a request: the producer stores the value with setData and then
 * calls done, while callers block in get or register a callback. A CountDownLatch of one releases
 * every waiter whichever of done, cancel or interrupt runs first, and the done, cancelled and
 * interrupted flags then tell get whether to hand back the data, null or the stored exception.
 * timeout schedules a watchdog on the shared executor that calls interrupt with a
 * TimeoutException, and done removes the id from the owning NettySocket's future map, as does
 * interrupt when a socket is set.
 */
package com.k.netty;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 业务逻辑消息持久返回
 *
 * @param <T> 消息实体
 */
public class NettyFuture<T> implements SocketFuture<T> {
    private T data;
    private boolean cancelled;
    private Future<?> monitorFuture;
    private Future<?> cancelFuture;
    private CountDownLatch doneSignal;
    private volatile boolean interrupted = false;
    private volatile Exception e;
    private volatile boolean done = false;
    private volatile Callback<T> callback;
    private String id;
    private volatile NettySocket nettySocket;
    private ScheduledExecutorService monitoringExecutorService;

    public NettyFuture(NettySocket nettySocket, ScheduledExecutorService monitoringExecutorService) {
        this.doneSignal = new CountDownLatch(1);
        this.nettySocket = nettySocket;
        this.monitoringExecutorService = monitoringExecutorService;
    }

    @Override
    public void setCallback(final Callback<T> callback) {
        // Setting the same callback again does nothing; if the future has already completed, a new
        // callback runs at once on the caller's thread with the stored data.
        if (this.callback == callback) return;
        this.callback = callback;
        if (isDone() && callback != null) {
            callback.apply(data, null);
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // A second cancel returns true again, while a completed future refuses cancellation and
        // returns false.
        if (cancelled) {
            return true;
        }
        if (done) {
            return false;
        }
        try {
            if (cancelFuture != null) {
                cancelled = cancelFuture.cancel(mayInterruptIfRunning);
            } else {
                cancelled = true;
            }
            return cancelled;
        } finally {
            // The finally block runs even if cancelFuture.cancel throws, so the watchdog is
            // stopped and the latch is released and no get call stays blocked.
            if (monitorFuture != null) {
                monitorFuture.cancel(true);
                monitorFuture = null;
            }
            cancelFuture = null;
            doneSignal.countDown();
        }

    }

    @Override
    public synchronized void interrupt(Exception e) {
        // A completed future is left as it is. Otherwise the future is dropped from the socket's
        // pending map first, so a late reply no longer finds it. The error is recorded before
        // cancelling releases the waiters.
        if (done) return;
        if (this.nettySocket != null) {
            nettySocket.removeFuture(id);
        }
        this.e = e;
        interrupted = true;
        cancel(true);
        if (callback != null) {
            callback.apply(data, e);
        }
    }

    @Override
    public T get(long timeout, TimeUnit timeUnit) throws Exception, InterruptedException, ExecutionException, TimeoutException {
        // The watchdog is armed before blocking, so a missing reply ends the wait through
        // interrupt; the exception rethrown below is the one interrupt recorded, a
        // TimeoutException when the watchdog fired.
        timeout(timeout, timeUnit);
        data = get();
        if (interrupted) {
            throw e;
        }
        // A plain cancel without an error yields null rather than an exception.
        if (cancelled) {
            return null;
        }
        return data;
    }

    @Override
    public void timeout(long timeout, TimeUnit timeUnit) throws InterruptedException, TimeoutException, ExecutionException {
        // While a watchdog is armed or the future is done the call does nothing, so a second
        // timeout neither extends nor shortens the first.
        if (monitorFuture == null && !done) {
            monitorFuture = monitoringExecutorService.schedule(new Runnable() {
                @Override
                public void run() {
                    NettyFuture.this.interrupt(new TimeoutException());
                }
            }, timeout, timeUnit);
        }

    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        // Once done, data is returned without touching the latch; otherwise the call blocks until
        // done, cancel or interrupt counts the latch down, and the last two give null.
        if (!done) {
            doneSignal.await();
            if (interrupted || cancelled) {
                return null;
            }
        }
        return data;
    }

    public boolean isDone() {
        return done;
    }

    public synchronized void done() {
        nettySocket.removeFuture(id);
        // The id is removed even when the future was already cancelled or interrupted; the flags
        // then keep a late completion from changing the outcome or firing the callback again.
        if (done || cancelled || interrupted) return;
        done = true;

        // Cancels the watchdog without interrupting it; a timeout already running waits for this
        // completion and then leaves the future alone.
        if (monitorFuture != null) {
            monitorFuture.cancel(false);
            monitorFuture = null;
        }
        if (cancelFuture != null) {
            cancelFuture = null;
        }

        // The latch is released before the callback runs, so blocked get calls resume even if the
        // callback throws.
        doneSignal.countDown();
        if (this.callback != null) {
            this.callback.apply(data, null);
        }
    }

    /**
     * Call before done: done passes the current data to the callback and to waiting get calls, and
     * a later setData does not reach a callback that already ran.
     */
    public void setData(T data) {
        this.data = data;
    }

    public void setId(String id) {
        this.id = id;
    }
}
