/*
 * Collects a phone number and hands it to NewLoginNextActivity under the "phone" extra. initView
 * wires up the field, its clear icon and a text watcher that enables the next button only when the
 * trimmed input is exactly 13 characters. The click handler reads the field's current text at tap
 * time and starts the next screen. The toolbar's up arrow finishes the activity.
 */
package com.evlemex.android.swhj;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlemex.android.swhj.view.DrawableClickableEditText;

public class NewLoginActivity extends UmengActivity {
    private Toolbar toolbar;
    private TextView titleView;

    DrawableClickableEditText phoneInput;
    Button nextButton;
    LinearLayout contentLayout;

    @Override
    void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_new_login);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.toolbarTitle);
        toolbar.setTitle("");
        titleView.setText("示例钱包");

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        phoneInput = (DrawableClickableEditText) findViewById(R.id.phoneInput);
        nextButton = (Button) findViewById(R.id.nextButton);
        contentLayout = (LinearLayout) findViewById(R.id.contentLayout);

        // Tapping the right-hand drawable empties the field. The watcher below then sees length 0
        // and disables the next button again.
        phoneInput.setDrawableRightListener(new DrawableClickableEditText.DrawableRightListener() {
            @Override
            public void onDrawableRightClick(View view) {
                phoneInput.setText("");
            }
        });
        // The clear icon is shown only while the field has focus and hidden as soon as focus
        // leaves.
        phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                    phoneInput.setClearIcon();
                else
                    phoneInput.setClearIconInvisible();
            }
        });

        // Starts disabled, and only the text watcher below turns it on. The background is not set
        // here, so until the first edit it keeps whatever the layout gives it.
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sends the untrimmed text, so any surrounding spaces that passed the
                        // trimmed length check are forwarded as they are.
                        startActivity(new Intent(NewLoginActivity.this, NewLoginNextActivity.class).putExtra("phone", phoneInput.getText().toString()));
                    }
                }
        );

        phoneInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Pure length check: 13 trimmed characters enable the button with the active
                // background, while 12 or 14 disable it and restore the disabled background.
                if (phoneInput.getText().toString().trim().length() == 13){
                    nextButton.setEnabled(true);
                    nextButton.setBackgroundResource(R.drawable.loandetail_application_bg);
                }else {
                    nextButton.setEnabled(false);
                    nextButton.setBackgroundResource(R.drawable.loandetail_disabled_bg);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Requested last, after the focus listener is attached, so that listener can show the
        // clear icon when the field gains focus.
        phoneInput.requestFocus();
    }

    @Override
    void initData() {

    }

    @Override
    void initListener() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow closes this screen. super is still called with the same item
            // afterwards.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
