/*
 * newInstance packs the session id into the arguments bundle, and onCreateView reads it back for
 * the image request. The button handler casts the host activity to OnAlipayActionListener, so the
 * host must implement it.
 */
package com.evlemex.android.swhj.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.evlemex.android.swhj.R;
import com.evlemex.android.swhj.utils.AppConfig;

/**
 * Shows the Alipay authorization QR code of the session AlipayActivity got; its button hands on to
 * the go-to-Alipay step.
 */
public class AlipayQRcodeFragment extends Fragment {

    public interface OnAlipayActionListener {
        void showGoAlipay();
    }

    /**
     * Arguments survive the system re-creating the fragment, unlike fields set after construction.
     */
    public static AlipayQRcodeFragment newInstance(String sessionId) {
        AlipayQRcodeFragment fragment = new AlipayQRcodeFragment();
        Bundle args = new Bundle();
        args.putString("sessionId", sessionId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_alipay_qrcode, container, false);
        ImageView ivQrcode = (ImageView) view.findViewById(R.id.ivQrcode);
        // the code belongs to the session, so the SESSION cookie goes with the request
        String url = String.format(AppConfig.urlFormat, AppConfig.apiHost) + "/rest/cert/alipay/qrcode";
        // LazyHeaders attach the cookie to this one load only.
        Glide.with(this).load(new GlideUrl(url, new LazyHeaders.Builder()
                .addHeader("Cookie", getArguments().getString("sessionId", "")).build())).into(ivQrcode);
        // The cast throws ClassCastException if the host activity does not implement
        // OnAlipayActionListener.
        view.findViewById(R.id.btnGoAlipay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnAlipayActionListener) getActivity()).showGoAlipay();
            }
        });
        return view;
    }
}
