/*
 * A POST request that builds its body from one of three inputs (form pairs, a JSON string, or a
 * map plus files), runs on a background pool and turns the reply into an HttpResponse for a
 * listener. executeHttpRequest reads the listener's type argument, then the pool calls
 * executeHttpRequestAsynchronous by name. That method sets the body, sends it, and parses the JSON
 * into that type. The pool's callback passes the result through interceptRequestResults. The
 * status and reply text are kept in instance fields during the run, and the request is aborted at
 * its end.
 */
package com.cytarex.android.bandou.http.api;

import com.cytarex.android.bandou.util.Logger;
import com.cytarex.android.bandou.util.ThreadPool;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpRequest extends HttpPost implements HttpBaseConfig {

    /**
     * Both timeouts are in milliseconds. File uploads multiply the read timeout by 120, so they
     * wait up to 600000 ms (ten minutes) for data, while connecting is still limited to 5000 ms.
     */
    private static final int SO_TIMEOUT = 5 * 1000;
    private static final int CONNECTION_TIMEOUT = 5 * 1000;
    /**
     * Set by whichever constructor runs, and read by setEntityData to pick the body builder.
     */
    private static final int REQUEST_TYPE_PARAMETER = 0;
    private static final int REQUEST_TYPE_JSON = 1;
    private static final int REQUEST_TYPE_FILE = 2;
    private List<BasicNameValuePair> parameters;
    private String url;
    private int requestType = REQUEST_TYPE_PARAMETER;
    private List<File> files;
    private Map<String, String> parametersMap;
    private String requestJson;
    /**
     * requestCode and requestMsg hold the outcome of the background run: first the HTTP status,
     * then a local error code if a step fails. They fill the fallback response.
     */
    private int requestCode;
    private String requestMsg;
    protected String responseJson;

    /**
     * A blank URL or blank JSON throws at once, before anything is sent.
     */
    public HttpRequest(String url, String json) {
        if (url == null || url.trim().length() == 0)
            throw new RuntimeException("url can not null !");
        if (json == null || json.trim().length() == 0)
            throw new RuntimeException("json can not null !");

        this.requestType = REQUEST_TYPE_JSON;
        this.requestJson = json;
        setUrl(url);
        setHeaderData();
    }

    /**
     * An empty list is accepted and gives an empty form body; only null is rejected.
     */
    public HttpRequest(String url, List<BasicNameValuePair> parameters) {
        if (url == null || url.trim().length() == 0)
            throw new RuntimeException("url can not null !");
        if (parameters == null)
            throw new RuntimeException("parameters object can not null !");

        this.requestType = REQUEST_TYPE_PARAMETER;
        this.parameters = parameters;
        setUrl(url);
        setHeaderData();
    }

    public HttpRequest(String url, Map<String, String> parameters, List<File> files) {
        if (url == null || url.trim().length() == 0)
            throw new RuntimeException("url can not null !");
        // Either argument may be null on its own, but the request is refused here when both are
        // null.
        if (parameters == null && files == null)
            throw new RuntimeException("parameters and files can not all be null !");

        this.requestType = REQUEST_TYPE_FILE;
        this.parametersMap = parameters;
        this.files = files;
        setUrl(url);
        setHeaderData();
    }

    private void setUrl(String url) {
        this.url = url;
        // URI.create throws IllegalArgumentException for a malformed address, so a bad URL fails
        // in the constructor.
        super.setURI(URI.create(url));
    }

    /**
     * 重写这个方法可以设置header
     */
    protected void setHeaderData() {
        addHeader("device-type", "Android");
    }

    /**
     * Returns this so that extra headers can be chained before executeHttpRequest.
     */
    public HttpRequest addHeaderThis(String name, String value) {
        super.addHeader(name, value);
        return this;
    }

    public <T> void executeHttpRequest(HttpConnectListener<T> listener) {
        executeHttpRequest(0, listener);
    }

    /**
     * requestMark is copied onto the response so that a listener shared by several requests can
     * tell their replies apart.
     */
    public <T> void executeHttpRequest(final int requestMark, final HttpConnectListener<T> listener) {
        Type t = null;

        //获取泛型参数
        if (listener != null) {
            // This works only when the listener's class directly extends HttpConnectListener with
            // a concrete type argument, as an anonymous new HttpConnectListener<UpdateCheckInfo>()
            // does; otherwise the cast to ParameterizedType fails. With a null listener, t stays
            // null and data is not re-typed.
            Type genType = listener.getClass().getGenericSuperclass();
            Type[] params = ((ParameterizedType) genType).getActualTypeArguments();
            if (params != null && params.length > 0) {
                t = params[0];
            }
        }

        // 开启线程池，通过反射异步调用 executeHttpRequestAsynchronous
        ThreadPool.executorMethod(new ThreadPool.ThreadPoolMethodCallBack() {
            @Override
            public void callBack(String methodName, Object object) {
                // A null or non-HttpResponse result is dropped, so the listener gets no call in
                // that case.
                if (object != null && object instanceof HttpResponse) {
                    HttpResponse<T> response = (HttpResponse<T>) object;
                    response.requestMark = requestMark;
                    // requestType on the response carries the request URL, not the kind of body.
                    response.requestType = url;
                    interceptRequestResults(response, listener);
                }
            }
        }, this, "executeHttpRequestAsynchronous", t);
    }

    /**
     * 添加请求参数
     */
    private void setEntityData() throws UnsupportedEncodingException {
        HttpEntity entity = null;
        log(url);
        if (requestType == REQUEST_TYPE_PARAMETER && parameters != null) {
            entity = setEntityDataNormalParameter(parameters);
        }
        if (requestType == REQUEST_TYPE_JSON && requestJson != null) {
            entity = setEntityDataJsonParameter(requestJson);
        }
        if (requestType == REQUEST_TYPE_FILE && (parametersMap != null || files != null)) {
            entity = setEntityDataFileParameter(parametersMap, files);
        }

        // A missing body is reported as UnsupportedEncodingException, which
        // executeHttpRequestAsynchronous maps to ERROR_CODE_PARAMETERS.
        if (entity == null) {
            throw new UnsupportedEncodingException("entity is null");
        }
        setEntity(entity);
    }

    /**
     * 通用表单提交数据构建
     */
    protected HttpEntity setEntityDataNormalParameter(List<BasicNameValuePair> parameters)
            throws UnsupportedEncodingException {
        // The pairs are URL-encoded as UTF-8 and each one is logged.
        HttpEntity entity = new UrlEncodedFormEntity(parameters, HTTP.UTF_8);
        for (BasicNameValuePair nameValuePair : parameters) {
            log(nameValuePair.getName() + ":" + nameValuePair.getValue());
        }
        return entity;
    }

    /**
     * 通用JSON请求数据构建
     */
    protected HttpEntity setEntityDataJsonParameter(String requestJson)
            throws UnsupportedEncodingException {
        StringEntity entityS = new StringEntity(requestJson, HTTP.UTF_8);
        entityS.setContentType("application/json");
        log("json" + ":" + requestJson);
        return entityS;
    }

    /**
     * 文件请求数据构建
     */
    protected HttpEntity setEntityDataFileParameter(Map<String, String> parametersMap, List<File> files)
            throws UnsupportedEncodingException {
        // Text parts go first, then each file under the same part name, files, so the server
        // receives the files as a repeated field in list order.
        MultipartEntity entityM = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        if (parametersMap != null) {
            Set<String> set = parametersMap.keySet();
            for (String name : set) {
                entityM.addPart(name, new StringBody(parametersMap.get(name),
                        Charset.forName(HTTP.UTF_8)));
                log(name + ":" + parametersMap.get(name));
            }
        }
        if (files != null) {

            for (File file : files) {
                FileBody filebody = new FileBody(file);
                // 第一个参数名称对应服务器接收图片参数名称
                entityM.addPart("files", filebody);
                log("files:" + file.getAbsolutePath());
            }
        }
        return entityM;
    }

    protected HttpResponse<?> executeHttpRequestAsynchronous(Type t) {
        // A new client is made for each call, so the timeouts set here affect only this request.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        // 设置连接超时
        httpClient.getParams().setParameter(
                CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
        // 设置响应超时
        if (requestType == REQUEST_TYPE_FILE)
            httpClient.getParams().setParameter(
                    CoreConnectionPNames.SO_TIMEOUT, SO_TIMEOUT * 120);
        else
            httpClient.getParams().setParameter(
                    CoreConnectionPNames.SO_TIMEOUT, SO_TIMEOUT);

        HttpResponse<?> response = null;
        HttpEntity entity = null;

        try {
            // The body is built on the worker thread just before sending, so an encoding failure
            // shows up as ERROR_CODE_PARAMETERS and not in the constructor.
            setEntityData();
            org.apache.http.HttpResponse httpResponse = httpClient.execute(this);
            requestCode = httpResponse.getStatusLine().getStatusCode();
            // A reply without an entity (204, for example) counts as an empty body.
            responseJson = httpResponse.getEntity() == null ? null : EntityUtils.toString(httpResponse.getEntity(),
                    HTTP.UTF_8);

            // A missing or empty body skips parsing, and requestCode keeps the HTTP status. For
            // example, an empty 204 reply gives a fallback response with code 204 and
            // ERROR_MES_SERVICE followed by 204.
            if (responseJson != null && responseJson.length() != 0) {
                log(url);
                log(responseJson);
                response = getHttpBaseResponsefromJson(t);
                if (response != null) {

                    // Once the body parses, the HTTP status is replaced by ERROR_NONE, so even a
                    // 500 with readable JSON goes on to be judged by the server's own status
                    // field.
                    response.requestCode = ERROR_NONE;
                    response.requestMsg = ERROR_MES_NONE;
                } else {
                    // Text that cannot be parsed becomes ERROR_CODE_PARSE, and the raw text is
                    // still attached for the listener.
                    requestCode = ERROR_CODE_PARSE;
                    requestMsg = ERROR_MES_PARSE;
                    response = new HttpResponse();
                    response.requestCode = requestCode;
                    response.requestMsg = requestMsg;
                    response.setResponseJson(responseJson);
                }
            } else {
                requestMsg = ERROR_MES_SERVICE + requestCode;
                log(url);
                log("StatusCode" + ":" + requestCode + "; ResponseResult" + ":" + responseJson);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            requestCode = ERROR_CODE_PARAMETERS;
            requestMsg = ERROR_MES_PARAMETERS;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            requestCode = ERROR_CODE_REQUEST;
            requestMsg = ERROR_MES_REQUEST;
        } finally {
            if (entity != null) {
                try {
                    entity.consumeContent();
                } catch (IOException e) {
                    e.printStackTrace();
                    requestCode = ERROR_CODE_CONSUME;
                    requestMsg = ERROR_MES_CONSUME;
                }
            }
            // Aborting in finally ends this request's connection on every path, including after a
            // successful read.
            abort();
        }

        // Every run that produced neither a parsed response nor a parse-error response falls back
        // to one carrying the stored code and message.
        if (response == null) {
            response = new HttpResponse();
            response.requestCode = requestCode;
            response.requestMsg = requestMsg;
        }
        return response;
    }

    private boolean isServiceError() {
        return requestCode != ERROR_NONE;
    }

    /**
     * 响应结果对象解析
     */
    protected HttpResponse<?> getHttpBaseResponsefromJson(Type t) {
        HttpResponse<?> result = null;

        if (responseJson == null) {

        } else {
            // JSON解析
            try {
                // The raw HttpResponse class is used here, so data first comes out as Gson's
                // generic maps and lists, and parsingData then converts it to t. responseJson is
                // attached only when t is known.
                result = new Gson().fromJson(responseJson, HttpResponse.class);
                if (result != null && t != null) {
                    result.parsingData(t);
                    result.setResponseJson(responseJson);
                }
            } catch (Exception e) {
                // Any parse exception returns null, which the caller turns into ERROR_CODE_PARSE.
                e.printStackTrace();
                result = null;
            }
        }
        return result;
    }

    /**
     * 重写这个方法在请求返回listener前对数据处理
     *
     * @param listener 网络请求结果监听
     */
    protected <T> void interceptRequestResults(HttpResponse<T> result,
                                               HttpConnectListener<T> listener) {
        if (listener != null) {
            // A listener whose intercept returns true receives neither success nor failure.
            if (!listener.onRequestIntercept(result)) {
                // Here ERROR_NONE means only that a body was parsed. The server's status then
                // replaces requestCode, and only 0 counts as success: a reply with status 1 and
                // message x fails with requestCode 1 and message x.
                if (result.requestCode == ERROR_NONE) {
                    // 返回数据状态处理
                    result.setRequestCode(result.getCode());
                    result.setRequestMsg(result.getInfo());
                    // A parsed reply without a status key leaves status at 0, and so does the
                    // fallback built for an empty 200 reply, so both are reported as success.
                    if (result.requestCode == 0) {
                        listener.onRequestSucceed(result);
                    } else {
                        listener.onRequestFailure(result);
                    }

                } else {// 网络连接不正常
                    // Local failures and empty replies with a non-200 status arrive here with
                    // their stored code and message.
                    listener.onRequestFailure(result);
                }
            }
        }
    }

    /**
     * 打印log，超长内容分段输出
     */
    private void log(String logMsg) {
        // Long messages are split into 3000-character chunks: a 7000-character message is logged
        // as 0–3000, 3000–6000 and 6000–7000, while exactly 3000 characters stay in one call.
        if (logMsg != null) {
            int length = logMsg.length();
            if (length > 3000) {
                int lengthS = 0;
                while (lengthS < length) {
                    if ((lengthS + 3000) > length) {
                        Logger.i(this, logMsg.substring(lengthS, length));
                        lengthS = length;
                    } else {
                        Logger.i(this, logMsg.substring(lengthS, lengthS + 3000));
                        lengthS += 3000;
                    }
                }
            } else {
                Logger.i(this, logMsg);
            }
        }
    }
}
