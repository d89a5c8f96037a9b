package com.evlemex.android.swhj.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.evlemex.android.swhj.R;

/**
 * Second Alipay step: opens the Alipay app to scan the authorization code.
 */
public class GoAlipayFragment extends Fragment {

    @BindView(R.id.tvTip)
    TextView tvTip;
    @BindView(R.id.btnGoAlipay)
    Button btnGoAlipay;

    /**
     * Kept from bind so the view fields can be released when the view goes away.
     */
    private Unbinder unbinder;

    public static GoAlipayFragment newInstance(String sessionId) {
        GoAlipayFragment fragment = new GoAlipayFragment();
        Bundle args = new Bundle();
        args.putString("sessionId", sessionId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_go_alipay, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @OnClick(R.id.btnGoAlipay)
    void goAlipay() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startapp?saId=10000007"));
        // resolveActivity returns null when no installed app handles the link; starting it anyway
        // would throw ActivityNotFoundException, so a toast asks the user to install Alipay
        // instead.
        if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
            Toast.makeText(getActivity(), "未检测到支付宝,请先安装支付宝", Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(intent);
    }

    /** Back from this step returns to the QR code. */
    public void goBack() {
        getFragmentManager().popBackStack();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared here rather than in onDestroy, because a fragment on the back stack outlives its
        // view.
        unbinder.unbind();
    }
}
