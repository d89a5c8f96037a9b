/*
 * Screen that only gives BaseActivity its layout resource; its view, listener and data hooks are
 * empty.
 */
package library.activity;

import com.evlemex.android.swhj.R;

public class AlipayActivity extends BaseActivity {


	@Override
	protected int getLayoutId() {
		return R.layout.activity_alipay;
	}

	@Override
	protected void initViews() {

	}

	@Override
	protected void initListeners() {

	}

	@Override
	protected void initData() {

	}

}
