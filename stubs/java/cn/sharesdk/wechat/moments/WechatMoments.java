// Stand-in for ShareSDK 2.x (cn.sharesdk): the WechatMoments platform's name.
package cn.sharesdk.wechat.moments;

public class WechatMoments {
    public static final String NAME = "WechatMoments";
}
