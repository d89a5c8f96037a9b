/*
 * Lists promotions in a ListView built in code and, when the page becomes visible, records that
 * the newest one was seen. setData swaps the list of maps the adapter reads, and
 * setUserVisibleHint stores item 0's beginDate per user and clears AppConfig.hasNewPromotion. A
 * row tap opens WebViewActivity on the promotion link.
 */
package com.evlemex.android.swhj.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evlemex.android.swhj.WebViewActivity;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.PrefsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 最新活动: the promotions (keys title, imgUrl, link, beginDate); a tap opens the promotion page.
 */
public class MessagePictureFragment extends Fragment {

    /**
     * Starts empty so the adapter reports zero rows until setData is called.
     */
    private List<Map<String, Object>> data = new ArrayList<>();

    /**
     * The adapter reads this field on every call, so a replaced list is used from the next time
     * the list asks for rows.
     */
    public void setData(List<Map<String, Object>> data) {
        this.data = data;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // seen: the newest beginDate is what MainActivity/MessageListActivity compare with
        if (isVisibleToUser && getActivity() != null && data.size() > 0 && data.get(0).get("beginDate") instanceof Double) {
            PrefsUtils.putLong(getActivity(), PrefsUtils.getString(getActivity(), "username", "") + "lastPromotion",
                    ((Double) data.get(0).get("beginDate")).longValue());
            AppConfig.hasNewPromotion = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return data.size();
            }

            @Override
            public Object getItem(int position) {
                return data.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The row position serves as the item id.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Each row is a vertical layout made in code: the image at full width, with
                // adjustViewBounds keeping the picture's aspect, then the title below it.
                LinearLayout item = new LinearLayout(parent.getContext());
                item.setOrientation(LinearLayout.VERTICAL);
                ImageView image = new ImageView(parent.getContext());
                image.setAdjustViewBounds(true);
                TextView title = new TextView(parent.getContext());
                item.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                item.addView(title);
                Map<String, Object> promotion = data.get(position);
                // String.valueOf turns a missing title into the text null.
                title.setText(String.valueOf(promotion.get("title")));
                if (promotion.get("imgUrl") != null) {
                    // Glide.with(fragment) ties the load to this fragment's lifecycle; rows
                    // without imgUrl keep an empty image.
                    Glide.with(MessagePictureFragment.this).load(String.valueOf(promotion.get("imgUrl"))).into(image);
                }
                return item;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object link = data.get(position).get("link");
                // A null or empty link makes the tap do nothing.
                if (link != null && !TextUtils.isEmpty(link.toString())) {
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    // The full URL is the API host put into AppConfig.urlFormat, followed by the
                    // path AppUtils.buildPath returns for the link.
                    intent.putExtra("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost)
                            + AppUtils.buildPath(link.toString(), getActivity()));
                    intent.putExtra("web_activity_title", String.valueOf(data.get(position).get("title")));
                    startActivity(intent);
                }
            }
        });
        return listView;
    }
}
