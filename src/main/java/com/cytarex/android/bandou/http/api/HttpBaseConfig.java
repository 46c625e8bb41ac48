/*
 * Shared status codes and messages for the request layer. 200 marks a transport result that must
 * still be checked against the server's own status, while 10001 to 10004 are local failures set by
 * HttpRequest. ERROR_MES_SERVICE gets the HTTP status code appended when a reply has no body.
 */
package com.cytarex.android.bandou.http.api;

public interface HttpBaseConfig {
    /**
     * 请求返回-成功返回200
     */
    public static final int ERROR_NONE = 200;
    /**
     * 请求返回-成功描述
     */
    public static final String ERROR_MES_NONE = "成功";

    /**
     * 请求返回-构建请求参数错误
     */
    public static final int ERROR_CODE_PARAMETERS = 10001;
    /**
     * 请求返回-请求服务器失败
     */
    public static final int ERROR_CODE_REQUEST = 10002;

    /**
     * 请求返回-数据解析错误
     */
    public static final int ERROR_CODE_PARSE = 10003;

    /**
     * 请求返回-内部数据处理错误
     */
    public static final int ERROR_CODE_CONSUME = 10004;

    /**
     * 请求返回-参数错误描述
     */
    public static final String ERROR_MES_PARAMETERS = "构建请求参数错误";
    /**
     * 请求返回-请求错误描述
     */
    public static final String ERROR_MES_REQUEST = "请求服务器失败";
    /**
     * 请求返回-解析错误描述
     */
    public static final String ERROR_MES_PARSE = "数据解析错误";
    /**
     * 请求返回-服务器错误
     */
    public static final String ERROR_MES_SERVICE = "服务器错误，状态码：";
    /**
     * 请求返回-内部错误
     */
    public static final String ERROR_MES_CONSUME = "内部错误";

}
