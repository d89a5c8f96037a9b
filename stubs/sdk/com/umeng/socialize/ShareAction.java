// Stand-in for the Umeng share SDK (com.umeng.socialize.ShareAction), not served by Maven Central.
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

/** No share platforms here: share() logs the content and reports a result to the callback. */
public class ShareAction {

    private SHARE_MEDIA platform;
    private ShareContent content = new ShareContent();
    private UMShareListener callback;

    public ShareAction(Activity activity) {
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withText(String text) {
        content.mText = text;
        return this;
    }

    public ShareAction withTitle(String title) {
        content.mTitle = title;
        return this;
    }

    public ShareAction withTargetUrl(String url) {
        content.mTargetUrl = url;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        content.mMedia = image;
        return this;
    }

    public ShareAction setShareContent(ShareContent content) {
        this.content = content;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.callback = listener;
        return this;
    }

    public void share() {
        Log.i("ShareAction", platform + ": " + content.mTitle + " / " + content.mText + " / "
                + content.mTargetUrl + " / " + content.mMedia);
        final UMShareListener listener = callback;
        final SHARE_MEDIA media = platform;
        // Nothing reaches a platform here, yet onResult always follows. Umeng's ShareAction opens
        // the platform and reports onResult, onError or onCancel by outcome.
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(media);
                }
            });
        }
    }
}
