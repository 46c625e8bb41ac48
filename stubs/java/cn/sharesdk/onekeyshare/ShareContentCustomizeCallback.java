// Stand-in for ShareSDK's OnekeyShare module (cn.sharesdk.onekeyshare): edits the content per platform.
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {
    void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
