/*
 * Static entry points for the app's server calls: each one builds an HttpRequest for a fixed
 * endpoint, as either a form post or a multipart file upload, and hands the caller's listener to
 * executeHttpRequest, which reports back from a worker thread. The multi-file upload runs single
 * uploads one after another through a shared listener. It reports to the caller only when every
 * file has gone through, or as soon as one fails.
 */
package com.cytarex.android.bandou.http;

import com.cytarex.android.bandou.http.api.HttpBaseConfig;
import com.cytarex.android.bandou.http.api.HttpConnectListener;
import com.cytarex.android.bandou.http.api.HttpRequest;
import com.cytarex.android.bandou.http.api.HttpResponse;
import com.cytarex.android.bandou.http.result.UpdateCheckInfo;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class HttpApi {

    /**
     * APP更新
     */
    public static void updateCheck(HttpConnectListener<UpdateCheckInfo> listener) {
        // The form body carries only the system code, and the listener's UpdateCheckInfo type
        // argument is the type the server's data field is parsed into.
        List<BasicNameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("systemcode", "BDANDROID"));
        new HttpRequest("https://app.example/appbduser/updateCheck", parameters).executeHttpRequest(listener);
    }

    /**
     * 上传文件
     */
    public static void uploadFile(File file, HttpConnectListener<Object> listener) {
        List<File> files = new ArrayList<>();
        files.add(file);
        // Null parameters are allowed here because the files list is non-null, and the file is
        // sent as a multipart part named files.
        new HttpRequest("https://app.example/appbduser/upload", null, files).executeHttpRequest(listener);
    }

    /**
     * 上传多个文件,一个一个上传。
     */
    public static void uploadFile(final List<File> files, final HttpConnectListener<Object> listener) {
        // A null or empty list fails at once with a null response, and no request is sent.
        if (files != null && files.size() > 0) {
            // The size of this list is also the index of the next file to send, so with three
            // files the uploads go 0, 1, 2, and the third success completes the chain.
            final List<Object> images = new ArrayList<>();
            uploadFile(files.get(images.size()), new HttpConnectListener<Object>() {
                @Override
                public void onRequestSucceed(HttpResponse<Object> data) {
                    super.onRequestSucceed(data);
                    if (data != null) {
                        try {
                            Map map = new Gson().fromJson(data.getResponseJson(), Map.class);
                            images.add(map);
                            if (images.size() < files.size()) {
                                // Passing this reuses the same listener, so images keeps growing
                                // along the chain, and each upload starts only after the previous
                                // reply has arrived.
                                uploadFile(files.get(images.size()), this);
                            } else {
                                // The caller receives the last file's response object, with its
                                // JSON replaced by an array of every reply map in upload order.
                                data.setRequestCode(HttpBaseConfig.ERROR_NONE);
                                data.setResponseJson(new Gson().toJson(images));
                                listener.onRequestSucceed(data);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // If a reply cannot be read as a map, the chain stops and the
                            // remaining files are not sent.
                            listener.onRequestFailure(null);
                        }
                    } else {
                        listener.onRequestFailure(null);
                    }
                }

                @Override
                public void onRequestFailure(HttpResponse<Object> data) {
                    super.onRequestFailure(data);
                    // Any single failure, including a nonzero server status, ends the whole chain,
                    // and the caller gets null rather than the failed response.
                    listener.onRequestFailure(null);
                }
            });
        } else {
            listener.onRequestFailure(null);
        }

    }

    public static void getUserInfo(String accno, HttpConnectListener<Object> listener) {
        // The account number is appended to the path, and the empty parameter list passes the
        // constructor's non-null check, which gives an empty form body.
        new HttpRequest("https://app.example/appbduser/mem/selectMemBaseinfo/" + accno,
                new ArrayList<BasicNameValuePair>()).executeHttpRequest(listener);
    }

    /**
     * 上传视频
     */
    public static void uploadOssVideo(File file, HttpConnectListener<Object> listener) {
        List<File> files = new ArrayList<>();
        files.add(file);
        new HttpRequest("https://test.example/appbduser/video/uploadOssVideo", null, files)
                .executeHttpRequest(listener);
    }

    /**
     * 上传音频
     */
    public static void uploadOssAudio(File file, HttpConnectListener<Object> listener) {
        List<File> files = new ArrayList<>();
        files.add(file);
        new HttpRequest("https://test.example/appbduser/audio/uploadOssAudio", null, files)
                .executeHttpRequest(listener);
    }
}
