package com.evlemex.android.swhj.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Avatar image: a local drawable, or a picture loaded from a URL with a drawable as fallback.
 */
public class MyImageView extends ImageView {

    public MyImageView(Context context) {
        super(context);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResource(int drawableRes) {
        setImageResource(drawableRes);
    }

    public void setImageUrlWithDefault(Context context, String url, int defaultRes) {
        if (TextUtils.isEmpty(url)) {
            setImageResource(defaultRes);
            return;
        }
        Glide.with(context).load(url).placeholder(defaultRes).error(defaultRes).into(this);
    }
}
