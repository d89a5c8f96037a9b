/*
 * Shows the outcome of a bank card scan, lets the user correct the card number and returns the
 * looked-up card details to the caller. onCreate reads the scan extras and builds the views. By
 * the "Success" code it then either fills up to five number fields plus a 400×80 pixel strip (code
 * 2) or shows a cropped region of a saved photo (code 3). recognizeCard joins the fields, asks
 * BankCardRecogUtils for bank data, and writes both the labels and extras on the received intent,
 * which is handed back whether the user confirms or leaves. The card bitmap is recycled on either
 * exit, and the full picture file is deleted when the activity is destroyed.
 */
package com.kernal.smartvision_bankCard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kernal.resources.R;
import com.kernal.bankcard.BankCardRecogUtils;
import com.kernal.bankcard.camera.CardNumberWatcher;
import com.kernal.bankcard.utils.RecogState;

import java.io.File;

public class ShowResult extends AppCompatActivity {

    private ImageView wordImage,bitmapView;
    private EditText num1Edit, num2Edit, num3Edit, num4Edit, num5Edit;
    /**
     * Raw ARGB pixels of the number strip, read only for code 2; it must hold at least bitmapWidth
     * × bitmapHeight = 32000 entries.
     */
    private int[] picNums;
    /**
     * Expiry date copied from the launching intent; it is never recognized here, only shown and
     * passed back in the "cardDate" extra.
     */
    private String cardDate;
    private String resultText = "";
    String cardNum = null;
    private String fullPicPath;
    /**
     * "Success" extra, 0 when absent; only 2 and 3 change what onCreate shows, and 3 also hides
     * the date row when the card is unknown.
     */
    private int resultType;
    private Button okButton;
    private LinearLayout linEdit;
    private TextView bankNameView, bankCodeView, cardNameView, cardTypeView
            ,cardDateView,surplusTimesView,cardNoView;
    /**
     * textSize is derived from screenHeight in initViews and used for the number fields; the
     * unknown-card label uses 65% of it.
     */
    private int screenWidth, screenHeight, textSize;
    private int[] cropRect = new int[4];
    /**
     * devCode is forwarded to getBankInfo; it starts as "" but is replaced by whatever "devcode"
     * holds, possibly null.
     */
    private String devCode = "", cropPath;
    private static final int bitmapWidth = 400, bitmapHeight = 80;
    /**
     * The launching intent doubles as the result intent, so extras put on it in recognizeCard
     * reach the caller.
     */
    Intent intent;
    /**
     * Owned by this screen and recycled and cleared by whichever exit runs first, so nothing may
     * use it after finish.
     */
    Bitmap cardBitmap = null;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_show_result);
        initToolbar();
        // initViews must run before the branches below, because showCardNumbers and recognizeCard
        // read the views and the textSize it sets.
        intent = getIntent();
        picNums = intent.getIntArrayExtra("PicNum");
        fullPicPath = intent.getStringExtra("PicFull");
        String cardNum = intent.getStringExtra("CardNum");
        cardDate = intent.getStringExtra("CardDate");
        resultType = intent.getIntExtra("Success", 0);
        devCode = intent.getStringExtra("devcode");
        initViews(resultType);
        // Shows the raw extra, spaces included, before any branch; for code 3 this is the only
        // place the number appears.
        cardNoView.setText("卡号："+cardNum);
        RecogState.getInstance().clear();
        if (resultType == 2) {
            if (cardNum != null) {
                // The number arrives space-separated, e.g. "6222 0212 3456 7890" gives four
                // groups; a single unbroken string is regrouped by showCardNumbers.
                String[] strCardNum = cardNum.split(" ");
                showCardNumbers(strCardNum.length, strCardNum);
                // Runs after the fields are filled because it reads the number back from them, so
                // the bank labels match what is displayed.
                recognizeCard();
            }
            if(picNums!=null){
                // Width and height are fixed, so the array is read row by row as 400 pixels per
                // line for 80 lines.
                Bitmap bmp = Bitmap.createBitmap(picNums, bitmapWidth, bitmapHeight,
                        Bitmap.Config.ARGB_8888);
                bitmapView.setImageBitmap(bmp);
            }
        } else if (resultType == 3) {
            cropPath = intent.getStringExtra("Path");
            // Missing coordinates default to -1, which makes createBitmap throw; the catch then
            // keeps whatever cardBitmap holds at that point.
            int l = intent.getIntExtra("l", -1);
            int t = intent.getIntExtra("t", -1);
            int w = intent.getIntExtra("w", -1);
            int h = intent.getIntExtra("h", -1);
            cropRect[0] = l;
            cropRect[1] = t;
            cropRect[2] = w;
            cropRect[3] = h;
            try {
                // If decoding fails, cardBitmap is null and the crop throws; if only the crop
                // throws, cardBitmap keeps the whole decoded photo, and that photo is displayed.
                cardBitmap = BitmapFactory.decodeFile(cropPath);
                cardBitmap = Bitmap.createBitmap(cardBitmap, l, t, w, h);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cardBitmap != null) {
                bitmapView.setImageBitmap(cardBitmap);
            }
        }
    }

    private void initToolbar(){
        toolbar =(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitWithResult();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                exitWithResult();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        exitWithResult();
    }

    /**
     * Shared by toolbar navigation, the home menu item and Back. It releases cardBitmap and
     * returns RESULT_CANCELED, yet the intent still carries any bank extras that recognizeCard
     * added.
     */
    private void exitWithResult(){
        if (cardBitmap != null && !cardBitmap.isRecycled()) {
            cardBitmap.recycle();
            cardBitmap = null;
        }
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // There is no action check, so one Enter or Back press runs a lookup for both its down and
        // up events. The event then continues to super, so Back still reaches onBackPressed with
        // freshly updated extras.
        if(event.getKeyCode()== KeyEvent.KEYCODE_ENTER||event.getKeyCode()==KeyEvent.KEYCODE_BACK){

            recognizeCard();
            // Clearing focus and hiding the keyboard ends the editing session once the number has
            // been looked up.
            linEdit.clearFocus();

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(linEdit.getWindowToken(), 0);
        }
        return super.dispatchKeyEvent(event);
    }

    private void recognizeCard() {
        // Joins all five fields, including hidden ones, which showCardNumbers leaves empty when
        // fewer groups exist.
        StringBuffer cardNumStr  = new StringBuffer(""+num1Edit.getText()+num2Edit.getText()+num3Edit.getText()
                +num4Edit.getText()+num5Edit.getText());
        // stays null when all fields are empty
        String cardNum = null;
        for(int i=0;i<cardNumStr.length();i++){
            char ch = cardNumStr.charAt(i);
            if(ch==' '){
                // i-- keeps the index on the character that slid into the deleted slot, so runs of
                // spaces are all removed; "62  2" becomes "622".
                cardNumStr.deleteCharAt(i--);
            }
            cardNum = cardNumStr.toString();
        }
            if (cardNum != null) {
                // A number made only of spaces leaves "", which skips the lookup and keeps the
                // previous labels.
                if (cardNum != null && !cardNum.equals("")) {
                    BankCardRecogUtils bankDll = new BankCardRecogUtils(this);
                    String[] cardInfo = bankDll.getBankInfo(devCode, cardNum);
                    for (int i = 0; i < cardInfo.length; i++) {
                        System.out.println("results:" + cardInfo[i]);
                    }
                    String BankName = null;
                    String CardName = null;
                    String CardType = null;
                    String BankCode = null;
                    String expiryDate = null;
                    // getBankInfo's first entry chooses the case: " " for an unknown card, or "-1"
                    // for an error with its message in entry 1. Otherwise entries 0 to 3 hold bank
                    // name, card name, bank code and card type.
                    if (" ".equals(cardInfo[0])) {
                        BankName = getResources().getString(R.string.unknow_card_type );
                        bankNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)(textSize*0.65));
                        if(resultType==3){
                            cardDateView.setVisibility(View.GONE);
                        }
                    } else if ("-1".equals(cardInfo[0])) {
                        // In the error case all five label values stay null, so the setText calls
                        // below empty every label.
                        Toast.makeText(this, cardInfo[1], Toast.LENGTH_LONG).show();
                    } else {
                        BankName = getResources().getString(R.string.bank_name )+" "+cardInfo[0];
                        BankCode = getResources().getString(R.string.bank_code )+" "+cardInfo[2];
                        CardName = getResources().getString(R.string.card_name )+" "+cardInfo[1];
                        CardType = getResources().getString(R.string.card_type )+" "+cardInfo[3];
                        expiryDate = getResources().getString(R.string.card_date )+" "+cardDate;
                        // Only a successful lookup writes these extras; an unknown or failed
                        // lookup leaves any values from an earlier successful call on the intent.
                        intent.putExtra("bankName", cardInfo[0]);
                        intent.putExtra("bankCode", cardInfo[2]);
                        intent.putExtra("cardName", cardInfo[1]);
                        intent.putExtra("cardType", cardInfo[3]);
                        intent.putExtra("cardDate", cardDate);
                    }
                    // Values left null show as empty text in the TextView.
                    bankCodeView.setText(BankCode);
                    bankNameView.setText(BankName);
                    cardNameView.setText(CardName);
                    cardTypeView.setText(CardType);
                    cardDateView.setText(expiryDate);
                }
            } else {
                // cardDateView is not touched in this branch, so its last text remains.
                bankNameView.setText("");
                bankCodeView.setText("");
                cardNameView.setText("");
                cardTypeView.setText("");
            }
    }

    private void initViews(int flag) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        if (3 * screenHeight == 4 * screenWidth) {//当前分辨率为4:3
        }
        wordImage = (ImageView) findViewById(R.id.word_show);
        bitmapView = (ImageView)findViewById(R.id.showbitmap);
        num1Edit = (EditText) findViewById(R.id.num1_show);
        // The watcher is attached to the first field only.
        CardNumberWatcher sonW = new CardNumberWatcher(num1Edit);
        num1Edit.addTextChangedListener(sonW);
        num2Edit = (EditText) findViewById(R.id.num2_show);
        num3Edit = (EditText) findViewById(R.id.num3_show);
        num4Edit = (EditText) findViewById(R.id.num4_show);
        num5Edit = (EditText) findViewById(R.id.num5_show);
        linEdit = (LinearLayout) findViewById(R.id.lin_edit);
        surplusTimesView = (TextView) findViewById(R.id.surplusTimes);
        bankNameView = (TextView) findViewById(R.id.bank_name_view);
        bankCodeView = (TextView) findViewById(R.id.bank_code_view);
        cardNameView = (TextView) findViewById(R.id.card_name_view);
        cardTypeView = (TextView) findViewById(R.id.card_type_view);
        cardDateView = (TextView) findViewById(R.id.card_date_view);
        cardNoView = (TextView)findViewById(R.id.card_no_view);
        okButton = (Button) findViewById(R.id.OK_show);

        // For example, a 1280-pixel-high screen gives 85.5; the (int) cast truncates to 85 before
        // halving, so textSize becomes 42.
        double imgHeight = 0.066796875 * screenHeight;
        textSize = (int) imgHeight * 1 / 2;

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same release as exitWithResult, but the caller receives RESULT_OK with the same
                // intent and its extras.
                if (cardBitmap != null && !cardBitmap.isRecycled()) {
                    cardBitmap.recycle();
                    cardBitmap = null;
                }
                setResult(RESULT_OK, intent);
                finish();
            }
        });

    }

    /**
     * cardNumLen is expected to equal cardNum.length. Cases 2 to 4 fill that many fields and hide
     * the rest, while default fills five and ignores any groups past the fifth.
     */
    private void showCardNumbers(int cardNumLen, String[] cardNum) {
        switch (cardNumLen) {
            // A single ungrouped number is cut into groups of four, the last one shorter, then
            // shown through the case for that many groups. For example, "6222021234567890123"
            // becomes "6222 0212 3456 7890 123" and a 16-digit number four groups. Any characters
            // past the 19th are dropped.
            case 1:
                String[] temp = cardNum[0].substring(0, Math.min(19, cardNum[0].length()))
                        .replaceAll("(.{4})(?=.)", "$1 ").split(" ");
                showCardNumbers(temp.length, temp);
                break;
            case 2:
                num1Edit.setText(cardNum[0]);
                num2Edit.setText(cardNum[1]);
                num1Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                num2Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                num1Edit.setTypeface(Typeface.DEFAULT_BOLD);
                num2Edit.setTypeface(Typeface.DEFAULT_BOLD);
                // Each field's maximum length is fixed at its recognized group length, so edits
                // can change a group but not lengthen it.
                InputFilter[] filters1 = {new InputFilter.LengthFilter(cardNum[0].length())};
                num1Edit.setFilters(filters1);
                InputFilter[] filters2 = {new InputFilter.LengthFilter(cardNum[1].length())};
                num2Edit.setFilters(filters2);
                num1Edit.setTextColor(Color.BLACK);
                num2Edit.setTextColor(Color.BLACK);
                num1Edit.setBackgroundResource(R.drawable.edit_bg);
                num2Edit.setBackgroundResource(R.drawable.edit_bg);
                num3Edit.setVisibility(View.GONE);
                num4Edit.setVisibility(View.GONE);
                num5Edit.setVisibility(View.GONE);
                break;
            case 3:
                num1Edit.setText(cardNum[0]);
                num2Edit.setText(cardNum[1]);
                num3Edit.setText(cardNum[2]);
                num1Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                num2Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                num3Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                num1Edit.setTypeface(Typeface.DEFAULT_BOLD);
                num2Edit.setTypeface(Typeface.DEFAULT_BOLD);
                num3Edit.setTypeface(Typeface.DEFAULT_BOLD);
                InputFilter[] filters001 = {new InputFilter.LengthFilter(cardNum[0].length())};
                num1Edit.setFilters(filters001);
                InputFilter[] filters00002 = {new InputFilter.LengthFilter(cardNum[1].length())};
                num2Edit.setFilters(filters00002);
                InputFilter[] filters0003 = {new InputFilter.LengthFilter(cardNum[2].length())};
                num3Edit.setFilters(filters0003);
                num1Edit.setTextColor(Color.BLACK);
                num2Edit.setTextColor(Color.BLACK);
                num3Edit.setTextColor(Color.BLACK);
                num1Edit.setBackgroundResource(R.drawable.edit_bg);
                num2Edit.setBackgroundResource(R.drawable.edit_bg);
                num3Edit.setBackgroundResource(R.drawable.edit_bg);
                num4Edit.setVisibility(View.GONE);
                num5Edit.setVisibility(View.GONE);
                break;
            case 4:
                num1Edit.setText(cardNum[0]);
                num2Edit.setText(cardNum[1]);
                num3Edit.setText(cardNum[2]);
                num4Edit.setText(cardNum[3]);
                num1Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                num2Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                num3Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                num4Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                num1Edit.setTypeface(Typeface.DEFAULT_BOLD);
                num2Edit.setTypeface(Typeface.DEFAULT_BOLD);
                num3Edit.setTypeface(Typeface.DEFAULT_BOLD);
                num4Edit.setTypeface(Typeface.DEFAULT_BOLD);
                InputFilter[] filters0001 = {new InputFilter.LengthFilter(cardNum[0].length())};
                num1Edit.setFilters(filters0001);
                InputFilter[] filters00021 = {new InputFilter.LengthFilter(cardNum[1].length())};
                num2Edit.setFilters(filters00021);
                InputFilter[] filters00031 = {new InputFilter.LengthFilter(cardNum[2].length())};
                num3Edit.setFilters(filters00031);
                InputFilter[] filters00041 = {new InputFilter.LengthFilter(cardNum[3].length())};
                num4Edit.setFilters(filters00041);
                num1Edit.setTextColor(Color.BLACK);
                num2Edit.setTextColor(Color.BLACK);
                num3Edit.setTextColor(Color.BLACK);
                num4Edit.setTextColor(Color.BLACK);
                num1Edit.setBackgroundResource(R.drawable.edit_bg);
                num2Edit.setBackgroundResource(R.drawable.edit_bg);
                num3Edit.setBackgroundResource(R.drawable.edit_bg);
                num4Edit.setBackgroundResource(R.drawable.edit_bg);
                num5Edit.setVisibility(View.GONE);
                break;
            // Reached for five or more groups, and reads indexes 0 to 4 of the array.
            default:
                num1Edit.setText(cardNum[0]);
                num2Edit.setText(cardNum[1]);
                num3Edit.setText(cardNum[2]);
                num4Edit.setText(cardNum[3]);
                num5Edit.setText(cardNum[4]);
                num1Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                num2Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                num3Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                num4Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                num5Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                num1Edit.setTypeface(Typeface.DEFAULT_BOLD);
                num2Edit.setTypeface(Typeface.DEFAULT_BOLD);
                num3Edit.setTypeface(Typeface.DEFAULT_BOLD);
                num4Edit.setTypeface(Typeface.DEFAULT_BOLD);
                num5Edit.setTypeface(Typeface.DEFAULT_BOLD);
                InputFilter[] filters0002 = {new InputFilter.LengthFilter(cardNum[0].length())};
                num1Edit.setFilters(filters0002);
                InputFilter[] filters00022 = {new InputFilter.LengthFilter(cardNum[1].length())};
                num2Edit.setFilters(filters00022);
                InputFilter[] filters00032 = {new InputFilter.LengthFilter(cardNum[2].length())};
                num3Edit.setFilters(filters00032);
                InputFilter[] filters00042 = {new InputFilter.LengthFilter(cardNum[3].length())};
                num4Edit.setFilters(filters00042);
                InputFilter[] filters00052 = {new InputFilter.LengthFilter(cardNum[4].length())};
                num5Edit.setFilters(filters00052);
                num1Edit.setTextColor(Color.BLACK);
                num2Edit.setTextColor(Color.BLACK);
                num3Edit.setTextColor(Color.BLACK);
                num4Edit.setTextColor(Color.BLACK);
                num5Edit.setTextColor(Color.BLACK);
                num1Edit.setBackgroundResource(R.drawable.edit_bg);
                num2Edit.setBackgroundResource(R.drawable.edit_bg);
                num3Edit.setBackgroundResource(R.drawable.edit_bg);
                num4Edit.setBackgroundResource(R.drawable.edit_bg);
                num5Edit.setBackgroundResource(R.drawable.edit_bg);
                break;
        }
        // Appends the groups without separators, e.g. {"6222","0212"} adds "62220212". resultText
        // is never reset, and a case-1 call appends both the regrouped parts and the original
        // string.
        for (int i = 0; i < cardNum.length; i++) {
            resultText = resultText + cardNum[i];
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the "PicFull" file is removed here; the photo at cropPath stays on disk.
        if (fullPicPath != null) {
            File file = new File(fullPicPath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

}
