/*
 * Feeds a list-style view with coupon rows. getView inflates item_coupons only when no recycled
 * view is offered, binds its widgets once into a ViewHolder kept in the view's tag, and then fills
 * the row from the CouponRes at that position. Each bind writes the usage-scope text, the
 * formatted end date and the amount. It then picks the status icon and background from the
 * coupon's expired and used state. The adapter keeps the caller's list reference rather than a
 * copy, so count and items follow that list.
 */
package com.evlemex.android.swhj.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evlemex.android.swhj.R;
import com.evlemex.android.swhj.dto.CouponRes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CouponsAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<CouponRes> coupons;

	public CouponsAdapter(Context context, ArrayList<CouponRes> coupons) {
		this.context = context;
		this.coupons = coupons;
	}

	class ViewHolder {
		@BindView(R.id.ivStatus)
		ImageView ivStatus;
		@BindView(R.id.ivBg)
		ImageView ivBg;
		@BindView(R.id.tvMoney)
		TextView tvMoney;
		@BindView(R.id.tvCoupon)
		TextView tvCoupon;
		@BindView(R.id.tvLoan)
		TextView tvLoan;
		@BindView(R.id.tvEndDate)
		TextView tvEndDate;
		@BindView(R.id.tvSign)
		TextView tvSign;

		ViewHolder(View view) {
			ButterKnife.bind(this, view);
		}
	}

	@Override
	public int getCount() {
		return coupons.size();
	}

	@Override
	public Object getItem(int i) {
		return coupons.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the id, so ids shift when items are inserted or removed.
		return i;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_coupons, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			// A recycled row already carries its holder in the tag, so the view lookups are
			// skipped.
			holder = (ViewHolder) convertView.getTag();
		}
		CouponRes couponRes = coupons.get(i);
		// Starting empty makes a target that matches none of the checks clear any text left on a
		// recycled row.
		String s = "";
		String target = couponRes.getTarget();
		// A missing target is treated the same as SWHJ.
		if (target == null || "SWHJ".equals(target)) {
			s = "限十万火急使用";
		}
		if ("SWHJ_1000".equals(target)) {
			s = "限借款1000元使用";
		}
		if ("FQ".equals(target)) {
			s = "限小分期使用";
		}
		holder.tvLoan.setText(s);
		// The pattern gives a four-digit year and zero-padded month and day, formatted in the
		// device's default time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String format1 = format.format(new Date(couponRes.getEndDate()));
		holder.tvEndDate.setText("截止日期" + format1);
		holder.tvMoney.setText(couponRes.getAmount());
		// Expired takes precedence: an expired coupon shows the expired icon even when getUsed is
		// non-empty. Otherwise any non-empty used value marks it used, and only the remaining
		// coupons get the green background.
		if(couponRes.isExpired()){
			holder.ivStatus.setBackgroundResource(R.drawable.ic_coupon_expired_n);
			holder.ivBg.setBackgroundResource(R.drawable.bg_coupon_gray_n);
		}else if(!TextUtils.isEmpty(couponRes.getUsed())){
			holder.ivStatus.setBackgroundResource(R.drawable.ic_coupon_used_n);
			holder.ivBg.setBackgroundResource(R.drawable.bg_coupon_gray_n);
		}else {
			holder.ivStatus.setBackgroundResource(R.drawable.ic_coupon_logo_n);
			holder.ivBg.setBackgroundResource(R.drawable.bg_coupon_green_n);
		}
		return convertView;
	}
}
