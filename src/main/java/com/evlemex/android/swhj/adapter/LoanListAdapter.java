/*
 * Backs a RecyclerView of loan records. onCreateViewHolder inflates one myloan_item row per
 * holder, and onBindViewHolder fills it from the record's loan: reference id, term, amount, type
 * text and icon, a label from toStatusLabel, and a colour chosen from three status groups. Each
 * bind also sets a click listener that opens one of two contract screens with the record attached.
 * The click path casts the context to LoanListActivity, so the adapter must be built with that
 * activity.
 */
package com.evlemex.android.swhj.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evlemex.android.swhj.ActivityFQContract;
import com.evlemex.android.swhj.ActivitySWHJContract;
import com.evlemex.android.swhj.LoanListActivity;
import com.evlemex.android.swhj.R;
import com.evlemex.android.swhj.dto.LoanRecordRes;

import java.util.List;

public class LoanListAdapter extends RecyclerView.Adapter<LoanListAdapter.ViewHolder> {
	Context context;
	List<LoanRecordRes> loanRecords;

	public LoanListAdapter(Context context, List<LoanRecordRes> loanRecords) {
		this.context = context;
		this.loanRecords = loanRecords;
	}

	@Override
	public int getItemCount() {
		return loanRecords.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflating against the parent without attaching gives the row RecyclerView layout
		// parameters and leaves attaching to RecyclerView.
		return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.myloan_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		final LoanRecordRes record = loanRecords.get(position);
		holder.loanId.setText(record.getLoan().getRefId());
		// Integer division by 30 picks the unit: 29 days gives 0 and shows 29天, 45 days gives 1
		// and shows 1个月, and 60 days shows 2个月.
		boolean showMonth = (record.getLoan().getDays() / 30) > 0 ? true : false;
		holder.tvDay.setText((showMonth ? (record.getLoan().getDays() / 30) + "个月" : record.getLoan().getDays() + "天"));
		holder.tvMoney.setText(record.getLoan().getAmount() + "元");
		String loanStyle = record.getLoan().getLoanStyle();
		// Only the exact style 小分期借款 selects the installment text and icon; any other value,
		// including an empty one, shows the other loan type, and a null style throws here.
		holder.tvType.setText(loanStyle.equals("小分期借款") ? "小分期借款" : "十万火急借款");
		holder.imgType.setImageResource(loanStyle.equals("小分期借款") ? R.drawable.ic_myloan_xiaoxunhuan_n : R.drawable.ic_myloan_evlemex_n);
		// toStatusLabel switches on the status string, so a null status throws
		// NullPointerException before the colour checks below.
		holder.tvStatus.setText(toStatusLabel(record.getLoan().getLoanStatus()));

		// Statuses are compared ignoring case; the first group gets the theme's primary colour,
		// the second grey and the third orange.
		if ("Pending".equalsIgnoreCase(record.getLoan().getLoanStatus())
			|| "New".equalsIgnoreCase(record.getLoan().getLoanStatus())
			|| "Submitted".equalsIgnoreCase(record.getLoan().getLoanStatus())
			|| "NeedMoreInfo".equalsIgnoreCase(record.getLoan().getLoanStatus())
			|| "Approved".equalsIgnoreCase(record.getLoan().getLoanStatus())
			|| "Confirmed".equalsIgnoreCase(record.getLoan().getLoanStatus())
			|| "Funding".equalsIgnoreCase(record.getLoan().getLoanStatus())) {
			holder.tvStatus.setTextColor(context.getResources().getColor(R.color.colorPrimary));
		} else if ("Canceled".equalsIgnoreCase(record.getLoan().getLoanStatus())
			|| "Rejected".equalsIgnoreCase(record.getLoan().getLoanStatus())
			|| "PaidOff".equalsIgnoreCase(record.getLoan().getLoanStatus())
			|| "RepaySuccess".equalsIgnoreCase(record.getLoan().getLoanStatus())) {
			holder.tvStatus.setTextColor(Color.parseColor("#666666"));
		} else if ("WaitInterest".equalsIgnoreCase(record.getLoan().getLoanStatus())
			|| "ReschedulePayment".equalsIgnoreCase(record.getLoan().getLoanStatus())
			|| "InterestPaidOff".equalsIgnoreCase(record.getLoan().getLoanStatus())
			|| "RepayFailed".equalsIgnoreCase(record.getLoan().getLoanStatus())
			|| "Funded".equalsIgnoreCase(record.getLoan().getLoanStatus())
			|| "ContinueLend".equalsIgnoreCase(record.getLoan().getLoanStatus())
			|| "InstallRepaySuccess".equalsIgnoreCase(record.getLoan().getLoanStatus())
			|| "OverDue".equalsIgnoreCase(record.getLoan().getLoanStatus())) {
			holder.tvStatus.setTextColor(Color.parseColor("#FF6F00"));
		}
		// A fresh listener is set on every bind, so a recycled row opens the record it now shows,
		// captured through the final local.
		holder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The screen is started for result with request code 100, which comes back to
				// LoanListActivity.
				Intent intent;
				if (record.getLoan().getLoanStyle().equals("小分期借款")) {
					intent = new Intent(context, ActivityFQContract.class);
				} else {
					intent = new Intent(context, ActivitySWHJContract.class);
				}
				Bundle bundle = new Bundle();
				// The whole record travels as a Serializable extra under the key loanRecordRes,
				// which the contract screen has to read with that same key.
				bundle.putSerializable("loanRecordRes", record);
				intent.putExtras(bundle);
				((LoanListActivity) context).startActivityForResult(intent, 100);
			}
		});
	}

	/**
	 * Widgets are looked up by id once per holder through Butter Knife and reused on every later
	 * bind.
	 */
	class ViewHolder extends RecyclerView.ViewHolder {
		@BindView(R.id.root)
		View root;
		@BindView(R.id.imgType)
		ImageView imgType;
		@BindView(R.id.tvType)
		TextView tvType;
		@BindView(R.id.tvMoney)
		TextView tvMoney;
		@BindView(R.id.tvStatus)
		TextView tvStatus;
		@BindView(R.id.tvDay)
		TextView tvDay;
		@BindView(R.id.loanId)
		TextView loanId;

		public ViewHolder(View itemView) {
			super(itemView);
			ButterKnife.bind(this, itemView);
		}
	}

	/**
	 * Maps a status code to its label by exact, case-sensitive match, and an unknown code keeps
	 * the empty initial value; for example, PaidOff gives 已付清 but paidoff gives an empty label.
	 */
	String toStatusLabel(String status) {
		String s = "";
		switch (status) {
			case "New":
				s = "开始申请";
				break;
			case "Pending":
				s = "未提交";
				break;
			case "ContinueLend":
				s = "续期借款";
				break;
			case "Submitted":
				s = "已提交";
				break;
			case "NeedMoreInfo":
				s = "材料不足";
				break;
			case "Rejected":
				s = "已拒绝";
				break;
			case "Approved":
				s = "初审通过";
				break;
			case "Confirmed":
				s = "复审通过";
				break;
			case "Canceled":
				s = "已取消";
				break;
			case "Funding":
				s = "等待打款";
				break;
			case "Funded":
				s = "已放款";
				break;
			case "RepaySuccess":
				s = "还款成功";
				break;
			case "InstallRepaySuccess":
				s = "当期还款成功";
				break;
			case "RepayFailed":
				s = "还款失败";
				break;
			case "OverDue":
				s = "逾期";
				break;
			case "ReschedulePayment":
				s = "重新还款";
				break;
			case "WaitInterest":
				s = "等待结清";
				break;
			case "InterestPaidOff":
				s = "已续期";
				break;
			case "PaidOff":
				s = "已付清";
				break;
		}
		return s;

	}
}
