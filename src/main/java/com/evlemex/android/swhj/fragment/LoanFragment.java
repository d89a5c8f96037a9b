/*
 * Runs the loan tab: it fetches the user's loan status from the API and, according to the steps
 * and button info in the response, shows one of three areas. These are a stack of product cards in
 * chooseLayout, a single-status page in webLayout with one action button, or a step list with a
 * next-step button. loadLoanStatus is reached from onResume, pull-to-refresh, cancellation and
 * submission; its callback stores the response in fields such as loanSWHJ, loanFQ, refId and
 * nativeAction, then applyLoanStatus picks the area. Click handlers read those fields when
 * clicked, so they follow the latest response. The fragment also answers web-page requests that
 * arrive as JsCallBackContainer events, returning a one-shot location fix or a scanned card number
 * through AppConfig.jsCallback, and it replays a pending loan start from MessageEvents once
 * loading settles.
 */
package com.evlemex.android.swhj.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SafeWebViewBridge.JsCallback;

import com.evlemex.android.swhj.ActivityFQContract;
import com.evlemex.android.swhj.ActivitySWHJContract;
import com.evlemex.android.swhj.AuthNecessaryActivity;
import com.evlemex.android.swhj.EvleMexApplication;
import com.evlemex.android.swhj.ChooseActivity;
import com.evlemex.android.swhj.ChooseMoneyActivity;
import com.evlemex.android.swhj.FaceAuthActivity;
import com.evlemex.android.swhj.LoginActivity;
import com.evlemex.android.swhj.MainActivity;
import com.evlemex.android.swhj.PersonBindCardActivity;
import com.evlemex.android.swhj.PersonInfoActivity;
import com.evlemex.android.swhj.R;
import com.evlemex.android.swhj.SelfPhotoActivity;
import com.evlemex.android.swhj.SignActivity;
import com.evlemex.android.swhj.WebViewActivity;
import com.evlemex.android.swhj.adapter.LoanStepsAdapter;
import com.evlemex.android.swhj.callback.ActionCallback;
import com.evlemex.android.swhj.callback.SelectCallback;
import com.evlemex.android.swhj.db.EvleMexDbManager;
import com.evlemex.android.swhj.dto.BasicResponse;
import com.evlemex.android.swhj.dto.JsCallBackContainer;
import com.evlemex.android.swhj.dto.LoanFQ;
import com.evlemex.android.swhj.dto.LoanRecordRes;
import com.evlemex.android.swhj.dto.LoanSWHJ;
import com.evlemex.android.swhj.dto.LoanStatusInfo;
import com.evlemex.android.swhj.dto.LoanStatusSteps;
import com.evlemex.android.swhj.dto.LocationEntity;
import com.evlemex.android.swhj.dto.LocationResponse;
import com.evlemex.android.swhj.event.MessageEvent;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.LinkMovementHelper;
import com.evlemex.android.swhj.utils.MarketUtils;
import com.evlemex.android.swhj.utils.PrefsUtils;
import com.evlemex.android.swhj.utils.ColorClickableSpan;
import com.evlemex.android.swhj.view.IndicatorView;
import com.google.gson.Gson;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Casts its host to MainActivity in many places to reach the toolbar views, the tab host and the
 * tab titles, so it must be hosted by that activity.
 */
public class LoanFragment extends EventFragment {
    private View rootView;

    /**
     * swipeRefresh wraps the step list, chooseRefreshLayout wraps the card stack in chooseLayout,
     * and webLayout holds the single-status page; loadLoanStatus reads their visibility to know
     * which one to restore if a request fails.
     */
    private SwipeRefreshLayout swipeRefresh;
    private SwipeRefreshLayout chooseRefreshLayout;
    LinearLayout chooseLayout;
    LayoutInflater inflater;
    RelativeLayout progressBarLayout;

    LinearLayout newLoanLayout;
    ListView newLoanList;
    private ImageView logoImage;
    private TextView loanHintText;
    private Button loanActionButton;

    LinearLayout tvOneLayout;
    LinearLayout tvTwoLayout;
    TextView rejectText;
    Button reLoanButton;
    private Button newStepButton;

    RelativeLayout bottomLayout;
    PercentRelativeLayout webLayout;
    /**
     * Copied into EvleMexApplication.quickCredit on every status response.
     */
    public static boolean quickCredit = false;

    boolean refreshListenerSet = false;
    /**
     * Route for the current status, set by the show* methods; it is relative and gets the API host
     * prepended when a button opens it.
     */
    String actionUrl;
    boolean idcardEmpty = false;
    /**
     * True while a renewal is in progress according to the last response; the card continue
     * buttons and the main action button refuse to proceed while it holds.
     */
    boolean continueLoan = false;
    private int userLevel = 0;
    private Location lastLocation;
    /**
     * Takes only the first fix after lastLocation was cleared: it stores the fix, forwards it to
     * the stored web callback and stops updates, so later sendLocation calls answer from the
     * cached fix without requesting again.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (lastLocation == null) {
                lastLocation = location;
                sendLocation(AppConfig.jsCallback);
                stopLocationUpdates();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {
            try {
                lastLocation = null;
                sendLocation(AppConfig.jsCallback);
            } catch (Exception e) {
                LocationResponse response = new LocationResponse();
                LocationEntity entity = new LocationEntity();
                response.setData(entity);
                response.setStatus("CANCEL".toLowerCase());
                try {
                    AppConfig.jsCallback.apply(new Object[]{new Gson().toJson(response).replace("\"", "\\\"")});
                } catch (JsCallback.JsCallbackException exception) {
                    exception.printStackTrace();
                }
            }

        }
    };

    /**
     * Answers a web geolocation request. With a cached fix and a callback it sends a success
     * response with longitude, latitude, speed and accuracy; otherwise it starts location updates,
     * and the reply comes later from locationListener through AppConfig.jsCallback rather than
     * through the callback argument. A SecurityException from the request, including the one
     * requestLocation throws when no provider is enabled, is answered with a cancel response.
     */
    private void sendLocation(JsCallback callback) {
        if (lastLocation != null && callback != null) {
            LocationResponse response = new LocationResponse();
            LocationEntity entity = new LocationEntity();
            entity.setLongitude(lastLocation.getLongitude());
            entity.setLatitude(lastLocation.getLatitude());
            entity.setSpeed(lastLocation.getSpeed());
            entity.setAccuracy(lastLocation.getAccuracy());
            response.setStatus("SUCCESS".toLowerCase());
            response.setData(entity);
            try {
                // Gson output has its double quotes backslash-escaped before apply, for example
                // {"status":"success"} becomes {\"status\":\"success\"}; the cancel responses
                // elsewhere in this class are escaped the same way.
                callback.apply(new Object[]{new Gson().toJson(response).replace("\"", "\\\"")});
            } catch (JsCallback.JsCallbackException e) {
                e.printStackTrace();
            }
        } else {
            try {
                requestLocation(getActivity());
            } catch (SecurityException e) {
                LocationResponse response = new LocationResponse();
                LocationEntity entity = new LocationEntity();
                response.setData(entity);
                response.setStatus("CANCEL".toLowerCase());
                try {
                    callback.apply(new Object[]{new Gson().toJson(response).replace("\"", "\\\"")});
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Registers locationListener with the provider from chooseProvider, asking for updates at most
     * every 2000 ms or every 10 m of movement. A null or empty provider name is turned into a
     * SecurityException so that sendLocation's catch handles it exactly like a denied permission.
     */
    private void requestLocation(Context context) throws SecurityException {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider = chooseProvider(locationManager);
        if (TextUtils.isEmpty(provider)) {
            throw new SecurityException("provider is null");
        }
        locationManager.requestLocationUpdates(provider, 2000, 10, locationListener);
    }

    /**
     * Asks for the best enabled provider with fine accuracy and low power, no altitude or bearing,
     * cost allowed; with enabledOnly set to true, getBestProvider returns null when nothing
     * qualifies, which requestLocation rejects.
     */
    private String chooseProvider(LocationManager locationManager) {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        String provider = locationManager.getBestProvider(criteria, true);
        return provider;
    }

    /**
     * Unregisters the listener; skipped when the fragment is detached, because getActivity then
     * returns null.
     */
    private void stopLocationUpdates() {
        Context context = getActivity();
        if (context != null) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in rootView and returned on later calls, so cards, texts and
        // listeners that were set earlier survive when the view is created again, for example when
        // the user comes back to this tab.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_loan, null);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        // initViews needs both the activity and rootView, so it runs here rather than in
        // onCreateView; the inflater field is used later to inflate every loan card.
        inflater = LayoutInflater.from(getActivity());
        initViews();
    }

    /**
     * Toggles the reapply layout. With true it shows the sad logo, the first text row, the reject
     * text, the reapply button and the bottom area, and hides the card list; with false it hides
     * all of them. Unlike updateRejectState it shows reLoanButton and always hides
     * chooseRefreshLayout, and later resets rely on that visible button to tell the two layouts
     * apart.
     */
    void updateEmptyState(boolean isReject) {
        if (isReject) {
            logoImage.setVisibility(View.VISIBLE);
            logoImage.setImageDrawable(getResources().getDrawable(R.drawable.evlemex_sad));
            tvOneLayout.setVisibility(View.VISIBLE);
            tvTwoLayout.setVisibility(View.GONE);
            rejectText.setVisibility(View.VISIBLE);
            reLoanButton.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            chooseRefreshLayout.setVisibility(View.GONE);
        } else {
            logoImage.setVisibility(View.GONE);
            tvOneLayout.setVisibility(View.GONE);
            tvTwoLayout.setVisibility(View.GONE);
            rejectText.setVisibility(View.GONE);
            reLoanButton.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            chooseRefreshLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the rejection layout with both text rows but without the reapply button when true;
     * with false it hides the same group as updateEmptyState(false) but leaves chooseRefreshLayout
     * as it was.
     */
    void updateRejectState(boolean isReload) {
        if (isReload) {
            logoImage.setVisibility(View.VISIBLE);
            logoImage.setImageDrawable(getResources().getDrawable(R.drawable.evlemex_sad));
            tvOneLayout.setVisibility(View.VISIBLE);
            tvTwoLayout.setVisibility(View.VISIBLE);
            rejectText.setVisibility(View.VISIBLE);
            reLoanButton.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
        } else {
            logoImage.setVisibility(View.GONE);
            tvOneLayout.setVisibility(View.GONE);
            tvTwoLayout.setVisibility(View.GONE);
            rejectText.setVisibility(View.GONE);
            reLoanButton.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Set to true when a status response arrives and when a submitted card is added; reset to
     * false at the start of showStartLoan and showLoanSteps and when the native action label marks
     * a fresh loan. handleLoanEvent drops its pending start while this is true.
     */
    boolean loanLoaded = false;

    /**
     * Builds the card for a SWHJ loan that already has an amount but still needs a native step.
     * Width leaves one margin dimen on each side of the screen, the radius is 3.72% and the height
     * 63.16% of that width: a 1080 px screen with 30 px margins gives width 1020, radius 37 and
     * height 644.
     */
    void addSubmittedSwhjCard(final LoanSWHJ loanSwhj) {
        loanLoaded = true;
        View cardView = inflater.inflate(R.layout.layout_swhj_submitted, null);
        CardView card = (CardView) cardView.findViewById(R.id.swhjCard);
        int cardWidth = AppConfig.screenWidth - 2 * getResources().getDimensionPixelSize(R.dimen.public_space_value_10);
        int radius = (int) (cardWidth * 0.0372);
        card.setRadius(radius);
        final LinearLayout titleLayout = (LinearLayout) cardView.findViewById(R.id.swhjSubmittedTitleLayout);
        final Drawable backgroud = AppUtils.createTitleBackground(radius, 0, Color.parseColor("#0F000000"), 0);

        titleLayout.setBackground(backgroud);
        final TextView couponTv = (TextView) cardView.findViewById(R.id.swhjNewLoanId);
        final TextView minView = (TextView) cardView.findViewById(R.id.swhjSubmitedTip);
        final TextView maxView = (TextView) cardView.findViewById(R.id.swhjSubmitedLoanTimes);
        maxView.setBackground(AppUtils.createBadgeBackground(getResources().getDimensionPixelOffset(R.dimen.public_space_value_11), getResources()
                .getDimensionPixelOffset(R.dimen.public_space_value_1), Color.parseColor("#26000000"), Color.parseColor("#33000000")));


        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(cardWidth, (int) (cardWidth * 0.6316));
        cardParams.topMargin = getResources().getDimensionPixelSize(R.dimen.public_space_value_15);
        card.setLayoutParams(cardParams);

        // Card texts come straight from the loan: the success count in the badge, the loan id as a
        // reference and the server's continue text as the tip.
        maxView.setText("成功借款" + loanSwhj.getLoanSuccessNum() + "次");
        couponTv.setText("借款编号:" + loanSwhj.getRefId());
        minView.setText(loanSwhj.getContinueLoanText());

        // Cancelling needs a confirmation first; cancelLoan then reloads the status when the
        // server reports success.
        cardView.findViewById(R.id.swhjNewCancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showConfirmDialog(getActivity(), "确定要取消当前借款吗?", "确定", "取消", 0, 0, false, new ActionCallback() {
                    @Override
                    public void onConfirm() {
                        cancelLoan(loanSwhj.getRefId());
                    }
                }, null);
            }
        });

        // Refused with a dialog while a renewal runs; an invalid loan ignores the click.
        // nativeAction idCard opens the identity form in fourVerify mode, any other value opens
        // AuthNecessaryActivity.
        cardView.findViewById(R.id.swhjSubmittedContinueLoan).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (continueLoan) {
                    DialogUtils.showConfirmDialog(getActivity(), "续期中 无法借款", "确定", "取消", 0, 0, false, null, null);
                    return;
                }
                if (loanSwhj.isIsValid()) {
                    if ("idCard".equals(nativeAction)) {
                        Intent intent = new Intent(getActivity(), PersonInfoActivity.class);
                        intent.putExtra("activity", "fourVerify");
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), AuthNecessaryActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });


        // Index childCount - 1 inserts the card before the trailing fixed child that
        // clearLoanCards keeps, so cards stack in the order they are added above it.
        chooseLayout.addView(cardView, chooseLayout.getChildCount() - 1);

        // The card's layout params were replaced after inflation, so a redraw and a new layout
        // pass are requested.
        card.invalidate();
        card.requestLayout();
    }

    /**
     * FQ counterpart of addSubmittedSwhjCard with the same card geometry; both of its continue
     * paths add the fq extra so that the next screens work on the FQ loan.
     */
    void addSubmittedFqCard(final LoanFQ loanFq) {
        loanLoaded = true;
        int cardWidth = AppConfig.screenWidth - 2 * getResources().getDimensionPixelSize(R.dimen.public_space_value_10);
        int radius = (int) (cardWidth * 0.0372);
        View cardView = inflater.inflate(R.layout.layout_fq_submitted, null);
        CardView card = (CardView) cardView.findViewById(R.id.fqCard);
        card.setRadius(radius);
        final LinearLayout titleLayout = (LinearLayout) cardView.findViewById(R.id.fqSubmittedTitleLayout);
        final Drawable background = AppUtils.createTitleBackground(radius, 0, Color.parseColor("#0F000000"), 0);

        titleLayout.setBackground(background);
        final TextView couponTv = (TextView) cardView.findViewById(R.id.fqSubmitedLoanTimes);
        couponTv.setBackground(AppUtils.createBadgeBackground(getResources().getDimensionPixelOffset(R.dimen.public_space_value_11), getResources()
                .getDimensionPixelOffset(R.dimen.public_space_value_1), Color.parseColor("#26000000"), Color.parseColor("#33000000")));


        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(cardWidth, (int) (cardWidth * 0.6316));
        cardParams.topMargin = getResources().getDimensionPixelSize(R.dimen.public_space_value_15);
        card.setLayoutParams(cardParams);

        final TextView couponNumTv = (TextView) cardView.findViewById(R.id.fqSubmitedCounps);

        cardView.findViewById(R.id.fqSubmittedContinueLoan).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (continueLoan) {
                    DialogUtils.showConfirmDialog(getActivity(), "续期中 无法借款", "确定", "取消", 0, 0, false, null, null);
                    return;
                }
                if (loanFq.isIsValid()) {
                    if ("idCard".equals(nativeAction)) {
                        Intent intent = new Intent(getActivity(), PersonInfoActivity.class);
                        intent.putExtra("fq", true);
                        intent.putExtra("activity", "fourVerify");
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), AuthNecessaryActivity.class);
                        intent.putExtra("fq", true);
                        startActivity(intent);
                    }
                }
            }
        });

        cardView.findViewById(R.id.fqNewCancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showConfirmDialog(getActivity(), "确定要取消当前借款吗?", "确定", "取消", 0, 0, false, new ActionCallback() {
                    @Override
                    public void onConfirm() {
                        cancelLoan(loanFq.getRefId());
                    }
                }, null);
            }
        });

        couponNumTv.setText("借款编号:" + loanFq.getRefId());
        couponTv.setText("成功借款" + loanFq.getLoanSuccessNum() + "次");

        chooseLayout.addView(cardView, chooseLayout.getChildCount() - 1);
    }

    /**
     * Shows an FQ product that can be applied for. Text sizes and the image width depend on
     * measured sizes, so they are set in a one-shot global-layout listener. A click opens
     * ChooseActivity for FQ when the loan is valid, and otherwise explains that another loan is
     * already running.
     */
    void addNewFqCard(final LoanFQ loanFq) {
        final int cardWidth = AppConfig.screenWidth - 2 * getResources().getDimensionPixelSize(R.dimen.public_space_value_10);
        int radius = (int) (cardWidth * 0.0372);
        final View cardView = inflater.inflate(R.layout.layout_fq_new, null);
        CardView card = (CardView) cardView.findViewById(R.id.fqCard);
        card.setRadius(radius);

        final TextView couponNumTv = (TextView) cardView.findViewById(R.id.fqNewCounps);

        final LinearLayout titleLayout = (LinearLayout) cardView.findViewById(R.id.fqNewTitleLayout);
        final Drawable background = AppUtils.createTitleBackground(radius, 0, Color.parseColor("#0F000000"), 0);

        titleLayout.setBackground(background);
        final TextView couponTv = (TextView) cardView.findViewById(R.id.fqNewLoanTimes);
        couponTv.setBackground(AppUtils.createBadgeBackground(getResources().getDimensionPixelOffset(R.dimen.public_space_value_11), getResources()
                .getDimensionPixelOffset(R.dimen.public_space_value_1), Color.parseColor("#26000000"), Color.parseColor("#33000000")));


        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(cardWidth, (int) (cardWidth * 0.6316));
        cardParams.topMargin = getResources().getDimensionPixelSize(R.dimen.public_space_value_15);
        card.setLayoutParams(cardParams);

        final TextView textView1 = (TextView) cardView.findViewById(R.id.fqNewTextView1);


        ViewTreeObserver observer = cardView.getViewTreeObserver();
        // The listener removes itself first; left registered it would run on every later layout
        // and multiply the text sizes again each time.
        observer.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                cardView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                final TextView markView = (TextView) cardView.findViewById(R.id.fqNewMark);
                final TextView textView1 = (TextView) cardView.findViewById(R.id.fqNewTextView1);
                final TextView textView2 = (TextView) cardView.findViewById(R.id.fqNewTextView2);

                final ImageView img = (ImageView) cardView.findViewById(R.id.fqNewImg);

                // Scale factor is the measured image height over the natural height of the rocket
                // bitmap as decoded for this density: an ImageView 120 px high over an 80 px
                // bitmap gives 1.5, turning 30 px text into 45 px and widening the image by the
                // same factor.
                BitmapDrawable bmdDraw = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.ic_tabborrow_rocket_n));
                Bitmap bmp = bmdDraw.getBitmap();
                int oriHeight = bmp.getHeight();

                float ratio = img.getHeight() * 1.0f / oriHeight;

                markView.setTextSize(TypedValue.COMPLEX_UNIT_PX, markView.getTextSize() * ratio);
                textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView1.getTextSize() * ratio);
                textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView2.getTextSize() * ratio);

                textView2.setText("现金分期");

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) img.getLayoutParams();
                layoutParams.width = (int) (img.getWidth() * ratio);
                img.setLayoutParams(layoutParams);

                // A zero or negative amount falls back to the fixed default figure on the card.
                if (loanFq.getAmount() > 0) {
                    textView1.setText("" + loanFq.getAmount());
                } else {
                    textView1.setText("2000");
                }

                markView.setText("¥");
            }
        });

        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (loanFq.isIsValid()) {
                    Intent intent = new Intent(getActivity(), ChooseActivity.class);
                    intent.putExtra("fq", true);
                    startActivity(intent);
                } else {
                    DialogUtils.showMessageDialog(getActivity(), "", "您当前有正在进行的十万火急借款,不能申请小分期借款"
                            , "确定", "", 0, 0, false, null, null);
                }
            }
        });
        couponNumTv.setText("优惠券:" + loanFq.getCouponNum() + "张可用");
        couponTv.setText("成功借款" + loanFq.getLoanSuccessNum() + "次");
        chooseLayout.addView(cardView, chooseLayout.getChildCount() - 1);
    }

    /**
     * Shows the SWHJ product card; it is also the only card added for a logged-out user, when
     * loanSwhj may be null. The login check reads the stored cbtk token inside the layout
     * listener, not at build time. With no token the card shows default figures and a click checks
     * the token again before routing; with a token and a loan it shows the limit, coupons and
     * success count; with a token but no loan it shows defaults and gets no click listener.
     */
    void addNewSwhjCard(final LoanSWHJ loanSwhj) {
        int cardWidth = AppConfig.screenWidth - 2 * getResources().getDimensionPixelSize(R.dimen.public_space_value_10);
        int radius = (int) (cardWidth * 0.0372);
        final View cardView = inflater.inflate(R.layout.layout_swhj_new, null);
        CardView card = (CardView) cardView.findViewById(R.id.swhjCard);
        card.setRadius(radius);
        final TextView maxView = (TextView) cardView.findViewById(R.id.swhjNewLoanTimes);
        final TextView money = (TextView) cardView.findViewById(R.id.swhjNewTextView1);
        final TextView couponView = (TextView) cardView.findViewById(R.id.swhjNewCounps);


        LinearLayout titleLayout = (LinearLayout) cardView.findViewById(R.id.swhjNewTitleLayout);
        Drawable background = AppUtils.createTitleBackground(radius, 0, Color.parseColor("#0F000000"), 0);

        titleLayout.setBackground(background);
        final TextView minView = (TextView) cardView.findViewById(R.id.swhjNewLoanTimes);
        minView.setBackground(AppUtils.createBadgeBackground(getResources().getDimensionPixelOffset(R.dimen.public_space_value_11), getResources()
                .getDimensionPixelOffset(R.dimen.public_space_value_1), Color.parseColor("#26000000"), Color.parseColor("#33000000")));

        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(cardWidth, (int) (cardWidth * 0.6316));
        cardParams.topMargin = getResources().getDimensionPixelSize(R.dimen.public_space_value_15);
        card.setLayoutParams(cardParams);


        cardView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                cardView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                final TextView markView = (TextView) cardView.findViewById(R.id.swhjNewMark);
                final TextView textView2 = (TextView) cardView.findViewById(R.id.swhjNewTextView2);

                final ImageView img = (ImageView) cardView.findViewById(R.id.swhjNewImg);

                BitmapDrawable bmdDraw = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.ic_tabborrow_rocket_n));
                Bitmap bmp = bmdDraw.getBitmap();
                int oriHeight = bmp.getHeight();

                float mRatio = img.getHeight() * 1.0f / oriHeight;

                markView.setTextSize(TypedValue.COMPLEX_UNIT_PX, markView.getTextSize() * mRatio);
                money.setTextSize(TypedValue.COMPLEX_UNIT_PX, money.getTextSize() * mRatio);
                textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView2.getTextSize() * mRatio);

                textView2.setText("千元借款急速到账");

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) img.getLayoutParams();
                layoutParams.width = (int) (img.getWidth() * mRatio);
                img.setLayoutParams(layoutParams);


                if (TextUtils.isEmpty(PrefsUtils.getString(getActivity().getApplicationContext(), "cbtk", ""))) {
                    minView.setText("成功借款0次");
                    money.setText("1000");
                    couponView.setText("优惠券:" + 0 + "张可用");

                    cardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Checked again at click time, so a user who logged in after the card
                            // was built goes straight to the choice screen instead of the login
                            // screen.
                            if (TextUtils.isEmpty(PrefsUtils.getString(getActivity().getApplicationContext(), "cbtk", ""))) {
                                Intent intent = new Intent(getActivity(), LoginActivity.class);
                                startActivity(intent);
                            } else {
                                if (loanSwhj != null && loanSwhj.isIsValid()) {
                                    Intent intent = new Intent(getActivity(), ChooseActivity.class);
                                    intent.putExtra("swhj", true);
                                    startActivity(intent);
                                } else {
                                    DialogUtils.showMessageDialog(getActivity(), "", "您当前有正在进行的小分期借款,不能申请十万火急借款"
                                            , "确定", "", 0, 0, false, null, null);
                                }
                            }
                        }
                    });
                } else {
                    if (loanSwhj != null) {
                        minView.setText("成功借款" + loanSwhj.getLoanSuccessNum() + "次");
                        money.setText("" + loanSwhj.getCreditLimit());
                        couponView.setText("优惠券:" + loanSwhj.getCouponNum() + "张可用");

                        cardView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (loanSwhj.isIsValid()) {
                                    Intent intent = new Intent(getActivity(), ChooseActivity.class);
                                    intent.putExtra("swhj", true);
                                    startActivity(intent);
                                } else {
                                    DialogUtils.showMessageDialog(getActivity(), "", "您当前有正在进行的小分期借款,不能申请十万火急借款"
                                            , "确定", "", 0, 0, false, null, null);
                                }
                            }
                        });
                    } else {
                        minView.setText("成功借款0次");
                        money.setText("1000");
                        couponView.setText("优惠券:" + 0 + "张可用");
                    }
                }
                markView.setText("¥");
            }
        });


        chooseLayout.addView(cardView, chooseLayout.getChildCount() - 1);
    }

    /**
     * Card for returning users with a credit limit above 1000: a gauge runs from 500 to the top
     * limit, and a valid loan's click opens ChooseMoneyActivity so the amount can be picked
     * directly.
     */
    void addIndicatorCard(final LoanSWHJ loanSwhj) {
        int cardWidth = AppConfig.screenWidth - 2 * getResources().getDimensionPixelSize(R.dimen.public_space_value_10);
        int radius = (int) (cardWidth * 0.0372);
        View cardView = inflater.inflate(R.layout.layout_swhj_indicator, null);
        CardView card = (CardView) cardView.findViewById(R.id.indicatorCard);
        card.setRadius(radius);
        TextView couponNumTv = (TextView) cardView.findViewById(R.id.swhjIndicatorCounps);
        TextView minTv = (TextView) cardView.findViewById(R.id.minTv);
        TextView maxTv = (TextView) cardView.findViewById(R.id.maxTv);

        LinearLayout titleLayout = (LinearLayout) cardView.findViewById(R.id.swhjIndicatorTitleLayout);
        IndicatorView indicatorView = (IndicatorView) cardView.findViewById(R.id.indicatorView);
        Drawable background = AppUtils.createTitleBackground(radius, 0, Color.parseColor("#0F000000"), 0);
        titleLayout.setBackground(background);
        TextView couponTv = (TextView) cardView.findViewById(R.id.swhjIndicatorLoanTimes);
        couponTv.setBackground(AppUtils.createBadgeBackground(getResources().getDimensionPixelOffset(R.dimen.public_space_value_11), getResources()
                .getDimensionPixelOffset(R.dimen.public_space_value_1), Color.parseColor("#26000000"), Color.parseColor("#33000000")));


        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(cardWidth, (int) (cardWidth * 0.6316));
        cardParams.topMargin = getResources().getDimensionPixelSize(R.dimen.public_space_value_15);
        card.setLayoutParams(cardParams);

        // Progress is (limit - 500) * 180 divided by getMaxProgress() in integer arithmetic; if
        // that returns the 2500 set for a top limit of 3000, a limit of 1500 gives 1000 * 180 /
        // 2500 = 72.
        indicatorView.setMaxProgress(loanSwhj.getCreditLimitTop() - 500);

        indicatorView.setProgress((loanSwhj.getCreditLimit() - 500) * 180 / indicatorView.getMaxProgress());
        indicatorView.refreshProgress();

        couponNumTv.setText("优惠券:" + loanSwhj.getCouponNum() + "张可用");
        couponTv.setText("成功借款" + loanSwhj.getLoanSuccessNum() + "次");
        maxTv.setText("" + loanSwhj.getCreditLimitTop());
        minTv.setText("500");
        cardView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (loanSwhj.isIsValid()) {
                    startActivity(new Intent(getActivity(), ChooseMoneyActivity.class));
                } else {
                    DialogUtils.showMessageDialog(getActivity(), "", "您当前有正在进行的小分期借款,不能申请十万火急借款"
                            , "确定", "", 0, 0, false, null, null);
                }

            }
        });

        chooseLayout.addView(cardView, chooseLayout.getChildCount() - 1);
    }

    /**
     * Shows the FQ product as locked. The lock image is drawn into a bitmap of the card's exact
     * size with rounded corners, and the click either opens login or shows a not-yet-open tip,
     * chosen from the token when the card is built.
     */
    void addLockedFqCard(LoanFQ loanFQ) {
        int cardWidth = AppConfig.screenWidth - 2 * getResources().getDimensionPixelSize(R.dimen.public_space_value_10);
        int radius = (int) (cardWidth * 0.0372);
        int cardHeight = (int) (cardWidth * 0.6316);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(cardWidth, cardHeight);
        cardParams.topMargin = getResources().getDimensionPixelSize(R.dimen.public_space_value_15);
        View lockFqCard = inflater.inflate(R.layout.layout_fq_lock_below, null);
        CardView card = (CardView) lockFqCard.findViewById(R.id.fqLockBelowCard);
        card.setLayoutParams(cardParams);
        ImageView mask = (ImageView) lockFqCard.findViewById(R.id.fqLockBelowMask);
        RelativeLayout.LayoutParams maskImageParams = (RelativeLayout.LayoutParams) mask.getLayoutParams();
        maskImageParams.height = cardHeight;
        mask.setLayoutParams(maskImageParams);


        // The rounded rectangle is drawn first; SRC_IN then keeps the scaled image only where that
        // rectangle is opaque, which clips it to the card's corner radius.
        Bitmap bitmap = Bitmap.createBitmap(cardWidth, cardHeight, Bitmap.Config.ARGB_8888);
        Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.img_tabborrow_xfqlock_n);
        Canvas canvas = new Canvas(bitmap);
        RectF rectF = new RectF(0, 0, cardWidth, cardHeight);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawRoundRect(rectF, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(image, new Rect(0, 0, image.getWidth(), image.getHeight()), rectF, paint);
        mask.setBackground(new BitmapDrawable(bitmap));
        // The decoded source is needed only for this draw, because the result lives in bitmap, so
        // the source is recycled right away.
        if (image != null && !image.isRecycled()) {
            image.recycle();
        }

        if (TextUtils.isEmpty(PrefsUtils.getString(getActivity().getApplicationContext(), "cbtk", ""))) {
            lockFqCard.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            lockFqCard.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogUtils.showTipDialog(getActivity(), "", "暂未开启 敬请期待", "确定", "", 0, 0, false, null, null);
                }
            });
        }

        chooseLayout.addView(lockFqCard, chooseLayout.getChildCount() - 1);
    }

    boolean isFq = false;

    /**
     * Looks up every view once rootView exists, then wires the main action button and both refresh
     * handlers.
     */
    private void initViews() {
        if (rootView != null) {
            chooseLayout = (LinearLayout) rootView.findViewById(R.id.chooseLayout);
            chooseRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.chooseRefreshLayout);
            progressBarLayout = (RelativeLayout) rootView.findViewById(R.id.progressBarLayout);
            swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
            webLayout = (PercentRelativeLayout) rootView.findViewById(R.id.webLayout);
            newLoanLayout = (LinearLayout) rootView.findViewById(R.id.newLoanLayout);

            tvOneLayout = (LinearLayout) rootView.findViewById(R.id.tvOne);
            tvTwoLayout = (LinearLayout) rootView.findViewById(R.id.tvTwo);
            bottomLayout = (RelativeLayout) rootView.findViewById(R.id.rLayout);
            reLoanButton = (Button) rootView.findViewById(R.id.reLoan);
            rejectText = (TextView) rootView.findViewById(R.id.tvReject);

            newStepButton = (Button) rootView.findViewById(R.id.btnNewStep);
            newLoanList = (ListView) rootView.findViewById(R.id.newLoanList);
            newStepButton = (Button) rootView.findViewById(R.id.btnNewStep);
            newLoanList = (ListView) rootView.findViewById(R.id.newLoanList);

            logoImage = (ImageView) rootView.findViewById(R.id.logo);
            loanActionButton = (Button) rootView.findViewById(R.id.action_loan);
            // Routes by the button's current text, which the show* methods set, so the order of
            // the branches decides what a label means. A token is required, and a renewal blocks
            // everything. start_loan opens ChooseActivity; grade_not_enough with a URL opens that
            // page titled for borrowing; a label equal to the continue label once spaces are
            // removed follows nativeAction; other labels open actionUrl titled for repayment.
            // grade_not_enough with an empty URL does nothing.
            loanActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (TextUtils.isEmpty(PrefsUtils.getString(getActivity().getApplicationContext(), "cbtk", ""))) {
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                    } else {
                        if (continueLoan) {
                            Toast.makeText(getActivity(), "您当前有一笔续期,无法进行此操作", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (loanActionButton.getText().toString().equals(getResources().getString(R.string.start_loan))) {
                            Intent intent = new Intent(getActivity(), ChooseActivity.class);
                            startActivity(intent);
                        } else if (loanActionButton.getText().toString().equals(getResources().getString(R.string.grade_not_enough_loan)) && !TextUtils.isEmpty(actionUrl)) {
                            Intent intent = new Intent(getActivity(), WebViewActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost) + AppUtils.appendParams(actionUrl, getActivity()));
                            bundle.putString("web_activity_title", "借款");
                            bundle.putBoolean("idcardEmpty", idcardEmpty);
                            bundle.putString("page_from", "loan_list");
                            intent.putExtras(bundle);
                            startActivity(intent);
                        } else if (loanActionButton.getText().toString().replaceAll(" ", "").equals("继续借款")) {
                            if (!TextUtils.isEmpty(nativeAction)) {
                                if (nativeAction.equals("idCard")) {
                                    Intent intent = new Intent(getActivity(), PersonInfoActivity.class);
                                    intent.putExtra("activity", "fourVerify");
                                    startActivity(intent);
                                } else if (nativeAction.equals("bandCard")) {
                                    Intent intent = new Intent(getActivity(), PersonBindCardActivity.class);
                                    startActivity(intent);
                                } else if (nativeAction.equals("sign")) {
                                    Intent intent = new Intent(getActivity(), SignActivity.class);
                                    startActivity(intent);
                                }
                            }
                        } else if (!loanActionButton.getText().toString().equals(getResources().getString(R.string.grade_not_enough_loan))
                                || !TextUtils.isEmpty(actionUrl)) {
                            // Reached for labels other than start_loan, grade_not_enough and the
                            // continue label, such as the server label showButtonStatus sets when
                            // the tab is renamed for repayment.
                            Intent intent = new Intent(getActivity(), WebViewActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost) + AppUtils.appendParams(actionUrl, getActivity()));
                            bundle.putString("web_activity_title", "还款");
                            bundle.putString("page_from", "loan_list");
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }


                    }
                }
            });


            loanHintText = (TextView) rootView.findViewById(R.id.loan_hint);
            setupRefresh();

        }
    }

    /**
     * Configures both refresh spinners. chooseRefreshLayout reloads only when a token exists and
     * otherwise just stops spinning. swipeRefresh starts spinning at once and only gets its pull
     * listener during the first loadLoanStatus.
     */
    void setupRefresh() {
        chooseRefreshLayout.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.colorPrimary));
        chooseRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.step_text_un), getResources()
                .getColor(R.color.step_waiting), getResources().getColor(R.color.step_finish), getResources().getColor(R.color.step_text_au));
        chooseRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                if (TextUtils.isEmpty(PrefsUtils.getString(getActivity().getApplicationContext(), "cbtk", ""))) {
                    chooseRefreshLayout.setRefreshing(false);
                } else {
                    loadLoanStatus();
                }
            }
        });

        swipeRefresh.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.colorPrimary));
        swipeRefresh.setRefreshing(true);
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.step_text_un), getResources().getColor(R.color.step_waiting),
                getResources().getColor(R.color.step_finish), getResources().getColor(R.color.step_text_au));

        // Reapply works only after showFqSteps or the FQ branch of showRejectedSteps has set
        // actionUrl. Returning users above 1000 go straight to picking an amount; everyone else
        // goes through ChooseActivity for SWHJ with the idcardEmpty flag.
        reLoanButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(actionUrl)) {

                    if (loanSWHJ != null && loanSWHJ.getCreditLimit() > 1000 && loanSWHJ.isIsOldUser()) {
                        startActivity(new Intent(getActivity(), ChooseMoneyActivity.class));
                    } else {
                        Intent intent = new Intent(getActivity(), ChooseActivity.class);
                        intent.putExtra("idcardEmpty", idcardEmpty);
                        intent.putExtra("swhj", true);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Offers a store rating for a loan id whose stored count is missing or zero, recording the id
     * in the local database before the dialog opens. Choosing an option opens this app in the
     * first installed store from the preferred list, scanned in list order; failing that, the
     * first store found on the device; failing that, a toast.
     */
    void promptMarketReview(String loanId) {
        EvleMexDbManager dbManager = new EvleMexDbManager(getActivity());
        Map<String, Long> map = dbManager.queryLoanid(loanId);
        if (map.get("times") == null || map.get("times") == 0) {
            dbManager.insertLoanId(1, System.currentTimeMillis(), loanId);

            DialogUtils.showRateDialog(getActivity(), "", "", false, new SelectCallback() {
                @Override
                public void onSelect(String select) {

                    ArrayList<String> markets = MarketUtils.getInstalledMarkets(getActivity(), MarketUtils.createMarketIntent(getActivity()));
                    List<String> collect = new ArrayList<>();
                    collect.add("com.tencent.android.qqdownloader");
                    collect.add("com.hiapk.marketpho");
                    collect.add("cn.goapk.market");
                    collect.add("com.qihoo.appstore");
                    collect.add("com.taobao.appcenter");
                    collect.add("com.xiaomi.market");
                    collect.add("com.huawei.appmarket");
                    collect.add("com.meizu.mstore");
                    boolean find = false;
                    // The outer loop sets the priority: the first preferred package that is
                    // installed wins, whatever order markets lists them in.
                    for (String ps : collect) {
                        for (String m : markets) {
                            if (m.equals(ps)) {
                                find = true;
                                MarketUtils.openMarket(getActivity(), getActivity().getPackageName(), m);
                                break;
                            }
                        }

                        if (find) {
                            break;
                        }


                    }

                    if (!find) {
                        if (markets != null && markets.size() > 0) {
                            MarketUtils.openMarket(getActivity(), getActivity().getPackageName(), markets.get(0));
                        } else {
                            Toast.makeText(getActivity(), "打开应用商店搜索 示例应用 ,记得点赞哦.", Toast.LENGTH_SHORT).show();
                        }
                    }

                }
            }, null);
        }
    }

    /**
     * Used when the response has no steps and its redirect URL mentions canApply. It fixes
     * actionUrl to the quick-loan route so that reLoanButton works, shows the reapply layout and
     * puts the first description, if there is one, in tv1.
     */
    void showFqSteps(LoanStatusSteps steps) {
        if (steps.getObject().getLoanType() != null && steps.getObject().getLoanType().equals("FQ")) {
            isFq = true;
        }
        actionUrl = "#/loan/quick";
        updateEmptyState(true);

        if (steps.getObject().getDescriptions() != null && steps.getObject().getDescriptions().length > 0) {
            TextView tv1 = (TextView) rootView.findViewById(R.id.tv1);
            tv1.setText(steps.getObject().getDescriptions()[0]);
        }
    }

    /**
     * Used for a response with no steps whose redirect URL does not mention canApply. Descriptions
     * replace tv1 and tv2 only when there are at least two; with fewer, the old texts stay.
     * actionUrl is cleared so that reLoanButton does nothing, except for FQ loans, which get the
     * reapply button, a hidden second row and the quick-loan route.
     */
    void showRejectedSteps(LoanStatusSteps steps) {
        updateRejectState(true);
        if (steps.getObject().getDescriptions() != null && steps.getObject().getDescriptions().length > 1) {
            TextView tv1 = (TextView) rootView.findViewById(R.id.tv1);
            tv1.setText(steps.getObject().getDescriptions()[0]);
            TextView tv2 = (TextView) rootView.findViewById(R.id.tv2);
            tv2.setText(steps.getObject().getDescriptions()[1]);
        }
        actionUrl = null;
        loanActionButton.setBackgroundResource(R.drawable.btn_start_loan);
        loanActionButton.setText(getResources().getString(R.string.grade_not_enough_loan));

        if (steps.getObject().getLoanType() != null && steps.getObject().getLoanType().equals("FQ")) {
            reLoanButton.setVisibility(View.VISIBLE);
            tvTwoLayout.setVisibility(View.GONE);
            isFq = true;
            actionUrl = "#/loan/quick";
        }
    }

    /**
     * Single-step view for warning or severe styles. Each <br> in the tip becomes two spaces, and
     * everything from index 4 to the end is coloured orange, so a 10-character tip has characters
     * 4 to 9 coloured. The button takes the server text and actionUrl, which the main button's
     * last branch opens.
     */
    void showButtonStatus(LoanStatusSteps steps) {
        targetAction = null;
        String tip = steps.getObject().getSteps().get(0).getBtnInfo().getTip()
                .replace("<br>", "  ");

        SpannableString ss = new SpannableString(tip);
        ForegroundColorSpan span1 = new ForegroundColorSpan(getResources().getColor(R.color.orange));
        ss.setSpan(span1, 4, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        loanHintText.setText(ss);
        actionUrl = steps.getObject().getSteps().get(0).getBtnInfo().getActionUrl();
        logoImage.setVisibility(View.VISIBLE);
        loanActionButton.setVisibility(View.VISIBLE);
        loanActionButton.setBackgroundResource(R.drawable.btn_start_loan_orange);
        loanActionButton.setText(steps.getObject().getSteps().get(0).getBtnInfo().getBtnText());

        loanHintText.setVisibility(View.VISIBLE);
    }


    /**
     * Start screen for a logged-out user: resets the main button and hint, clears the cards and
     * adds only the new SWHJ card, which copes with a null loan. The guide icon on the left of the
     * toolbar is shown only while tab 0 is current, because the toolbar belongs to the activity.
     */
    void showStartLoan() {
        loanLoaded = false;
        targetAction = null;
        webLayout.setVisibility(View.GONE);
        chooseRefreshLayout.setVisibility(View.VISIBLE);


        SpannableString ss = new SpannableString(getString(R.string.start_loan_hint));
        ForegroundColorSpan span1 = new ForegroundColorSpan(getResources().getColor(R.color.orange));
        // The span end is exclusive, so characters 11 to 14 of start_loan_hint are coloured
        // orange.
        ss.setSpan(span1, 11, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        loanHintText.setText(ss);
        actionUrl = "";
        logoImage.setVisibility(View.VISIBLE);
        loanActionButton.setVisibility(View.VISIBLE);
        loanHintText.setVisibility(View.VISIBLE);
        loanActionButton.setBackgroundResource(R.drawable.btn_start_loan);
        loanActionButton.setText(this.getString(R.string.start_loan));

        clearLoanCards();

        //添加借款卡片
        addNewSwhjCard(loanSWHJ);
        MainActivity parent = (MainActivity) getActivity();
        if (parent.tabHost.getCurrentTab() == 0) {
            parent.getLeftImageView().setVisibility(View.VISIBLE);
            parent.getLeftImageView().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("web_activity_link", String
                            .format(AppConfig.urlFormat, AppConfig.apiHost) + "/static/modules/home/faq/faqApplyAdvice_6" +
                            ".html");
                    intent.putExtra("web_activity_title", "借款攻略");
                    startActivity(intent);
                }
            });


        }

    }

    /**
     * Removes every child but the last, always at index 0: with 4 children i runs 3, 2, 1, three
     * views go and the trailing fixed child stays, so inserting at childCount - 1 keeps working.
     * With one child or none the loop does not run.
     */
    void clearLoanCards() {
        for (int i = chooseLayout.getChildCount() - 1; i > 0; i--) {
            chooseLayout.removeViewAt(0);
        }
    }

    /**
     * Builds the card stack for a single-step response whose native action is fourVerify,
     * applyLoan or idCard, checking each product in a fixed order. For SWHJ, a valid loan on a
     * fourVerify or idCard step that has an amount gets the submitted card. Otherwise returning
     * users above 1000 get the gauge and the rest get the new card; a valid idCard loan with
     * amount 0, returning, with limit 1500, gets the gauge. FQ is checked the same way for the
     * submitted card, then canApply gives the new card, visible the locked one, else no card.
     */
    void showLoanSteps(LoanStatusSteps steps) {

        loanLoaded = false;
        targetAction = null;
        webLayout.setVisibility(View.GONE);
        chooseRefreshLayout.setVisibility(View.VISIBLE);

        SpannableString ss = new SpannableString(getString(R.string.start_loan_hint));
        ForegroundColorSpan span1 = new ForegroundColorSpan(getResources().getColor(R.color.orange));
        ss.setSpan(span1, 11, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        loanHintText.setText(ss);
        // actionUrl comes from the first step, although the start_loan branch of the main button
        // does not read it.
        actionUrl = steps.getObject().getSteps().get(0).getBtnInfo().getActionUrl();
        logoImage.setVisibility(View.VISIBLE);
        loanActionButton.setVisibility(View.VISIBLE);
        loanHintText.setVisibility(View.VISIBLE);
        loanActionButton.setBackgroundResource(R.drawable.btn_start_loan);
        loanActionButton.setText(getString(R.string.start_loan));

        clearLoanCards();

        //添加借款卡片
        if (loanSWHJ.isIsValid()) {
            if (!TextUtils.isEmpty(nativeAction) && (nativeAction.equals("fourVerify") || nativeAction.equals
                    ("idCard"))) {
                if (loanSWHJ.getAmount() > 0) {
                    addSubmittedSwhjCard(loanSWHJ);
                } else if (loanSWHJ.isIsOldUser() && loanSWHJ.getCreditLimit() > 1000) {
                    addIndicatorCard(loanSWHJ);
                } else {
                    addNewSwhjCard(loanSWHJ);
                }
            } else if (loanSWHJ.isIsOldUser() && loanSWHJ.getCreditLimit() > 1000) {
                addIndicatorCard(loanSWHJ);
            } else {
                addNewSwhjCard(loanSWHJ);
            }
        } else {
            if (loanSWHJ.isIsOldUser() && loanSWHJ.getCreditLimit() > 1000) {
                addIndicatorCard(loanSWHJ);
            } else {
                addNewSwhjCard(loanSWHJ);
            }
        }

        // The FQ card follows the SWHJ card, so it is inserted below it and above the trailing
        // fixed child.
        if (loanFQ.isIsValid()) {
            if (!TextUtils.isEmpty(nativeAction) && (nativeAction.equals("fourVerify") || nativeAction.equals("idCard")
            )) {
                if (loanFQ.getAmount() > 0) {
                    addSubmittedFqCard(loanFQ);
                } else if (loanFQ.isIsCanApply()) {
                    addNewFqCard(loanFQ);
                } else if (loanFQ.isVisible()) {
                    addLockedFqCard(loanFQ);
                }
            } else if (loanFQ.isIsCanApply()) {
                addNewFqCard(loanFQ);
            } else if (loanFQ.isVisible()) {
                addLockedFqCard(loanFQ);
            }

        } else {
            if (loanFQ.isIsCanApply()) {
                addNewFqCard(loanFQ);
            } else if (loanFQ.isVisible()) {
                addLockedFqCard(loanFQ);
            }
        }
        // As in showStartLoan, the guide icon is set only while tab 0 is current.
        MainActivity parent = (MainActivity) getActivity();
        if (parent.tabHost.getCurrentTab() == 0) {
            parent.getLeftImageView().setVisibility(View.VISIBLE);
            parent.getLeftImageView().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("web_activity_link", String
                            .format(AppConfig.urlFormat, AppConfig.apiHost) + "/static/modules/home/faq/faqApplyAdvice_6" +
                            ".html");
                    intent.putExtra("web_activity_title", "借款攻略");
                    startActivity(intent);
                }
            });

        }


    }


    /**
     * Per-response state that click handlers read when clicked. targetAction holds the next-step
     * button's native action or URL and is null when the button should do nothing. nativeAction is
     * the first step's native action and is cleared at the start of each status response. refId is
     * the current loan id, used for details, cancellation and the NCO flag. tipText holds the last
     * link label.
     */
    String targetAction;
    String nativeAction;
    String nativeActionUrl;
    String refId;
    String tipUrl;
    String tipText;


    /**
     * Product data from the last status response; both are null until the first response arrives,
     * and of the card builders only addNewSwhjCard accepts a null loan.
     */
    LoanFQ loanFQ;
    LoanSWHJ loanSWHJ;

    /**
     * Single-step view for the remaining native actions. The button shows the server label, spaced
     * out when shorter than five characters, so ABC becomes A B C. The hint is built from the tip
     * and depends on tipUrl; without one, the tip with its break tags stripped is shown, or an
     * empty hint if there is no tip.
     */
    void showNativeActionStatus(LoanStatusSteps steps) {
        targetAction = null;
        final LoanStatusInfo info = steps.getObject().getSteps().get(0);
        nativeAction = info.getBtnInfo().getNativeAction();
        String action = info.getBtnInfo().getBtnText();
        StringBuffer sBuffer = new StringBuffer();
        int len = action.length();
        if (len < 5) {
            for (int i = 0; i < len; i++) {
                if (i != len - 1) {
                    sBuffer.append(action.charAt(i) + " ");
                } else {
                    sBuffer.append(action.charAt(i));
                }
            }
            action = sBuffer.toString();
        }
        logoImage.setVisibility(View.VISIBLE);
        loanActionButton.setVisibility(View.VISIBLE);

        loanActionButton.setBackgroundResource(R.drawable.btn_start_loan);
        loanActionButton.setText(action);

        loanHintText.setVisibility(View.VISIBLE);


        // The tip is made to end in the four-character link label, which is appended unless the
        // tip already contains it. The last four characters are then split off as the label, so a
        // 12-character result gives an 8-character visible hint and a 4-character link.
        if (!TextUtils.isEmpty(info.getBtnInfo().getTipUrl())) {
            StringBuffer tips = new StringBuffer(info.getBtnInfo().getTip().replaceAll("<br/>", "").replaceAll
                    ("</br>", "").replaceAll("<br>", ""));
            if (tips.toString().contains("将很快到账")) {
                tips.append("查看详情");
            } else if (tips.toString().contains("查看详情")) {
            } else {
                tips.append("查看详情");
            }
            String subTips = tips.substring(0, tips.length() - 4);
            // Loan-detail routes are not opened as a web link; the hint drops its full stops, and
            // the toolbar title opens the contract screen for refId instead.
            if (info.getBtnInfo().getTipUrl().contains("#/loan/SWHJ") || info.getBtnInfo().getTipUrl().contains
                    ("#/loan/FQ")) {
                loanHintText.setText(subTips.replace("。", ""));
                ((MainActivity) getActivity()).getLeftTitleView().setVisibility(View.VISIBLE);
                ((MainActivity) getActivity()).getLeftTitleView().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openLoanDetail(refId);
                    }
                });
            } else {
                loanHintText.setText(subTips);

                tipText = tips.substring(tips.length() - 4, tips.length());
                Paint paintTxt = new Paint();
                paintTxt.setTextSize(loanHintText.getTextSize());
                // Only the label is clickable. A relative tip URL gets the API host and app
                // parameters, an absolute http one is kept as it is, and the label becomes the
                // page title.
                SpannableString linkStr = new SpannableString(tipText.trim());
                linkStr.setSpan(new ColorClickableSpan(getResources().getColor(R.color.textNormal), getResources().getColor(R
                        .color.colorPrimary), getResources().getColor(R.color.white)) {
                    @Override
                    public void onClick(View view) {
                        super.onClick(view);
                        Intent intent = new Intent(LoanFragment.this.getActivity(), WebViewActivity.class);
                        Bundle bundle = new Bundle();
                        String url = info.getBtnInfo().getTipUrl();
                        if (!url.startsWith("http")) {
                            url = String.format(AppConfig.urlFormat, AppConfig.apiHost) + AppUtils.appendParams(url, LoanFragment.this.getActivity());
                        }
                        bundle.putString("web_activity_link", url);
                        bundle.putString("web_activity_title", tipText);
                        bundle.putString("page_from", "loan_list");
                        intent.putExtras(bundle);
                        LoanFragment.this.startActivity(intent);
                    }
                }, 0, tipText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                loanHintText.append(linkStr);
                // Clickable spans in a TextView only react when a movement method is set.
                loanHintText.setMovementMethod(new LinkMovementHelper());
                loanHintText.setLongClickable(false);
                if (!TextUtils.isEmpty("")) {
                    loanHintText.append("");
                }
            }
        } else if (!TextUtils.isEmpty(info.getBtnInfo().getTip())) {
            loanHintText.setText(info.getBtnInfo().getTip().replaceAll("<br/>", "")
                    .replaceAll("</br>", "").replaceAll("<br>", ""));
        } else {
            loanHintText.setText("");
        }
        // This label marks a fresh loan, so loanLoaded is cleared and a pending start from
        // handleLoanEvent may go ahead.
        if (info.getBtnInfo().getBtnText().equals("现在借款")) {
            loanLoaded = false;
        }
    }

    /**
     * Multi-step view: resizes the list to fit the number of steps, sets up the next-step button
     * for the first step that has started but not finished, then hands all steps to
     * LoanStepsAdapter. Steps before that one are skipped and the loop stops after it; if no step
     * qualifies, the button keeps its previous text and listener.
     */
    void showStepList(final LoanStatusSteps steps) {

        // The reset is chosen by which layout was shown last: a visible reapply button means
        // updateEmptyState's layout, whose reset also hides the card list.
        if (reLoanButton.getVisibility() == View.VISIBLE) {
            updateEmptyState(false);
        } else {
            updateRejectState(false);
        }

        actionUrl = "";

        webLayout.setVisibility(View.GONE);
        swipeRefresh.setVisibility(View.VISIBLE);

        int step = steps.getObject().getSteps().size();

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) newLoanList.getLayoutParams();

        // Height grows per step with a divisor of 7.5 below four steps, 8 at four and 9.3 above,
        // so rows get shorter as the count rises. For screenHeight 1500, 3 steps and dimens 20, 28
        // and 4 of 40, 56 and 8 px: 600 + (200 - 40) = 760, minus (200 - 56) / 2 - 8 = 64, gives
        // 696.
        if (step < 4) {
            params.height = (int) (AppConfig.screenHeight * step / 7.5 + (AppConfig.screenHeight / 7.5 - getResources()
                    .getDimensionPixelSize(R.dimen.public_space_value_20)));
            params.height = (int) (params.height - ((AppConfig.screenHeight / 7.5 - getResources().getDimensionPixelSize(R.dimen.public_space_value_28))
                    / 2 - getResources().getDimensionPixelSize(R.dimen.public_space_value_4)));
        } else if (step == 4) {
            params.height = (int) (AppConfig.screenHeight * step / 8 + (AppConfig.screenHeight / 8 - getResources()
                    .getDimensionPixelSize(R.dimen.public_space_value_20)));
            params.height = (int) (params.height - ((AppConfig.screenHeight / 8 - getResources().getDimensionPixelSize(R.dimen.public_space_value_28))
                    / 2 - getResources().getDimensionPixelSize(R.dimen.public_space_value_4)));
        } else {
            params.height = (int) (AppConfig.screenHeight * step / 9.3 + (AppConfig.screenHeight / 9.3 - getResources()
                    .getDimensionPixelSize(R.dimen.public_space_value_20)));
            params.height = (int) (params.height - ((AppConfig.screenHeight / 9.3 - getResources().getDimensionPixelSize(R.dimen.public_space_value_28))
                    / 2 - getResources().getDimensionPixelSize(R.dimen.public_space_value_4)));
        }

        params.topMargin = 0;
        params.bottomMargin = 0;
        newLoanList.setLayoutParams(params);
        for (int i = 0; i < step; i++) {
            final LoanStatusInfo info = steps.getObject().getSteps().get(i);
            if (info.getStarted() != null && info.getFinished() == null) {

                // The NCO dialog opens once per loan: whichever choice is made, the flag is stored
                // under the refId key. Confirming submits through submitRequest; the other choice
                // cancels the loan.
                if (info.getBtnInfo().isNco() && !PrefsUtils.getBoolean(getActivity(), refId, false)) {
                    DialogUtils.showNcoDialog(getActivity(), false, new SelectCallback() {
                        @Override
                        public void onSelect(String select) {
                            PrefsUtils.putBoolean(getActivity(), refId, true);
                            submitRequest();
                        }
                    }, new SelectCallback() {
                        @Override
                        public void onSelect(String action) {
                            PrefsUtils.putBoolean(getActivity(), refId, true);
                            cancelLoan(refId);
                        }
                    });
                }
                String action = info.getBtnInfo().getBtnText();
                StringBuffer sBuffer = new StringBuffer();
                int len = action.length();
                if (len < 5) {
                    for (int j = 0; j < len; j++) {
                        if (j != len - 1) {
                            sBuffer.append(action.charAt(j) + " ");
                        } else {
                            sBuffer.append(action.charAt(j));
                        }
                    }
                    action = sBuffer.toString();
                }
                newStepButton.setText(action);
            } else {
                continue;
            }

            // The loan-detail title link appears only for new-flow steps that have a tip URL;
            // otherwise it is hidden.
            if (!TextUtils.isEmpty(info.getBtnInfo().getTipUrl()) && !steps.getObject().isOldFlow()) {
                tipUrl = info.getBtnInfo().getTipUrl();
                ((MainActivity) getActivity()).getLeftTitleView().setVisibility(View.VISIBLE);
                ((MainActivity) getActivity()).getLeftTitleView().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openLoanDetail(refId);
                    }
                });
            } else {
                ((MainActivity) getActivity()).getLeftTitleView().setVisibility(View.GONE);
            }
            // A default style with neither URL nor native action gets the enabled-look drawable
            // and a null targetAction. No new listener is set, and an earlier listener does
            // nothing, because each one checks targetAction when clicked.
            if (steps.getObject().getBtnStyle().equals("default") && TextUtils.isEmpty(info.getBtnInfo().getActionUrl())
                    && TextUtils.isEmpty(info.getBtnInfo().getNativeAction())) {
                LoanStatusInfo.btnStyle = "";
                newStepButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selfie_button_enable));
                targetAction = null;
            } else {
                newStepButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selfie_button));
                LoanStatusInfo.btnStyle = steps.getObject().getBtnStyle();
                if (!TextUtils.isEmpty(info.getBtnInfo().getNativeAction())) {
                    targetAction = info.getBtnInfo().getNativeAction();
                    nativeActionUrl = info.getBtnInfo().getActionUrl();
                    // Native actions map to screens: selfie to face auth, fourVerify and phoneAuth
                    // to AuthNecessaryActivity (phoneAuth with noQuickCredit), idCard to the
                    // identity form, bandCard to card binding, sign to signing, and moreAuth to
                    // tab 1. fourVerify and phoneAuth add the fq extra when the response has an FQ
                    // loan with a refId; unknown actions do nothing.
                    newStepButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!TextUtils.isEmpty(targetAction)) {
                                if (targetAction.equals("selfie")) {
                                    Intent intent = new Intent(getActivity(), FaceAuthActivity.class);
                                    startActivity(intent);
                                } else if (targetAction.equals("fourVerify")) {
                                    Intent intent = new Intent(getActivity(), AuthNecessaryActivity.class);
                                    if (steps.getObject().getLoanFQ() != null && !TextUtils.isEmpty(steps.getObject()
                                            .getLoanFQ().getRefId())) {
                                        intent.putExtra("fq", true);
                                    }
                                    startActivity(intent);
                                } else if (targetAction.equals("idCard")) {
                                    Intent intent = new Intent(getActivity(), PersonInfoActivity.class);
                                    intent.putExtra("activity", "fourVerify");
                                    startActivity(intent);
                                } else if (targetAction.equals("bandCard")) {
                                    Intent intent = new Intent(getActivity(), PersonBindCardActivity.class);
                                    intent.putExtra("pageForm", "tab1");
                                    startActivity(intent);
                                } else if (targetAction.equals("sign")) {
                                    Intent intent = new Intent(getActivity(), SignActivity.class);
                                    startActivity(intent);
                                } else if (targetAction.equals("moreAuth")) {
                                    ((MainActivity) getActivity()).tabHost.setCurrentTab(1);
                                } else if (targetAction.equals("phoneAuth")) {
                                    Intent intent = new Intent(getActivity(), AuthNecessaryActivity.class);
                                    intent.putExtra("noQuickCredit", true);
                                    if (steps.getObject().getLoanFQ() != null && !TextUtils.isEmpty(steps.getObject()
                                            .getLoanFQ().getRefId())) {
                                        intent.putExtra("fq", true);
                                    }
                                    startActivity(intent);
                                }
                            }
                        }
                    });
                } else if (!TextUtils.isEmpty(info.getBtnInfo().getActionUrl())) {
                    // The URL is prefixed with the API host; protocol pages get caBack, and the
                    // title is the button text or, when that is empty, the last tipText.
                    targetAction = info.getBtnInfo().getActionUrl();
                    newStepButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!TextUtils.isEmpty(targetAction)) {
                                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                                Bundle bundle = new Bundle();
                                String url = String.format(AppConfig.urlFormat, AppConfig.apiHost) + AppUtils.appendParams(targetAction, getActivity());
                                bundle.putString("web_activity_link", url);
                                if (targetAction.contains("#/loan/protocol")) {
                                    bundle.putBoolean("caBack", true);
                                }
                                bundle.putString("web_activity_title", !TextUtils.isEmpty(info.getBtnInfo().getBtnText())
                                        ? info
                                        .getBtnInfo().getBtnText() : tipText);
                                bundle.putString("page_from", "loan_list");
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        }
                    });
                } else {
                    targetAction = null;
                }
            }
            // Only the first started, unfinished step configures the button.
            break;
        }
        newLoanList.setAdapter(new LoanStepsAdapter(getActivity(), steps.getObject().getSteps(), steps.getObject()
                .isOldFlow()));
    }

    /**
     * Volatile because handleLoanEvent's background thread polls it while the network callbacks
     * write it.
     */
    volatile boolean loading = false;

    /**
     * Chooses the view for a status response from its steps. Null means there is no active
     * process, so the web area shows either the FQ apply layout (a redirect URL containing
     * canApply) or the rejection layout. One step means a single status page chosen by style and
     * native action; more than one means the step list. Beforehand it resets per-response state,
     * hides the toolbar icon and title, and renames tab 0 to borrowing.
     */
    void applyLoanStatus(LoanStatusSteps steps) {
        isFq = false;
        refId = steps.getObject().getRefId();

        // A funded loan prompts a store rating unless the funding was for a renewal;
        // promptMarketReview keys the prompt on the loan id.
        if ("Funded".equals(steps.getObject().getLoanStatus())) {
            if (!steps.getObject().isContinueFunded()) {
                promptMarketReview(refId);
            }
        }
        tipUrl = null;
        ((MainActivity) getActivity()).getLeftImageView().setVisibility(View.GONE);
        ((MainActivity) getActivity()).getLeftTitleView().setVisibility(View.GONE);
        MainActivity parent = (MainActivity) getActivity();
        parent.getTabNames()[0] = "借款";
        parent.updateFirstTabTitle();
        if (steps.getObject().getSteps() == null) {
            logoImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.evlemex_sad));

            String redirectUrl = steps.getObject().getRedirectUrl();

            // Only the redirect URL decides between the FQ apply layout and the rejection layout
            // when the response has no steps.
            if (!TextUtils.isEmpty(redirectUrl) && redirectUrl.contains("canApply")) {
                showFqSteps(steps);
            } else {
                showRejectedSteps(steps);
            }

            webLayout.setVisibility(View.VISIBLE);
            loanActionButton.setVisibility(View.GONE);
            loanHintText.setVisibility(View.GONE);
            logoImage.setVisibility(View.VISIBLE);
            swipeRefresh.setVisibility(View.INVISIBLE);
            targetAction = null;
            LoanStatusInfo.btnStyle = "";
        } else if (steps.getObject().getSteps().size() == 1) {
            ((MainActivity) getActivity()).getLeftTitleView().setVisibility(View.GONE);
            // Same choice of reset as in showStepList, based on whether the reapply button is
            // showing.
            if (reLoanButton.getVisibility() == View.VISIBLE) {
                updateEmptyState(false);
            } else {
                updateRejectState(false);
            }
            swipeRefresh.setVisibility(View.INVISIBLE);
            webLayout.setVisibility(View.VISIBLE);

            // Warning or severe styles mean repayment, so the tab is renamed. This check runs
            // before the native-action checks and wins when both apply; a normal style with no
            // native action changes nothing but the logo.
            if ("warning".equals(steps.getObject().getBtnStyle()) || "severe".equals(steps.getObject().getBtnStyle())) {
                showButtonStatus(steps);
                parent.getTabNames()[0] = "还款";
                parent.updateFirstTabTitle();
            } else if (!TextUtils.isEmpty(steps.getObject().getSteps().get(0)
                    .getBtnInfo().getNativeAction()) && (steps.getObject().getSteps().get(0)
                    .getBtnInfo().getNativeAction().equals("fourVerify") || steps.getObject()
                    .getSteps().get(0)
                    .getBtnInfo().getNativeAction().equalsIgnoreCase("applyLoan")
                    || steps.getObject()
                    .getSteps().get(0)
                    .getBtnInfo().getNativeAction().equalsIgnoreCase("idCard"))) {
                // nativeAction must be set before showLoanSteps reads it to decide on submitted
                // cards; only the exact fourVerify and idCard values count there, not applyLoan.
                nativeAction = steps.getObject()
                        .getSteps().get(0)
                        .getBtnInfo().getNativeAction();
                showLoanSteps(steps);
            } else if (!TextUtils.isEmpty(steps.getObject().getSteps().get(0)
                    .getBtnInfo().getNativeAction())) {
                showNativeActionStatus(steps);
            }
            logoImage.setImageDrawable(getResources().getDrawable(R.drawable.tab_loan_logo));

        } else {
            showStepList(steps);
        }
    }


    /**
     * Confirms the pending submission after the NCO dialog. A 200 response with a body reloads the
     * status, and both success and failure close the progress dialog.
     */
    void submitRequest() {
        DialogUtils.showProgress(getActivity(), "提交中...");
        AppUtils.getApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost), PrefsUtils.getString(getActivity(), "cbtk", ""))
                .submitConfirm().enqueue(new CookieCallBack<BasicResponse>(getActivity()) {
            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                super.onResponse(call, response);
                DialogUtils.dismissProgress();
                if (response.code() == 200 && response
                        .body() != null) {
                    loadLoanStatus();
                }
            }

            @Override
            public void onFailure(Call<BasicResponse> call, Throwable t) {
                super.onFailure(call, t);
                DialogUtils.dismissProgress();
            }
        });
    }

    /**
     * Fetches the status after remembering which area was visible, so that area can be shown again
     * if the request fails: 1 for webLayout, which takes precedence, 2 for the card list, and 0
     * otherwise, meaning the step list.
     */
    void loadLoanStatus() {
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            DialogUtils.showAlertDialog(getActivity(), "", "网络不可用", "确定", "", 0, 0, false, null, null);
            return;
        }
        int loadingState = 0;
        loading = true;
        if (webLayout.getVisibility() == View.VISIBLE) {
            loadingState = 1;
        } else if (chooseRefreshLayout.getVisibility() == View.VISIBLE) {
            loadingState = 2;
        }

        // When the step list is hidden, having no cards (only the fixed child left) brings up the
        // full-screen progress; with cards, the card list stays visible under its spinner.
        // webLayout is hidden in both cases.
        if (swipeRefresh.getVisibility() != View.VISIBLE) {
            if (chooseLayout.getChildCount() == 1) {
                progressBarLayout.setVisibility(View.VISIBLE);
                chooseRefreshLayout.setVisibility(View.GONE);
            } else {
                chooseRefreshLayout.setVisibility(View.VISIBLE);
            }
            webLayout.setVisibility(View.GONE);
        }

        swipeRefresh.setRefreshing(true);
        chooseRefreshLayout.setRefreshing(true);
        // The pull listener on swipeRefresh is attached once, during the first load.
        if (!refreshListenerSet) {
            refreshListenerSet = true;
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadLoanStatus();
                }
            });
        }
        final int loadingStateBackup = loadingState;
        AppUtils.getApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost),
                PrefsUtils.getString(getActivity(), "cbtk", "")).getLoanStatus()
                .enqueue(new CookieCallBack<LoanStatusSteps>(getActivity()) {
                    @Override
                    public void onResponse(Call<LoanStatusSteps> call, Response<LoanStatusSteps> response) {
                        super.onResponse(call, response);
                        // Spinners stop and loading is cleared before parsing, so an exception in
                        // applyLoanStatus does not leave them running or keep handleLoanEvent
                        // waiting.
                        progressBarLayout.setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);
                        chooseRefreshLayout.setRefreshing(false);
                        loading = false;
                        // Any exception while applying the status is caught, the area shown before
                        // the request is made visible again and a short message is shown.
                        try {
                            nativeAction = null;
                            // Ignores responses that arrive after the fragment lost its context or
                            // while the activity is finishing.
                            if (LoanFragment.this.getContext() == null || LoanFragment.this.getActivity().isFinishing()) {
                                return;
                            }
                            LoanStatusSteps steps = response.body();
                            if (steps != null) {
                                // Cards are cleared before applyLoanStatus rebuilds them, and the
                                // response is copied into fields first because the show* methods
                                // and click handlers read it from there.
                                clearLoanCards();
                                chooseRefreshLayout.setVisibility(View.GONE);
                                idcardEmpty = steps.getObject().isIdcardEmpty();
                                userLevel = steps.getObject().getUserLevel();
                                continueLoan = steps.getObject().isContinueLoan();
                                loanLoaded = true;
                                loanSWHJ = steps.getObject().getLoanSWHJ();
                                quickCredit = loanSWHJ.isIsQuickCredit();
                                EvleMexApplication.quickCredit = quickCredit;
                                loanFQ = steps.getObject().getLoanFQ();

                                applyLoanStatus(steps);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showAreaBeforeRequest();
                            if (LoanFragment.this.getActivity() != null) {
                                Toast.makeText(LoanFragment.this.getActivity(), "加载失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<LoanStatusSteps> call, Throwable t) {

                        progressBarLayout.setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);
                        chooseRefreshLayout.setRefreshing(false);
                        showAreaBeforeRequest();
                        loading = false;
                        super.onFailure(call, t);

                    }

                    // Restores the area recorded in loadingStateBackup; any value other than 0 or
                    // 1 restores the card list.
                    private void showAreaBeforeRequest() {
                        if (loadingStateBackup == 0) {
                            swipeRefresh.setVisibility(View.VISIBLE);
                        } else if (loadingStateBackup == 1) {
                            webLayout.setVisibility(View.VISIBLE);
                        } else {
                            chooseRefreshLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }


    @Override
    public void onResume() {
        super.onResume();
        refreshLoanState();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Without a token it shows the logged-out start screen locally and makes no request. With a
     * token it may open the notice popup first, then loads the status.
     */
    private void refreshLoanState() {
        if (TextUtils.isEmpty(PrefsUtils.getString(getActivity().getApplicationContext(), "cbtk", ""))) {
            webLayout.setVisibility(View.VISIBLE);
            loanActionButton.setBackgroundResource(R.drawable.btn_start_loan);
            loanActionButton.setText(getResources().getString(R.string.start_loan));
            loanActionButton.setVisibility(View.VISIBLE);
            SpannableString ss = new SpannableString(getString(R.string.start_loan_hint));
            ForegroundColorSpan span1 = new ForegroundColorSpan(getResources().getColor(R.color.orange));
            ss.setSpan(span1, 11, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            loanHintText.setText(ss);
            loanHintText.setVisibility(View.VISIBLE);
            swipeRefresh.setVisibility(View.INVISIBLE);
            bottomLayout.setVisibility(View.GONE);

            updateRejectState(false);

            logoImage.setImageDrawable(getResources().getDrawable(R.drawable.tab_loan_logo));
            logoImage.setVisibility(View.VISIBLE);
            showStartLoan();
        } else {
            // noticeChecked is set before the request and never cleared here, so the notice check
            // runs at most once and is skipped while another dialog is showing.
            if (!AppConfig.noticeChecked && !DialogUtils.dialogShowing) {
                AppConfig.noticeChecked = true;
                checkPopupDialog();
            }
            loadLoanStatus();
        }
    }

    /**
     * Scans the notices from last to first and shows the first match, that is the last entry in
     * the list whose isShowDialog is true; a null body or no such entry shows nothing.
     */
    void checkPopupDialog() {
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            DialogUtils.showAlertDialog(getActivity(), "", "网络不可用", "确定", "", 0, 0, false, null, null);
            return;
        }
        AppUtils.getApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost),
                PrefsUtils.getString(getActivity(), "cbtk", "")).getNotices()
                .enqueue(new CookieCallBack<List<Map<String, Object>>>(getActivity()) {
                    @Override
                    public void onResponse(Call<List<Map<String, Object>>> call, Response<List<Map<String, Object>>> response) {
                        super.onResponse(call, response);
                        List<Map<String, Object>> result = response.body();
                        if (result != null) {
                            Map<String, Object> data = null;
                            for (int i = result.size() - 1; i >= 0; i--) {
                                Map<String, Object> map = result.get(i);
                                if (map.get("isShowDialog") != null &&
                                        (Boolean) map.get("isShowDialog")) {
                                    data = map;
                                    break;
                                }
                            }
                            if (data != null) {
                                DialogUtils.showNoticeDialog(LoanFragment.this.getActivity(), data);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Map<String, Object>>> call, Throwable t) {
                        super.onFailure(call, t);

                    }
                });
    }

    /**
     * Replays a start-loan request once loading settles. After 500 ms a thread polls loading every
     * 500 ms and gives up after 20 polls (count rises by 10 to 200), about 10 s, then messages the
     * handler. The handler is bound to the looper of the calling thread and does nothing while
     * loanLoaded is true. An FQ-marked extra opens the FQ choice for a valid, applicable FQ loan;
     * anything else opens the SWHJ flow for a valid SWHJ loan, by amount for returning users above
     * 1000.
     */
    void handleLoanEvent(final MessageEvent messageEvent) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (loanLoaded) {
                    return;
                }
                String limitedWebTitle = (String) messageEvent.getExtra();
                if (!TextUtils.isEmpty(limitedWebTitle) && (limitedWebTitle.equals("限小分期使用") || limitedWebTitle
                        .equals
                                ("小分期"))) {
                    if (loanFQ != null && loanFQ.isIsValid()
                            && loanFQ.isIsCanApply()) {
                        Intent intent = new Intent(getActivity(), ChooseActivity.class);
                        intent.putExtra("fq", true);
                        startActivity(intent);
                    }
                } else if (loanSWHJ != null && loanSWHJ.isIsValid()) {
                    if (loanSWHJ.isIsOldUser() && loanSWHJ.getCreditLimit() > 1000) {
                        Intent intent = new Intent(getActivity(), ChooseMoneyActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), ChooseActivity.class);
                        intent.putExtra("swhj", true);
                        startActivity(intent);
                    }
                }

            }
        };

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        int count = 0;

                        while (loading && count < 200) {
                            count += 10;
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        handler.sendEmptyMessage(1);
                    }
                }).start();
            }
        }, 500);

    }

    @Override
    public void onEvent(MessageEvent event) {
        // The first three types are handled only when isAdded() holds; the other three are always
        // handled.
        if (isAdded() && null != event && "closeWindow".equals(event.getType())) {
            closeWindow();
        } else if (isAdded() && null != event && "selfie".equals(event.getType())) {
            startActivity(new Intent(getActivity(), SelfPhotoActivity.class));
        } else if (isAdded() && "reload_first_tab".equals(event.getType())) {
            refreshLoanState();
        } else if ("refresh_first_tab_webview".equals(event.getType())) {
            refreshLoanState();
        } else if ("set_start_loan".equals(event.getType())) {
            handleLoanEvent(event);
        } else if ("set_start_check_can_loan".equals(event.getType())) {
            handleLoanEvent(event);
        }
    }


    /**
     * Handles requests from the web bridge. A non-null callback replaces AppConfig.jsCallback,
     * which the location listener and the card-scan result use later; geoLocation answers through
     * sendLocation and debitCard starts the scanner. A container without a callback leaves the
     * previous one in place.
     */
    public void onEvent(JsCallBackContainer jsCallBackContainer) {
        if (jsCallBackContainer != null && jsCallBackContainer.getJsCallback() != null) {
            AppConfig.jsCallback = jsCallBackContainer.getJsCallback();
        }
        if (jsCallBackContainer != null && !TextUtils.isEmpty(jsCallBackContainer.getType())) {
            if ("geoLocation".equals(jsCallBackContainer.getType())) {
                sendLocation(jsCallBackContainer.getJsCallback());
            } else if ("debitCard".equals(jsCallBackContainer.getType())) {
                openCardScanner();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 99 is the request code openCardScanner uses; the scanned number goes to the stored web
        // callback as a plain string, without the JSON escaping used for locations.
        if (requestCode == 99) {
            if (data != null && data.hasExtra("io.card.payment.scanResult")) {
                CreditCard scanResult = data.getParcelableExtra("io.card.payment.scanResult");
                String resultStr;
                if (scanResult != null) {
                    resultStr = "Card Number: " + scanResult.cardNumber + "\n";
                    try {
                        AppConfig.jsCallback.apply(new Object[]{scanResult.cardNumber});
                    } catch (JsCallback.JsCallbackException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Starts card.io for the number only: expiry, CVV and postal code are neither scanned nor
     * required, manual entry and the confirmation screen are suppressed and the logo is hidden, so
     * the result comes back right after a scan.
     */
    private void openCardScanner() {
        Intent scanIntent = new Intent(getActivity(), CardIOActivity.class);
        scanIntent.putExtra("io.card.payment.requireExpiry", false);
        scanIntent.putExtra("io.card.payment.scanExpiry", false);
        scanIntent.putExtra("io.card.payment.requireCVV", false);
        scanIntent.putExtra("io.card.payment.hideLogo", true);
        scanIntent.putExtra("io.card.payment.keepApplicationTheme", false);
        scanIntent.putExtra("io.card.payment.intentSenderIsPayPal", false);
        scanIntent.putExtra("io.card.payment.requirePostalCode", false);
        scanIntent.putExtra("io.card.payment.suppressManual", true);
        scanIntent.putExtra("io.card.payment.suppressConfirmation", true);
        startActivityForResult(scanIntent, 99);
    }

    private void closeWindow() {

    }

    /**
     * Fetches the loan record for refId and opens the FQ contract screen when its loan style
     * equals the FQ label, otherwise the SWHJ one, passing the whole response as a serializable
     * extra. A null body just closes the progress dialog.
     */
    void openLoanDetail(String refId) {
        DialogUtils.showProgress(getActivity(), "获取中...");
        AppUtils.getApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost),
                PrefsUtils.getString(getActivity(), "cbtk", "")).getLoanRecord(refId)
                .enqueue(new CookieCallBack<LoanRecordRes>(getActivity()) {
                    @Override
                    public void onResponse(Call<LoanRecordRes> call, Response<LoanRecordRes> response) {
                        super.onResponse(call, response);
                        DialogUtils.dismissProgress();
                        Intent intent;
                        if (response.body() != null) {
                            // The product is decided by comparing the record's loan style text
                            // with a fixed label, not by any id.
                            if (response.body().getLoan().getLoanStyle().equals("小分期借款")) {
                                intent = new Intent(LoanFragment.this.getActivity(), ActivityFQContract.class);
                            } else {
                                intent = new Intent(LoanFragment.this.getActivity(), ActivitySWHJContract.class);
                            }
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("loanRecordRes", response.body());
                            intent.putExtras(bundle);
                            LoanFragment.this.startActivity(intent);
                        }
                    }

                    @Override
                    public void onFailure(Call<LoanRecordRes> call, Throwable t) {
                        super.onFailure(call, t);
                        DialogUtils.dismissProgress();
                    }
                });
    }


    @Override
    public void onDestroyView() {
        // The toolbar is hidden while tab 2 is current, before super.onDestroyView() runs.
        if (((MainActivity) getActivity()).tabHost.getCurrentTab() == 2) {
            ((MainActivity) getActivity()).toolbar.setVisibility(View.GONE);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Not in onDestroyView: a tab switch detaches this fragment and keeps its page.
        stopLocationUpdates();
        super.onDestroy();
    }


    /**
     * Hides the cards behind a progress view while cancelling. A SUCCESS status in any letter case
     * shows the server message, or a default one when that is empty, and reloads; any other
     * result, or a failed request, brings the cards back.
     */
    void cancelLoan(String refId) {
        chooseRefreshLayout.setVisibility(View.GONE);
        progressBarLayout.setVisibility(View.VISIBLE);
        AppUtils.getApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost),
                PrefsUtils.getString(getActivity(), "cbtk", "")).cancelLoan(refId)
                .enqueue(new CookieCallBack<BasicResponse>(getActivity()) {
                    @Override
                    public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                        super.onResponse(call, response);

                        BasicResponse pickResponse = response.body();
                        progressBarLayout.setVisibility(View.GONE);
                        if (pickResponse != null && pickResponse.getStatus().equalsIgnoreCase(
                                "SUCCESS")) {
                            if (!TextUtils.isEmpty(pickResponse.getMsg())) {
                                Toast.makeText(LoanFragment.this.getActivity(), pickResponse.getMsg(), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(LoanFragment.this.getActivity(), "取消成功!", Toast.LENGTH_SHORT).show();
                            }
                            loadLoanStatus();
                        } else {
                            chooseRefreshLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onFailure(Call<BasicResponse> call, Throwable t) {
                        super.onFailure(call, t);
                        chooseRefreshLayout.setVisibility(View.VISIBLE);
                        progressBarLayout.setVisibility(View.GONE);
                    }
                });
    }
}
