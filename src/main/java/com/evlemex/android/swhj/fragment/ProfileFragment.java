/*
 * Shows the profile menu as a RecyclerView list built from a SparseArray of labels keyed by
 * position. The list is rebuilt on every resume, so the login-dependent entry follows the stored
 * token. A tap is dispatched by adapter position: five positions open screens, two open the help
 * screen, one asks before opening the dialer, one confirms logout, and the rest do nothing.
 * Logging out clears the stored token and finishes the host activity with RESULT_OK.
 */
package com.evlemex.android.swhj.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlemex.android.swhj.BankCardActivity;
import com.evlemex.android.swhj.BillActivity;
import com.evlemex.android.swhj.CreditCardActivity;
import com.evlemex.android.swhj.CreditRecordActivity;
import com.evlemex.android.swhj.HelpActivity;
import com.evlemex.android.swhj.PersonInfoActivity;
import com.evlemex.android.swhj.R;
import com.evlemex.android.swhj.adapter.MenuAdapter;
import com.evlemex.android.swhj.divider.DividerDecoration;
import com.evlemex.android.swhj.event.MessageEvent;
import com.evlemex.android.swhj.listener.RecyclerItemClickListener;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.PrefsUtils;

public class ProfileFragment extends UmengFragment {

    private RecyclerView recyclerView;
    private MenuAdapter adapter;
    private View rootView;
    private SparseArray<String> menuItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated once and returned again, so the list and its listeners survive view recreation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_profile, null);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("","onActivityCreated3");
        initRecyclerView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on each resume and handed to the adapter, so the about entry appears or
        // disappears with the stored token.
        initMenuItems();
        if (adapter != null) {
            adapter.setData(menuItems);
        }
    }

    public void initRecyclerView() {
        // Built once per instance: later calls skip the setup and only post the event at the end.
        if (rootView != null && recyclerView == null) {
            recyclerView = (RecyclerView) rootView.findViewById(R.id.profile_recycler_view);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            initMenuItems();
            recyclerView.setLayoutManager(layoutManager);
            adapter = new MenuAdapter(getActivity(), menuItems);
            recyclerView.setAdapter(adapter);
            recyclerView.addItemDecoration(new DividerDecoration(getActivity(), 0));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, final int position) {
                    final Intent i;
                    final Bundle bundle = new Bundle();
                    // Positions 0 to 4 open screens with an empty bundle. Positions 6 and 7 open
                    // the help screen with help_post set to 1 or 2. Positions 8 and 9 show dialogs
                    // and return before the shared start, and any other position returns. Example:
                    // position 7 starts HelpActivity with help_post = 2.
                    switch (position) {

                        case 0:
                            i = new Intent(getActivity(), PersonInfoActivity.class);
                            break;
                        case 1:
                            i = new Intent(getActivity(), CreditRecordActivity.class);
                            break;
                        case 2:
                            i = new Intent(getActivity(), CreditCardActivity.class);
                            break;
                        case 3:
                            i = new Intent(getActivity(), BankCardActivity.class);
                            break;
                        case 4:
                            i = new Intent(getActivity(), BillActivity.class);
                            break;
                        case 6:
                            bundle.putInt("help_post", 1);
                            i = new Intent(getActivity(), HelpActivity.class);
                            break;
                        case 7:
                            bundle.putInt("help_post", 2);
                            i = new Intent(getActivity(), HelpActivity.class);
                            break;
                        case 8:
                            // Dials the customer service hotline, as the hotline screen does.
                            // ACTION_DIAL only opens the dialer, so no call permission is needed.
                            final String phone = "01234567890";
                            // Confirming opens the dialer pre-filled with the number; cancelling
                            // does nothing.
                            DialogUtils.showDialog(getActivity(), "", getResources().getString(R.string.service_phone) + phone + " ?", getResources().getString(R.string.call_up), getResources().getString(R.string.but_cancel),
                                    0, 0, false, new DialogUtils.OnDialogClickListener() {
                                        @Override
                                        public void onClick() {
                                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                            callIntent.setData(Uri.parse("tel:" + phone));
                                            startActivity(callIntent);
                                        }
                                    }, new DialogUtils.OnDialogClickListener() {
                                        @Override
                                        public void onClick() {

                                        }
                                    });
                            return;
                        case 9:

                            showLogoutDialog();
                            return;
                        default:
                            return;
                    }
                    // Reached only from cases that assigned i, since every other path returns
                    // first.
                    i.putExtras(bundle);
                    startActivity(i);
                }

                @Override
                public void onLongItemClick(View view, int position) {

                }
            }));
        }

        de.greenrobot.event.EventBus.getDefault().post(new MessageEvent.Builder("close_home_up").build());
    }

    private void initMenuItems() {
        // Each key comes from size() at the moment of the put, so keys run 0, 1, 2 and so on in
        // insertion order. The two empty strings sit at keys 0 and 5.
        menuItems = new SparseArray<>();
        menuItems.put(menuItems.size(), "");
        menuItems.put(menuItems.size(), getString(R.string.personal_infomation));
        menuItems.put(menuItems.size(), getString(R.string.credit_record));
        menuItems.put(menuItems.size(), getString(R.string.credit_card));
        menuItems.put(menuItems.size(), getString(R.string.account_manager));
        menuItems.put(menuItems.size(), "");
        menuItems.put(menuItems.size(), getString(R.string.how_to_auth));
        menuItems.put(menuItems.size(), getString(R.string.how_to_verify));
        menuItems.put(menuItems.size(), getString(R.string.service_phone));
        menuItems.put(menuItems.size(), getString(R.string.logout));
        // The about entry is added only when a token is stored, which moves the version entry from
        // key 10 to 11. Example: logged in gives 12 entries and logged out 11, provided the
        // version lookup succeeds.
        if (getActivity() != null && getActivity().getApplicationContext() != null &&
            !TextUtils.isEmpty(PrefsUtils.getString(getActivity().getApplicationContext(), "cbtk", ""))) {
            menuItems.put(menuItems.size(), getString(R.string.about));
        }
        try {
            // Formats the app's own versionName into the setting label. The try is required
            // because getPackageInfo declares NameNotFoundException.
            menuItems.put(menuItems.size(), String.format(getString(R.string.setting_checkout), getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    Handler handler =new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {

        };
    };


    /**
     * Confirming stores an empty token, which the isEmpty checks here and in AuthFragment read as
     * logged out. It then finishes the host activity with RESULT_OK. Cancelling does nothing.
     */
    final void showLogoutDialog() {
            DialogUtils.showDialog(getActivity(), "", getResources().getString(R.string.confirm_logout), getResources().getString(R.string.but_confirm), getResources().getString(R.string.but_cancel),
                    0, 0, false, new DialogUtils.OnDialogClickListener() {
                        @Override
                        public void onClick() {
                            PrefsUtils.putString(getActivity(), "cbtk", "");
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    }, new DialogUtils.OnDialogClickListener() {
                        @Override
                        public void onClick() {

                        }
                    }
            );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
