package com.k.netty;

/**
 * 异步持久顺序回调
 *
 * @param <T> 返回class对象
 */
public interface Callback<T> {
    /**
     * 回调方法
     *
     * @param data 返回对象
     * @param e    异常信息
     */
    void apply(T data, Exception e);
}
