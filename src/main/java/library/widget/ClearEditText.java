/*
 * EditText that shows a clear icon at its right edge while it has focus and holds text, and
 * empties itself when a touch is released over that icon. Every constructor reaches initClearIcon,
 * which picks the icon, hides it and registers the view as its own focus and text listener.
 * onLayout sizes the icon so it can be drawn, and onFocusChange and onTextChanged toggle it. A
 * short horizontal shake animation is also offered, built on first use.
 */
package library.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;

import com.evlemex.android.swhj.R;

/**
 * 带有删除图标的右侧一键删除的 EditText
 */

public class ClearEditText extends EditText implements TextWatcher, View.OnFocusChangeListener {

    /** 删除按钮的引用 */
    private Drawable clearIcon;

    public ClearEditText(Context context) {
        // Chains down to the three-argument constructor with the platform editTextStyle, so code
        // and XML creation share one setup.
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initClearIcon();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // 设置右侧删除按钮大小
        clearIcon.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.dp_22),
                getResources().getDimensionPixelSize(R.dimen.dp_22));
        // setCompoundDrawables uses each drawable's bounds as they are, so the current drawables
        // are set again to apply the dp_22 size; the hidden icon also keeps these bounds for when
        // it is shown.
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1],
                getCompoundDrawables()[2], getCompoundDrawables()[3]);
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * 初始化删除图标
     */
    private void initClearIcon() {
        // A right drawable given in XML is reused as the icon; otherwise the default mipmap is
        // loaded.
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(
                    R.mipmap.ic_delete_n);
        }
        //绘制EditText右侧的删除按钮，默认不可见
        setClearIconVisible(false);
        setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    /**
     * 用按下的位置来模拟点击事件
     * 当我们按下的位置 在  EditText的宽度 - 图标到控件右边的间距 - 图标的宽度 和
     * EditText的宽度 - 图标到控件右边的间距之间我们就算点击了图标，竖直方向没有考虑
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getCompoundDrawables()[2] != null) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Only the horizontal position counts, against the icon's intrinsic width: with
                // width 300, padding 20 and icon width 44, a release at x between 236 and 280
                // clears the text.
                boolean isInnerWidth = (event.getX() > (getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth())) && (event.getX() < (getWidth() - getPaddingRight()));
                if (isInnerWidth) {
                    setText("");
                }
            }
        }

        // The event always goes on to super, so normal cursor and focus handling still runs after
        // a clear.
        return super.onTouchEvent(event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // On gaining focus the icon shows only if text is already present; losing focus always
            // hides it.
            setClearIconVisible(getText().length() > 0);
        } else {
            setClearIconVisible(false);
        }
    }

    /**
     * 设置清除图标的显示与隐藏，调用setCompoundDrawables为EditText绘制上去
     */
    public void setClearIconVisible(boolean visible) {
        Drawable right = visible ? clearIcon : null;
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1],
                right, getCompoundDrawables()[3]);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Keeps the icon in step with edits, but only while focused.
        setClearIconVisible(hasFocus() && s.length() > 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * 抖动动画
     */
    Animation shakeAnimation;
    public void setShakeAnimation(){
        // The animation is created once and reused on later shakes.
        if(shakeAnimation==null){
            initShakeAnimation();
        }
        startShakeAnimation();
    }
    public void initShakeAnimation(){
        // Moves 10 pixels right and back; CycleInterpolator(8) fits eight such swings into the 300
        // ms.
        shakeAnimation = new TranslateAnimation(0,10,0,0);
        shakeAnimation.setDuration(300);
        CycleInterpolator cycleInterpolator = new CycleInterpolator(8);
        shakeAnimation.setInterpolator(cycleInterpolator);
    }
    public void startShakeAnimation(){
        startAnimation(shakeAnimation);
    }

}
