/*
 * Shared setup for screens. onCreate keeps the activity as context and inflates the layout from
 * getLayoutId. It then calls initViews, initListeners, setListeners and initData in that order, so
 * views exist before listeners and data use them. It also makes the toolbar's up arrow finish the
 * screen and offers toast and result-screen helpers.
 */
package library.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

/**
 * Base of the certification screens: sets the layout, then calls initViews, the listener hooks
 * and initData.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the hooks run, so subclass code and the helpers can use it.
        context = this;
        setContentView(getLayoutId());
        initViews();
        initListeners();
        setListeners();
        initData();
    }

    protected abstract int getLayoutId();

    protected abstract void initViews();

    protected void initListeners() {
    }

    protected void setListeners() {
    }

    protected abstract void initData();

    // the title is shown in the layout's own TextView
    protected void initToolbar(Toolbar toolbar) {
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // The action bar exists at this point because setSupportActionBar was just given the
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    protected void setupToolbar(Toolbar toolbar) { initToolbar(toolbar); }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow reports android.R.id.home; finishing returns to the previous screen in the
        // back stack.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    protected void showMessage(String msg) { showToast(msg); }

    protected void showCertResult(boolean certResult, String certResultStr, String certType) {
        // Opens CertResultActivity over this screen, carrying the outcome, its message and the
        // certification type as extras under these keys.
        Intent intent = new Intent(context, CertResultActivity.class);
        intent.putExtra("certResult", certResult);
        intent.putExtra("certResultStr", certResultStr);
        intent.putExtra("certType", certType);
        startActivity(intent);
    }
}
