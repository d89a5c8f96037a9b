// Stand-in for the Umeng share SDK (com.umeng.socialize.media.UMImage), not served by Maven Central.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

/** An image to share: a bitmap or a URL. */
public class UMImage {

    private Bitmap bitmap;
    private String url;

    public UMImage(Context context, Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public UMImage(Context context, String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return url != null ? url : "bitmap " + bitmap;
    }
}
