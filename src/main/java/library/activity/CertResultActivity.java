/*
 * Shows the result of a verification step described by Intent extras: a title taken from the type,
 * a success or failure icon, a message, and a confirm button. initData reads views found in
 * initViews, so initViews must run first. On failure, confirm opens the screen that matches the
 * type and closes this one. On success, confirm just closes, and a separate re-auth link opens the
 * matching screen.
 */
package library.activity;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evlemex.android.swhj.CommunicationAuthActivity;
import com.evlemex.android.swhj.R;

public class CertResultActivity extends BaseActivity {

	private TextView titleView;
	private TextView resultView;
	private Button confirmButton;

	private boolean certSuccess;
	private String certResultStr;
	private String certType;
	private TextView reAuthView;
	private Toolbar toolbar;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_mecury_cert_result;
	}

	@Override
	protected void initViews() {
		titleView = (TextView) findViewById(R.id.tvTitle);
		resultView = (TextView) findViewById(R.id.tvCertResult);
		confirmButton = (Button) findViewById(R.id.btnConfirm);
		reAuthView = (TextView) findViewById(R.id.reAuth);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// The action bar is the toolbar set on the line before, so it is non-null here and shows
		// the up arrow.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void initListeners() {
		confirmButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Success just closes the screen; failure opens the screen that matches certType.
				if(certSuccess){
					finish();
				}else{
					// Types are compared as literal strings; on failure, a null or unknown type
					// leaves the button doing nothing.
					if("京东认证".equals(certType)){
						startActivity(new Intent(context,JdActivity.class));
						finish();
					}else if("学信认证".equals(certType)){
						Intent intent = new Intent(context, XueXinActivity.class);
						startActivity(intent);
						finish();

					}else if("通讯录授权".equals(certType)){
						Intent intent = new Intent(context, CommunicationAuthActivity.class);
						startActivity(intent);
						finish();
					}
				}
			}
		});
	}



	@Override
	protected void initData() {
		// A missing certResult extra defaults to false, so the failure state is shown.
		certSuccess = getIntent().getBooleanExtra("certResult",false);
		certResultStr = getIntent().getStringExtra("certResultStr");
		certType = getIntent().getStringExtra("certType");
		titleView.setText(certType);
		int resourceId = certSuccess?R.mipmap.img_success_n:R.mipmap.img_fail_n;
		// Puts the icon above the text, using the top compound drawable slot.
		resultView.setCompoundDrawablesWithIntrinsicBounds(0, resourceId, 0, 0);
		resultView.setText(certResultStr);
		// One label for success; on failure, the contacts-authorization type gets its own retry
		// label and every other type gets a generic one.
		confirmButton.setText(certSuccess ?
				"确定" : "通讯录授权".equals(certType)
				? "再试试" : "重新认证");

		if("通讯录授权".equals(certType)){
			resultView.setText(certResultStr);
			// Only that type gets the larger text, 20 in scaled pixels.
			resultView.setTextSize(20);
		}
		// The re-auth link is made visible and given a listener only on success; otherwise it
		// keeps its layout visibility.
		if(certSuccess){
			reAuthView.setVisibility(View.VISIBLE);
			reAuthView.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Uses the same type-to-screen mapping as the confirm button's failure branch.
					if("京东认证".equals(certType)){
						startActivity(new Intent(context,JdActivity.class));
						finish();
					}else if("学信认证".equals(certType)){
						Intent intent = new Intent(context, XueXinActivity.class);
						startActivity(intent);
						finish();
					}else if("通讯录授权".equals(certType)){
						Intent intent = new Intent(context, CommunicationAuthActivity.class);
						startActivity(intent);
						finish();
					}
				}
			});
		}
	}
}
