/*
 * Decides whether a link from a web page is a request for a native action.
 * webViewNativePageOperate recognizes the bandou login and weex prefixes. A login link stores the
 * account number and fetches the user profile, while a weex link opens WeexActivity with the path
 * and param taken from its query. getParameterForUrl extracts and decodes single query values for
 * both.
 */
package com.cytarex.android.bandou.util;

import android.content.Intent;

import com.cytarex.android.bandou.R;
import com.cytarex.android.bandou.activitys.WebActivity;
import com.cytarex.android.bandou.activitys.WeexActivity;
import com.cytarex.android.bandou.http.HttpApi;
import com.cytarex.android.bandou.http.api.HttpConnectListener;
import com.cytarex.android.bandou.http.api.HttpResponse;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

/**
 * 处理HTML页面调用原生操作的逻辑
 */
public class WebViewNativeOper {

    public final static String URL_TO_NATIVE_LOGINPAGE = "bandou://login?";
    public final static String URL_TO_NATIVE_WEEXPAGE = "bandou://weex?";

    /**
     * Only LOGIN, WEEX and UNKNOWN are returned by the code below.
     */
    public static final int NATIVE_PAGE_TYPE_WEB = 0;
    public static final int NATIVE_PAGE_TYPE_LOGIN = 1;
    public static final int NATIVE_PAGE_TYPE_LOGOUT = 2;
    public static final int NATIVE_PAGE_TYPE_ORDER = 3;
    public static final int NATIVE_PAGE_TYPE_PAY = 4;
    public static final int NATIVE_PAGE_TYPE_LOCATION = 5;
    public static final int NATIVE_PAGE_TYPE_WEEX = 6;

    public static final int NATIVE_PAGE_TYPE_UNKNOWN = -1;

    public static int webViewNativePageOperate(String url, WebActivity activity) {

        // A link that is URL-encoded as a whole is decoded once here; its values are decoded after the split.
        if (url != null && url.indexOf(URL_TO_NATIVE_LOGINPAGE) == -1 && url.indexOf(URL_TO_NATIVE_WEEXPAGE) == -1) {
            try {
                url = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Matching is by substring, so the prefix can sit anywhere in the link.
        if (url != null && url.indexOf(URL_TO_NATIVE_LOGINPAGE) != -1) {
            return login(url, activity);
        } else if (url != null && url.indexOf(URL_TO_NATIVE_WEEXPAGE) != -1) {
            return openWeexPage(url, activity);
        } else {
            return NATIVE_PAGE_TYPE_UNKNOWN;
        }
    }

    private static int login(String url, final WebActivity activity) {
        // 提取 accno
        String accno = getParameterForUrl(url, "accno");
        // The account number is saved before the profile request; a link without accno stores
        // null, which removes the saved key.
        KeyStore.getInstance(activity).put("bandou_accno", accno);

        if (activity.weexWeb != null) {
            // Calls the page's resultSuccess function right away, without waiting for the profile
            // request.
            activity.weexWeb.loadUrl("javascript:resultSuccess()");
        }

        // 通过HTTP接口 获取用户信息
        HttpApi.getUserInfo(accno, new HttpConnectListener<Object>() {

            @Override
            public void onRequestSucceed(HttpResponse<Object> data) {
                super.onRequestSucceed(data);
                if (data != null && data.getResponseJson() != null) {
                    // Only the data member of the response is kept, stored again as JSON text.
                    Map<String, Object> jsonParams = new Gson().fromJson(data.getResponseJson(), Map.class);
                    String user_info = new Gson().toJson(jsonParams.get("data"));
                    KeyStore.getInstance(activity).put("BandouModule_user_info", user_info);
                }
            }
        });
        // Returns as soon as the request is sent; the profile is saved later from the callback.
        return NATIVE_PAGE_TYPE_LOGIN;
    }

    private static int openWeexPage(String url, WebActivity activity) {
        // 提取 path
        String path = getParameterForUrl(url, "path");
        // 提取 param
        String param = getParameterForUrl(url, "param");

        System.out.println("url:" + url);
        System.out.println("path:" + path);
        System.out.println("param:" + param);

        // A missing or empty param gives a null map, so the extras fall back to their defaults and
        // data is sent as null.
        Map<String, Object> data = new Gson().fromJson(param, Map.class);
        Intent intent = new Intent(activity, WeexActivity.class);
        intent.putExtra("page", path);
        intent.putExtra("titleType", getMapValue(data, "titleType", null));
        intent.putExtra("title", getMapValue(data, "title", ""));
        intent.putExtra("data", param == null || param.trim().length() == 0 ? null : new Gson().toJson(data));
        // mainItemIndex is carried over from this activity's own intent, defaulting to 0.
        intent.putExtra("mainItemIndex", activity.getIntent().getIntExtra("mainItemIndex", 0));
        // Started for a result under REQUEST_BACK_PAGE, with a fade transition.
        activity.startActivityForResult(intent, WebActivity.REQUEST_BACK_PAGE);
        activity.overridePendingTransition(R.anim.anim_alpha_in, R.anim.anim_alpha_out);
        return NATIVE_PAGE_TYPE_WEEX;
    }


    /**
     * 获取 Url 中指定键的值
     *
     * @param url       Url
     * @param parameter 要获取值的键
     * @return 某个参数的值
     */
    public static String getParameterForUrl(String url, String parameter) {
        if (url != null) {
            String _url = url.replace(" ", "");
            // Spaces are stripped first, and everything after the first ? is the query; without a
            // ?, indexOf gives -1 and the whole URL is scanned.
            String param = _url.substring(_url.indexOf('?') + 1, _url.length());
            String[] params = param.split("&");
            String[][] paras = new String[params.length][];
            for (int i = 0; i < paras.length; i++) {
                paras[i] = params[i].split("=");
                // A pair must split into exactly two pieces and the first match wins: in
                // path=home&param=%7B%7D, param yields {}, while a=, a=b=c or a bare a yield
                // nothing.
                if (paras[i].length == 2 && parameter != null && parameter.equals(paras[i][0])) {
                    // Decoded after the split, so an encoded & or = stays inside its value.
                    try {
                        return URLDecoder.decode(paras[i][1], "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return paras[i][1];
                    }
                }
            }
        }
        return null;
    }

    /**
     * 从Map 中获取指定键对应的值,如果该值不存在则使用默认值
     */
    public static String getMapValue(Map<String, Object> map, String key, String defVal) {
        String result = defVal;
        if (map != null) {
            Object val = map.get(key);
            if (val != null && val.toString().length() > 0) {
                result = val.toString();
            }
        }
        return result;
    }

}
