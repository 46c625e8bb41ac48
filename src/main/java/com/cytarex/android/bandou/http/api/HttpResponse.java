/*
 * The result object handed to listeners. Gson fills status, message and data from the server's
 * JSON, while HttpRequest sets the request code, message, mark and URL fields. The request code
 * starts as a transport result and is replaced by the server status in interceptRequestResults.
 * parsingData re-types data once the listener's type argument is known.
 */
package com.cytarex.android.bandou.http.api;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class HttpResponse<T> implements HttpBaseConfig {

    /**
     * 请求状态码
     */
    protected int requestCode;

    /**
     * 请求结果消息
     */
    protected String requestMsg;

    /**
     * 请求标记
     */
    protected int requestMark;

    /**
     * 请求类型的请求路径
     */
    protected String requestType;

    /**
     * Gson fills status, message and data from the JSON keys of the same names, and getCode and
     * getInfo return the first two.
     */
    protected int status;

    protected String message;

    /**
     * Right after the first Gson pass this holds generic maps or lists whatever T is, until
     * parsingData converts it.
     */
    protected T data;

    public HttpResponse() {

    }

    /**
     * getRequestCode
     */
    public int getRequestCode() {
        return requestCode;
    }

    /**
     * 设置 setRequestCode
     */
    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * 获取 getRequestMsg
     */
    public String getRequestMsg() {
        return requestMsg;
    }

    /**
     * 设置 setRequestMsg
     */
    public void setRequestMsg(String requestMsg) {
        this.requestMsg = requestMsg;
    }

    /**
     * getRequestMark
     */
    public int getRequestMark() {
        return requestMark;
    }

    /**
     * 设置 setRequestMark
     */
    public void setRequestMark(int requestMark) {
        this.requestMark = requestMark;
    }

    /**
     * getRequestType
     */
    public String getRequestType() {
        return requestType;
    }

    /**
     * 设置 setRequestType
     */
    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public int getCode() {
        return status;
    }

    public String getInfo() {
        return message;
    }

    /**
     * 服务器返回的数据
     */
    protected String responseJson;

    /**
     * 设置 服务器返回JSON数据
     */
    public void setResponseJson(String responseJson) {
        this.responseJson = responseJson;
    }

    /**
     * 服务器返回JSON数据
     */
    public String getResponseJson() {
        return responseJson;
    }

    /**
     * Converts the generically parsed data to JSON and back to rebuild it as t; null data is left
     * as it is. A JSON shape that does not fit t throws, and getHttpBaseResponsefromJson catches
     * that as a parse failure.
     */
    public void parsingData(Type t) {

        if (data != null) {
            data = new Gson().fromJson(new Gson().toJson(data), t);
        }
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "HttpResponse{" +
                "requestCode=" + requestCode +
                ", requestMsg='" + requestMsg + '\'' +
                ", requestMark=" + requestMark +
                ", requestType='" + requestType + '\'' +
                ", status=" + status +
                ", message='" + message + '\'' +
                ", data=" + data +
                '}';
    }
}
