package com.evlemex.android.swhj.fragment;

import android.support.v4.app.Fragment;
import android.widget.Toast;

/**
 * Base of the loan-choice fragments: short prompts on the host activity.
 */
public abstract class BasicFragment extends Fragment {

    protected void showToast(String msg) {
        // a late network answer may arrive after the fragment left its activity
        if (getActivity() != null) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    protected void showMessage(String msg) {
        showToast(msg);
    }
}
