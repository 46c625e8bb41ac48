package com.cytarex.android.bandou.http.api;

/**
 * Subclasses must extend this class directly with a type argument, because HttpRequest reads it
 * from getGenericSuperclass.
 */
public abstract class HttpConnectListener<T> {
    /**
     * 拦截请求，对请求结果进行拦截
     *
     * @param data 请求结果
     * @return return true 表示拦截 return false 表示继续向下执行
     */
    public boolean onRequestIntercept(HttpResponse<T> data) {
        // Returning true suppresses both the success and the failure callback.
        return false;
    }

    /**
     * 请求成功回调
     *
     * @param data 请求到的数据
     */
    public void onRequestSucceed(HttpResponse<T> data) {

    }

    /**
     * 请求失败回调
     *
     * @param data 请求结果，可能为null
     */
    public void onRequestFailure(HttpResponse<T> data) {

    }

}
