/*
 * Drives ShareSDK for two jobs: showShare builds a one-key share panel from a title, text, image
 * and link, and thirdPartyLogin authorizes a Weibo, QQ or WeChat account and fetches its profile.
 * Outcomes of both reach the caller through the PlatformActionListener it passes.
 */
package com.cytarex.android.bandou.util;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.cytarex.android.bandou.R;

/**
 * 第三方软件（ShareSDK）集成
 */
public class ShareSdkUtil {

    /**
     * 第三方 ShareSDK 分享
     *
     * @param context 上下文
     * @param title   分享标题
     * @param content 分享内容
     * @param imgUrl  列表图片网络地址
     * @param url     分享跳转URL
     */
    public static void showShare(Context context, final String title, final String content, String imgUrl, final String url, String platform, PlatformActionListener platformActionListener) {
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        oks.setTitle(title);  //分享信息的标题

        //设置分享跳转URL
        oks.setTitleUrl(url);

        oks.setText(content);   //分享文本
        oks.setImageUrl(imgUrl);

        // The same link serves as title link, share link and site link, and the site name is the
        // app name.
        oks.setUrl(url);
        oks.setComment("");
        oks.setSite(context.getString(R.string.app_name));
        oks.setSiteUrl(url);

        // With a platform set the share goes straight to it; null leaves the choice to the panel.
        if (platform != null) {
            oks.setPlatform(platform);
        }
        if (platformActionListener != null) {
            oks.setCallback(platformActionListener);
        }

        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
            @Override
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                // Weibo gets the title, text and link in its text, each part followed by a newline
                // unless it is empty: title A with empty content gives A, a newline, then the
                // link.
                if (SinaWeibo.NAME.equals(platform.getName())) {
                    paramsToShare.setText(title + (title.length() > 0 ? "\n" : "") + content + (content.length() > 0 ? "\n" : "") + url);
                }
            }
        });
        // 运行分享
        oks.show(context);
    }

    /**
     * 第三方登录
     *
     * @param loginType 第三方类型
     * @param sso       是否唤起第三方应用
     */
    public static void thirdPartyLogin(Context context, int loginType, boolean sso, PlatformActionListener platformActionListener) {
        // 1 selects Sina Weibo, 2 QQ and 3 WeChat; any other value reports an error through the
        // listener with a null platform.
        if (loginType == 1 || loginType == 2 || loginType == 3) {
            ShareSDK.initSDK(context);
            Platform plat = ShareSDK.getPlatform(loginType == 1 ? SinaWeibo.NAME : loginType == 2 ? QQ.NAME : Wechat.NAME);
            plat.SSOSetting(sso);
            plat.setPlatformActionListener(platformActionListener);
            // 去除已授权
            plat.removeAccount(true);
            // 重新授权并获取信息
            plat.showUser(null);
        } else {
            if (platformActionListener != null) {
                platformActionListener.onError(null, 0, new RuntimeException("无法识别的登录类型"));
            }
        }
    }
}
