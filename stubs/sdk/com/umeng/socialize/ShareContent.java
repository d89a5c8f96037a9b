// Stand-in for the Umeng share SDK (com.umeng.socialize.ShareContent), not served by Maven Central.
package com.umeng.socialize;

import com.umeng.socialize.media.UMImage;

public class ShareContent {
    public String mText;
    public String mTitle;
    public String mTargetUrl;
    public UMImage mMedia;
}
