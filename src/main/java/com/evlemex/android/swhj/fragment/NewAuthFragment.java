/*
 * Shows the signed-in user's verification checklist: four core items (phone, identify, personInfo,
 * bankcard) and six optional items (tx, wx, xuexin, alipay, jd, question), each drawn as an item
 * image, a status icon and a status label. On every resume with a non-empty saved cbtk preference,
 * checkPhoneCertThen queries the cert_phone redirect, and only a 200 reply goes on to
 * loadAuthStatus, which repaints every item from the server's two status lists and fills the flags
 * the tap handlers read later. With no cbtk, resetAuthViews paints the signed-out look instead.
 * setupListeners routes each tap: no cbtk opens LoginActivity, a locked account blocks the four
 * core items with an alert, and otherwise checkPersonInfoThen asks the server whether personal
 * info exists before the item's own screen opens. The alipay item also needs storage permission,
 * and onRequestPermissionsResult replays its tap once the permission is granted.
 */
package com.evlemex.android.swhj.fragment;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlemex.android.swhj.ActivityAllPersonInfo;
import com.evlemex.android.swhj.AlipayActivity;
import com.evlemex.android.swhj.AlipayResult;
import com.evlemex.android.swhj.AlipayWebViewActivity;
import com.evlemex.android.swhj.EvleMexApplication;
import com.evlemex.android.swhj.CommunicationAuthActivity;
import com.evlemex.android.swhj.FaceAuthActivity;
import com.evlemex.android.swhj.LoginActivity;
import com.evlemex.android.swhj.MainActivity;
import com.evlemex.android.swhj.PersonBindCardActivity;
import com.evlemex.android.swhj.PersonInfoActivity;
import com.evlemex.android.swhj.PhoneAuthResultActivty;
import com.evlemex.android.swhj.PhoneAuthStepOneActivity;
import com.evlemex.android.swhj.R;
import com.evlemex.android.swhj.WebViewActivity;
import com.evlemex.android.swhj.callback.ActionCallback;
import com.evlemex.android.swhj.dto.AuthInfo;
import com.evlemex.android.swhj.dto.AuthResponse;
import com.evlemex.android.swhj.dto.BasicResponse;
import com.evlemex.android.swhj.dto.MercuryRequest;
import com.evlemex.android.swhj.dto.MercuryResponse;
import com.evlemex.android.swhj.task.ApiService;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.PermissionHelper;
import com.evlemex.android.swhj.utils.PrefsUtils;
import com.evlemex.android.swhj.view.TouchLinearLayout;

import java.util.ArrayList;

import library.activity.CertResultActivity;
import library.activity.JdActivity;
import library.activity.XueXinActivity;
import library.common.data.SharedData;

import retrofit2.Call;
import retrofit2.Response;

/**
 * State falls into three groups: view references bound in onActivityCreated, status flags written
 * by loadAuthStatus and checkPhoneCertThen and read by the tap handlers, and the permission pieces
 * used by the alipay item. Flags change only inside network callbacks or resetAuthViews, so a tap
 * acts on whatever the last completed reply left behind, not on a fresh query of its own.
 */
public class NewAuthFragment extends UmengFragment implements View.OnClickListener {
    /**
     * True when the last status load reported a lock. The phone, bankcard, identify and personInfo
     * handlers then show the review alert instead of acting, while the six optional items never
     * read it. resetAuthViews sets it back to false when no cbtk is stored.
     */
    boolean locked = false;
    /**
     * These flags, with contactsAuthed below, are cleared at the start of each status load and set
     * true when the matching option reports "authed" or "submitted". A true flag makes the tap
     * open a result screen instead of starting verification; for example, a jd entry with status
     * "submitted" sets jdAuthed, so the jd tap opens CertResultActivity with the success text.
     */
    boolean alipayAuthed = false;
    boolean jdAuthed = false;
    boolean xuexinAuthed = false;
    /**
     * Copied from each status reply. For an alipay item that is neither authed nor submitted it
     * picks AlipayWebViewActivity over AlipayActivity, and it is also written to SharedData and
     * passed to AlipayResult under "isNewCertAlipay".
     */
    boolean newAlipayAuth = false;
    /**
     * True only when the cert_phone redirect query returned 200 with a supported body. The phone
     * tap uses it to choose the web flow over PhoneAuthStepOneActivity, and checkPersonInfoThen
     * passes it to PersonInfoActivity as "isThirdCertPhone".
     */
    boolean thirdCertPhone = false;
    /**
     * Same rule as the other option flags, but for the "contacts" option, which drives the tx
     * item's views and tap.
     */
    boolean contactsAuthed = false;

    /**
     * Each item has a large image, a status icon and a status label; resetAuthViews and
     * loadAuthStatus are the only methods that repaint them, and the layouts receive the tap
     * handlers.
     */
    RelativeLayout progressBarLayout;
    ImageView phoneAuthImage;
    ImageView phoneAuthSubmitIcon;
    ImageView identifyAuthImage;
    ImageView identifyAuthSubmitIcon;
    ImageView personInfoAuthImage;
    ImageView personInfoAuthSubmitIcon;
    ImageView bankcardAuthImage;
    ImageView bankcardAuthSubmitIcon;
    ImageView txAuthIcon;
    ImageView wechatAuthIcon;
    ImageView xuexinAuthIcon;
    ImageView alipayAuthIcon;
    ImageView jdAuthIcon;
    ImageView questionAuthIcon;
    TouchLinearLayout bankcardAuthLayout;
    TouchLinearLayout phoneAuthLayout;
    TouchLinearLayout identifyAuthLayout;
    TouchLinearLayout personInfoAuthLayout;
    TextView phoneAuthText;
    TextView identifyAuthText;
    TextView personInfoAuthText;
    TextView bankcardAuthText;
    TextView xuexinText;
    TextView wechatText;
    TextView txText;
    TextView alipayText;
    TextView jdText;
    TextView questionText;
    TextView xuexinAuthText;
    TextView wechatAuthText;
    TextView txAuthText;
    TextView alipayAuthText;
    TextView jdAuthText;
    TextView questionAuthText;
    ImageView txImage;
    ImageView wxImage;
    ImageView xuexinImage;
    ImageView alipayImage;
    ImageView jdImage;
    ImageView questionImage;
    TouchLinearLayout txLayout;
    TouchLinearLayout wxLayout;
    TouchLinearLayout xuexinLayout;
    TouchLinearLayout alipayLayout;
    TouchLinearLayout jdLayout;
    TouchLinearLayout questionLayout;

    ScaleAnimation scaleAnimation;
    ObjectAnimator spinAnimator;
    /**
     * Created on the first alipay tap with the current activity, then reused for later checks and
     * for the denial tip in onRequestPermissionsResult.
     */
    private PermissionHelper permissionHelper;
    /**
     * Request code for the storage permission asked for by the alipay tap;
     * onRequestPermissionsResult matches it with the literal 13, so the two values must change
     * together.
     */
    private final int requestCode = 13;
    /**
     * The alipay item's tap; a granted storage permission goes on with it.
     */
    ActionCallback alipayTap;

    /**
     * Kept across view destruction, so onCreateView inflates the layout once and later calls hand
     * back the same tree with whatever paint it already had.
     */
    View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation uses a null parent, so the tree is not attached here; the fragment framework
        // adds the returned view to its container.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_auth_new, null);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume runs after onActivityCreated, so every view field is bound before either branch
        // paints. Signed in, the status load is started from the phone-cert callback rather than
        // alongside it, so thirdCertPhone and AppConfig.phoneCertUrl are refreshed before the new
        // status arrives and any tap after that sees both.
        if (!TextUtils.isEmpty(PrefsUtils.getString(getActivity().getApplicationContext(), "cbtk", ""))) {
            checkPhoneCertThen(new ActionCallback() {
                @Override
                public void execute() {
                    loadAuthStatus();
                }
            });
        } else {
            // Signed out: every item goes back to its not-submitted look and the lock is cleared,
            // so a later sign-in starts from a neutral screen.
            resetAuthViews();
        }
    }

    /**
     * Binds all views from rootView, then attaches the listeners. rootView must already be set by
     * onCreateView(...) or every lookup here throws.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each cast assumes the layout gives that id the named view type; a different type in the
        // layout makes the cast throw here, before any listener is attached.
        progressBarLayout = (RelativeLayout) rootView.findViewById(R.id.progressBarLayout);
        phoneAuthImage = (ImageView) rootView.findViewById(R.id.phoneAuthImg);
        phoneAuthSubmitIcon = (ImageView) rootView.findViewById(R.id.phoneAuth);
        identifyAuthImage = (ImageView) rootView.findViewById(R.id.identifyAuthImg);
        identifyAuthSubmitIcon = (ImageView) rootView.findViewById(R.id.identifyAuth);
        personInfoAuthImage = (ImageView) rootView.findViewById(R.id.personInfoAuthImg);
        personInfoAuthSubmitIcon = (ImageView) rootView.findViewById(R.id.personInfoAuth);
        bankcardAuthImage = (ImageView) rootView.findViewById(R.id.bankcardAuthImg);
        bankcardAuthSubmitIcon = (ImageView) rootView.findViewById(R.id.bankcardAuth);
        txAuthIcon = (ImageView) rootView.findViewById(R.id.txAuth);
        wechatAuthIcon = (ImageView) rootView.findViewById(R.id.wechatAuth);
        xuexinAuthIcon = (ImageView) rootView.findViewById(R.id.xuexinAuth);
        alipayAuthIcon = (ImageView) rootView.findViewById(R.id.alipayAuth);
        jdAuthIcon = (ImageView) rootView.findViewById(R.id.jdAuth);
        questionAuthIcon = (ImageView) rootView.findViewById(R.id.questionAuth);
        bankcardAuthLayout = (TouchLinearLayout) rootView.findViewById(R.id.bankcardAuthLayout);
        phoneAuthLayout = (TouchLinearLayout) rootView.findViewById(R.id.phoneAuthLayout);
        identifyAuthLayout = (TouchLinearLayout) rootView.findViewById(R.id.identifyAuthLayout);
        personInfoAuthLayout = (TouchLinearLayout) rootView.findViewById(R.id.personInfoAuthLayout);
        phoneAuthText = (TextView) rootView.findViewById(R.id.phoneAuthTv);
        identifyAuthText = (TextView) rootView.findViewById(R.id.identifyAuthTv);
        personInfoAuthText = (TextView) rootView.findViewById(R.id.personInfoAuthTv);
        bankcardAuthText = (TextView) rootView.findViewById(R.id.bankcardAuthTv);
        xuexinText = (TextView) rootView.findViewById(R.id.xuexinTv);
        wechatText = (TextView) rootView.findViewById(R.id.wechatTv);
        txText = (TextView) rootView.findViewById(R.id.txTv);
        alipayText = (TextView) rootView.findViewById(R.id.alipayTv);
        jdText = (TextView) rootView.findViewById(R.id.jdTv);
        questionText = (TextView) rootView.findViewById(R.id.questionTv);
        xuexinAuthText = (TextView) rootView.findViewById(R.id.xuexinAuthTv);
        wechatAuthText = (TextView) rootView.findViewById(R.id.wechatAuthTv);
        txAuthText = (TextView) rootView.findViewById(R.id.txAuthTv);
        alipayAuthText = (TextView) rootView.findViewById(R.id.alipayAuthTv);
        jdAuthText = (TextView) rootView.findViewById(R.id.jdAuthTv);
        questionAuthText = (TextView) rootView.findViewById(R.id.questionAuthTv);
        txImage = (ImageView) rootView.findViewById(R.id.txImg);
        wxImage = (ImageView) rootView.findViewById(R.id.wxImg);
        xuexinImage = (ImageView) rootView.findViewById(R.id.xuexinImg);
        alipayImage = (ImageView) rootView.findViewById(R.id.alipayImg);
        jdImage = (ImageView) rootView.findViewById(R.id.jdImg);
        questionImage = (ImageView) rootView.findViewById(R.id.questionImg);
        txLayout = (TouchLinearLayout) rootView.findViewById(R.id.txLayout);
        wxLayout = (TouchLinearLayout) rootView.findViewById(R.id.wxLayout);
        xuexinLayout = (TouchLinearLayout) rootView.findViewById(R.id.xuexinLayout);
        alipayLayout = (TouchLinearLayout) rootView.findViewById(R.id.alipayLayout);
        jdLayout = (TouchLinearLayout) rootView.findViewById(R.id.jdLayout);
        questionLayout = (TouchLinearLayout) rootView.findViewById(R.id.questionLayout);

        // The credit redirect is only requested when signed in; loadCreditRedirect itself skips
        // the network call once AppConfig.creditRedirectUrl already holds a value.
        if (!TextUtils.isEmpty(PrefsUtils.getString(getActivity().getApplicationContext(), "cbtk", ""))) {
            loadCreditRedirect();
        }
        // Listeners are attached last because every handler is set on one of the layout fields
        // bound above; calling this earlier would dereference unbound fields.
        setupListeners();
    }

    /**
     * Every handler is an ActionCallback handed to setHandleDialogListener. Each one first checks
     * for a stored cbtk and opens LoginActivity without one. The real action is wrapped in
     * checkPersonInfoThen, whose second argument tags the item ("phoneAuth", "bindCard",
     * "faceAuth", "personDetail", "tx", "wx", "xuexin", "alipay", "jd", "question") so
     * PersonInfoActivity knows which item sent the user there when personal info is still missing.
     */
    void setupListeners() {

        phoneAuthLayout.setHandleDialogListener(new ActionCallback() {
            @Override
            public void execute() {
                // The four core handlers test locked before anything else, so a locked account
                // never reaches the login check or the server call.
                if (!locked) {
                    if (!TextUtils.isEmpty(PrefsUtils.getString(getActivity(), "cbtk", ""))) {
                        checkPersonInfoThen(new ActionCallback() {
                            @Override
                            public void execute() {
                                // Verified state is read back from the label loadAuthStatus wrote:
                                // a "phone" entry with status "authed" sets the text to "已认证", so
                                // this branch opens PhoneAuthResultActivty with result true. Any
                                // other label, including "已提交" or "已过期", goes on to start
                                // verification.
                                if (phoneAuthText.getText().toString().equals("已认证")) {
                                    Intent intent = new Intent(getActivity(), PhoneAuthResultActivty.class);
                                    intent.putExtra("result", true);
                                    startActivity(intent);
                                } else {
                                    // Without the third-party phone cert the native first step
                                    // opens; with it, WebViewActivity loads
                                    // AppConfig.phoneCertUrl, the link checkPhoneCertThen stored
                                    // from the redirect reply, with back and right-button options
                                    // set and pageForm "tab2".
                                    if (!thirdCertPhone) {
                                        Intent intent = new Intent(getActivity(), PhoneAuthStepOneActivity.class);
                                        startActivity(intent);
                                    } else {

                                        Bundle bundle = new Bundle();
                                        bundle.putString("web_activity_link", AppConfig.phoneCertUrl);
                                        bundle.putString("web_activity_title", getString(R.string.cellphone_cert));
                                        bundle.putBoolean("caBack", true);
                                        bundle.putBoolean("showRight", true);
                                        Intent intent = new Intent(getContext(), WebViewActivity.class);
                                        intent.putExtras(bundle);
                                        intent.putExtra("pageForm", "tab2");
                                        startActivity(intent);
                                    }
                                }
                            }
                        }, "phoneAuth");
                    } else {
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                    }
                } else {
                    // Shown for a locked account; the message says a loan is under review and
                    // verification data cannot be changed, with a single confirm button.
                    DialogUtils.showAlert(getActivity(), "", "借款审核中，不能修改认证信息", "确定", "", 0, 0, false, null, null);
                }
            }
        });

        bankcardAuthLayout.setHandleDialogListener(new ActionCallback() {
            @Override
            public void execute() {
                if (!locked) {
                    if (!TextUtils.isEmpty(PrefsUtils.getString(getActivity(), "cbtk", ""))) {
                        checkPersonInfoThen(new ActionCallback() {
                            @Override
                            public void execute() {
                                // The bankcard item has no done state in this class: once personal
                                // info exists, every tap opens the bind-card screen tagged with
                                // pageForm "tab2".
                                Intent intent = new Intent(getActivity(), PersonBindCardActivity.class);
                                intent.putExtra("pageForm", "tab2");
                                startActivity(intent);
                            }
                        }, "bindCard");
                    } else {
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                    }
                } else {
                    DialogUtils.showAlert(getActivity(), "", "借款审核中，不能修改认证信息", "确定", "", 0, 0, false, null, null);
                }
            }
        });

        identifyAuthLayout.setHandleDialogListener(new ActionCallback() {
            @Override
            public void execute() {
                if (!locked) {
                    // intent stays null on the signed-in path because the callback starts
                    // FaceAuthActivity itself; only the LoginActivity intent reaches the launch
                    // block below, carrying the empty bundle.
                    Intent intent = null;
                    Bundle bundle = new Bundle();
                    if (!TextUtils.isEmpty(PrefsUtils.getString(getActivity(), "cbtk", ""))) {
                        checkPersonInfoThen(new ActionCallback() {
                            @Override
                            public void execute() {
                                Intent intent = new Intent(getActivity(), FaceAuthActivity.class);
                                startActivity(intent);
                            }
                        }, "faceAuth");
                    } else {
                        intent = new Intent(getActivity(), LoginActivity.class);
                    }

                    if (intent != null) {
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                } else {
                    DialogUtils.showAlert(getActivity(), "", "借款审核中，不能修改认证信息", "确定", "", 0, 0, false, null, null);
                }
            }
        });

        personInfoAuthLayout.setHandleDialogListener(new ActionCallback() {
            @Override
            public void execute() {
                if (!locked) {
                    // Same shape as the identify handler: the callback opens ActivityAllPersonInfo
                    // on its own, and the shared launch block only fires for the LoginActivity
                    // intent.
                    Intent intent = null;
                    Bundle bundle = new Bundle();
                    if (!TextUtils.isEmpty(PrefsUtils.getString(getActivity(), "cbtk", ""))) {
                        checkPersonInfoThen(new ActionCallback() {
                            @Override
                            public void execute() {

                                Intent intent = new Intent(getActivity(), ActivityAllPersonInfo.class);
                                startActivity(intent);
                            }
                        }, "personDetail");
                    } else {
                        intent = new Intent(getActivity(), LoginActivity.class);
                    }
                    if (intent != null) {
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                } else {
                    DialogUtils.showAlert(getActivity(), "", "借款审核中，不能修改认证信息", "确定", "", 0, 0, false, null, null);
                }
            }
        });

        // The tx item ignores locked. While contactsAuthed is false the tap opens
        // CommunicationAuthActivity; once the "contacts" option is authed or submitted it only
        // shows CertResultActivity with a success message.
        txLayout.setHandleDialogListener(new ActionCallback() {
            @Override
            public void execute() {
                if (!TextUtils.isEmpty(PrefsUtils.getString(getActivity().getApplicationContext(), "cbtk", ""))) {
                    checkPersonInfoThen(new ActionCallback() {
                        @Override
                        public void execute() {
                            if (!contactsAuthed) {
                                Intent intent = new Intent(getActivity(), CommunicationAuthActivity.class);
                                startActivity(intent);
                            } else {
                                showCertResult(true, "认证成功", "通讯录授权");
                            }
                        }
                    }, "tx");
                } else {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        // No field records the wx item's state, so every tap opens the web page whatever its label
        // shows. The link is AppConfig.urlFormat filled with AppConfig.apiHost, followed by the
        // path AppUtils.buildWebPath builds for "#/weixinIntro".
        wxLayout.setHandleDialogListener(new ActionCallback() {
            @Override
            public void execute() {
                if (!TextUtils.isEmpty(PrefsUtils.getString(getActivity().getApplicationContext(), "cbtk", ""))) {
                    checkPersonInfoThen(new ActionCallback() {
                        @Override
                        public void execute() {
                            Bundle bundle = new Bundle();
                            bundle.putString("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost) + AppUtils.buildWebPath("#/weixinIntro", getActivity()));
                            bundle.putString("web_activity_title", getString(R.string.wx_cert));
                            bundle.putBoolean("showRight", true);
                            Intent intent = new Intent(getActivity(), WebViewActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }, "wx");
                } else {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        xuexinLayout.setHandleDialogListener(new ActionCallback() {
            @Override
            public void execute() {
                if (!TextUtils.isEmpty(PrefsUtils.getString(getActivity().getApplicationContext(), "cbtk", ""))) {
                    checkPersonInfoThen(new ActionCallback() {
                        @Override
                        public void execute() {
                            // xuexinAuthed is true for "authed" and "submitted" alike, so a
                            // submitted xuexin item also shows the success screen rather than
                            // reopening XueXinActivity.
                            if (!xuexinAuthed) {
                                Intent intent = new Intent(getActivity(), XueXinActivity.class);
                                startActivity(intent);
                            } else {
                                showCertResult(true, "恭喜您，成功认证学信号！", "学信认证");
                            }
                        }
                    }, "xuexin");
                } else {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        // The handler is stored in alipayTap so a later permission grant can replay it from the
        // top; on replay the cbtk check runs again, the permission check passes, and the flow
        // continues into checkPersonInfoThen.
        alipayLayout.setHandleDialogListener(alipayTap = new ActionCallback() {
            @Override
            public void execute() {
                if (!TextUtils.isEmpty(PrefsUtils.getString(getActivity().getApplicationContext(), "cbtk", ""))) {
                    if (permissionHelper == null)
                        permissionHelper = new PermissionHelper(getActivity());
                    // Without storage permission the request goes out and nothing else happens on
                    // this tap; the flow resumes only through onRequestPermissionsResult.
                    if (permissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        checkPersonInfoThen(new ActionCallback() {
                            @Override
                            public void execute() {
                                Intent intent;
                                // The new-flow flag is written to SharedData before the branch, so
                                // whichever alipay screen opens can read it there as well as from
                                // the extra.
                                SharedData.putBoolean("isNewCertAlipay", newAlipayAuth);
                                // Authed or submitted opens AlipayResult with alipayResult true;
                                // otherwise newAlipayAuth chooses between AlipayWebViewActivity
                                // and AlipayActivity.
                                if (alipayAuthed) {
                                    intent = new Intent(getActivity(), AlipayResult.class);
                                    intent.putExtra("alipayResult", true);
                                    intent.putExtra("isNewCertAlipay", newAlipayAuth);
                                    startActivity(intent);
                                } else {
                                    if (!newAlipayAuth) {
                                        intent = new Intent(getActivity(), AlipayActivity.class);
                                        startActivity(intent);
                                    } else {
                                        intent = new Intent(getActivity(), AlipayWebViewActivity.class);
                                        startActivity(intent);
                                    }
                                }
                            }
                        }, "alipay");
                    } else
                        permissionHelper.requestPermission(NewAuthFragment.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode, "文件读写");
                } else {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        jdLayout.setHandleDialogListener(new ActionCallback() {
            @Override
            public void execute() {
                if (!TextUtils.isEmpty(PrefsUtils.getString(getActivity().getApplicationContext(), "cbtk", ""))) {
                    checkPersonInfoThen(new ActionCallback() {
                        @Override
                        public void execute() {
                            // As with xuexin, jdAuthed is set for "authed" and "submitted", so
                            // either state leads to the success screen instead of JdActivity.
                            if (!jdAuthed) {
                                Intent intent = new Intent(getActivity(), JdActivity.class);
                                startActivity(intent);
                            } else {
                                showCertResult(true, "恭喜您，成功认证京东号！", "京东认证");
                            }
                        }
                    }, "jd");
                } else {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        questionLayout.setHandleDialogListener(new ActionCallback() {
            @Override
            public void execute() {
                if (!TextUtils.isEmpty(PrefsUtils.getString(getActivity().getApplicationContext(), "cbtk", ""))) {
                    checkPersonInfoThen(new ActionCallback() {
                        @Override
                        public void execute() {
                            Bundle bundle = new Bundle();
                            // The link appends a query whose username comes from the "username"
                            // preference, or an empty string when none is saved; %1$s takes the
                            // first format argument.
                            bundle.putString("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost) + String.format("/static/modules/cert/questionnaire/question.html?username=%1$s", PrefsUtils.getString(getActivity(), "username", "")));
                            bundle.putString("web_activity_title", getString(R.string.question_cert));
                            bundle.putBoolean("showRight", true);
                            Intent intent = new Intent(getActivity(), WebViewActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }, "question");
                } else {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
            }
        });

    }

    //认证结果展示界面
    public void showCertResult(boolean certResult, String certResultStr, String certType) {
        // The outcome, the message and the item title travel as the extras "certResult",
        // "certResultStr" and "certType"; every caller in this class passes true with a fixed
        // success message.
        Intent intent = new Intent(getActivity(), CertResultActivity.class);
        intent.putExtra("certResult", certResult);
        intent.putExtra("certResultStr", certResultStr);
        intent.putExtra("certType", certType);
        startActivity(intent);
    }


    /**
     * Asks the redirect endpoint about "cert_credit" and caches the answer in the static
     * AppConfig.creditRedirectUrl, so the query repeats on each onActivityCreated with a stored
     * cbtk until a usable reply is stored, and is skipped after that. The URL is stored only when
     * the body exists, is supported and has status 0; any other reply or a failure leaves the
     * value empty. checkPersonInfoThen forwards it to PersonInfoActivity for the "rh" tag.
     */
    void loadCreditRedirect() {
        if (TextUtils.isEmpty(AppConfig.creditRedirectUrl)) {
            ApiService apiService = AppUtils.createApi(String.format(AppConfig.urlFormat, AppConfig.apiHost),
                    PrefsUtils.getString(getActivity().getApplicationContext(), "cbtk", ""));
            MercuryRequest mercuryRequest = new MercuryRequest();
            mercuryRequest.setCertType("cert_credit");
            Call<MercuryResponse> call = apiService.queryCertRedirect(mercuryRequest);
            call.enqueue(new CookieCallBack<MercuryResponse>(getActivity()) {
                @Override
                public void onResponse(Call<MercuryResponse> call, Response<MercuryResponse> response) {
                    super.onResponse(call, response);
                    MercuryResponse mercuryResponse = response.body();
                    if (mercuryResponse != null && mercuryResponse.getSupported() == true && mercuryResponse.getStatus() == 0) {
                        AppConfig.creditRedirectUrl = mercuryResponse.getRedirectUrl();
                    }

                }

                @Override
                public void onFailure(Call<MercuryResponse> call, Throwable t) {
                    super.onFailure(call, t);
                }
            });
        }
    }


    /**
     * Gate in front of every item tap. Without network only a message appears and action does not
     * run. Otherwise a loading dialog covers the call; a body whose getEmpty() is false runs
     * action, and a true one opens PersonInfoActivity with authType under "activity" and
     * thirdCertPhone under "isThirdCertPhone". Example: tapping jd while personal info is empty
     * opens PersonInfoActivity with activity "jd" instead of JdActivity.
     */
    void checkPersonInfoThen(final ActionCallback action, final String authType) {
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            DialogUtils.showMessage(getActivity(), "网络不可用", "确定", "", 0, 0, false, null, null);
        } else {
            DialogUtils.showLoading(getActivity(), "获取中...");
            AppUtils.createApi(String.format(AppConfig.urlFormat, AppConfig.apiHost),
                    PrefsUtils.getString(getActivity().getApplicationContext(), "cbtk", "")).checkPersonInfo().enqueue(new CookieCallBack<BasicResponse>(getActivity()) {
                @Override
                public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                    super.onResponse(call, response);
                    // The dialog is dismissed before acting so it does not stay over the screen
                    // that action or the redirect opens; a null body ends the flow here with
                    // nothing opened.
                    DialogUtils.dismissLoading();
                    final BasicResponse basicResponse = response.body();
                    if (basicResponse != null) {
                        if (!basicResponse.getEmpty()) {
                            action.execute();
                        } else {
                            Intent intent = new Intent(NewAuthFragment.this.getActivity(), PersonInfoActivity.class);
                            intent.putExtra("activity", authType);
                            intent.putExtra("isThirdCertPhone", thirdCertPhone);
                            // Only the "rh" tag carries the credit redirect, and whatever
                            // AppConfig.creditRedirectUrl holds at that moment is passed, empty
                            // included.
                            if (authType.equals("rh")) {
                                intent.putExtra("url", AppConfig.creditRedirectUrl);
                            }
                            NewAuthFragment.this.startActivity(intent);
                        }
                    }
                }

                @Override
                public void onFailure(Call<BasicResponse> call, Throwable t) {
                    // A failed call also dismisses the loading dialog first, and action does not
                    // run.
                    DialogUtils.dismissLoading();
                    super.onFailure(call, t);
                }

            });
        }
    }


    /**
     * Queries the phone-cert redirect, stores the result on this fragment and on
     * EvleMexApplication, then runs action. Without network only a message is shown and action
     * does not run.
     */
    void checkPhoneCertThen(final ActionCallback action) {
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            DialogUtils.showMessage(getActivity(), "网络不可用", "确定", "", 0, 0, false, null, null);
        } else {
            ApiService apiService = AppUtils.createApi(String.format(AppConfig.urlFormat, AppConfig.apiHost),
                    PrefsUtils.getString(getActivity().getApplicationContext(), "cbtk", ""));
            MercuryRequest mercuryRequest = new MercuryRequest();
            mercuryRequest.setCertType("cert_phone");
            Call<MercuryResponse> call = apiService.queryCertRedirect(mercuryRequest);
            call.enqueue(new CookieCallBack<MercuryResponse>(getActivity()) {
                @Override
                public void onResponse(Call<MercuryResponse> call, Response<MercuryResponse> response) {
                    super.onResponse(call, response);
                    // Any non-200 response skips action, so in onResume() the status load does not run
                    // for that pass.
                    if (response.code() == 200) {
                        MercuryResponse mercuryResponse = response.body();
                        // A null body or an unsupported reply leaves thirdCertPhone false, and the
                        // same value is copied into the static EvleMexApplication.thirdCertPhone.
                        thirdCertPhone = mercuryResponse != null && mercuryResponse.getSupported();
                        EvleMexApplication.thirdCertPhone = thirdCertPhone;
                        // AppConfig.phoneCertUrl changes only on a supported reply and otherwise
                        // keeps its earlier value; the phone tap reads it only while
                        // thirdCertPhone is true.
                        if (mercuryResponse != null && mercuryResponse.getSupported() == true) {
                            AppConfig.phoneCertUrl = mercuryResponse.getRedirectUrl();
                        }
                        // Every 200 reply runs action, even with a null body, so the status load
                        // in onResume still happens when the cert query says nothing useful.
                        action.execute();
                    }

                }

                @Override
                public void onFailure(Call<MercuryResponse> call, Throwable t) {
                    // A failed call does not run action, so onResume skips the status load for
                    // that pass and the views keep their previous paint.
                    super.onFailure(call, t);
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;

        Bundle bundle = new Bundle();
        switch (view.getId()) {

        }
        if (intent != null) {
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Paints the signed-out state: each item image gets its "_un" drawable, each status icon the
     * submit drawable, each status label "前往提交" in #1372e0, and the six option titles #666666. It
     * reads every view field, so it may only run after onActivityCreated has bound them, which the
     * lifecycle order of onResume guarantees.
     */
    void resetAuthViews() {
        locked = false;
        txImage.setImageResource(R.drawable.ic_authorization_communication_un);
        wxImage.setImageResource(R.drawable.ic_tabau_wechat_un);
        xuexinImage.setImageResource(R.drawable.ic_tabau_xuexin_un);
        alipayImage.setImageResource(R.drawable.ic_tabau_alipay_un);
        jdImage.setImageResource(R.drawable.ic_tabau_jd_un);
        questionImage.setImageResource(R.drawable.ic_tabau_questionnaire_un);
        txText.setTextColor(Color.parseColor("#666666"));
        wechatText.setTextColor(Color.parseColor("#666666"));
        xuexinText.setTextColor(Color.parseColor("#666666"));
        alipayText.setTextColor(Color.parseColor("#666666"));
        jdText.setTextColor(Color.parseColor("#666666"));
        questionText.setTextColor(Color.parseColor("#666666"));

        // The core items get the same not-submitted look as the options: phone, personInfo,
        // bankcard and identify each receive their "_un" image, the submit icon and the submit
        // label.
        phoneAuthImage.setImageResource(R.drawable.ic_tabau_mobilephone_un);
        phoneAuthSubmitIcon.setImageResource(R.drawable.ic_tabau_submit_n);
        phoneAuthText.setText("前往提交");

        phoneAuthText.setTextColor(Color.parseColor("#1372e0"));

        personInfoAuthImage.setImageResource(R.drawable.ic_tabau_personaldata_un);
        personInfoAuthSubmitIcon.setImageResource(R.drawable.ic_tabau_submit_n);
        personInfoAuthText.setText("前往提交");
        personInfoAuthText.setTextColor(Color.parseColor("#1372e0"));

        bankcardAuthImage.setImageResource(R.drawable.ic_tabau_bankcard_un);
        bankcardAuthSubmitIcon.setImageResource(R.drawable.ic_tabau_submit_n);
        bankcardAuthText.setText("前往提交");
        bankcardAuthText.setTextColor(Color.parseColor("#1372e0"));

        identifyAuthImage.setImageResource(R.drawable.ic_tabau_identity_un);
        identifyAuthSubmitIcon.setImageResource(R.drawable.ic_tabau_submit_n);
        identifyAuthText.setText("前往提交");
        identifyAuthText.setTextColor(Color.parseColor("#1372e0"));

        wxImage.setImageResource(R.drawable.ic_tabau_wechat_un);
        wechatAuthIcon.setImageResource(R.drawable.ic_tabau_submit_n);
        wechatAuthText.setText("前往提交");
        wechatAuthText.setTextColor(Color.parseColor("#1372e0"));

        alipayImage.setImageResource(R.drawable.ic_tabau_alipay_un);
        alipayAuthIcon.setImageResource(R.drawable.ic_tabau_submit_n);
        alipayAuthText.setText("前往提交");
        alipayAuthText.setTextColor(Color.parseColor("#1372e0"));

        jdImage.setImageResource(R.drawable.ic_tabau_jd_un);
        jdAuthIcon.setImageResource(R.drawable.ic_tabau_submit_n);
        jdAuthText.setText("前往提交");
        jdAuthText.setTextColor(Color.parseColor("#1372e0"));

        questionImage.setImageResource(R.drawable.ic_tabau_questionnaire_un);
        questionAuthIcon.setImageResource(R.drawable.ic_tabau_submit_n);
        questionAuthText.setText("前往提交");
        questionAuthText.setTextColor(Color.parseColor("#1372e0"));

        xuexinImage.setImageResource(R.drawable.ic_tabau_xuexin_un);
        xuexinAuthIcon.setImageResource(R.drawable.ic_tabau_submit_n);
        xuexinAuthText.setText("前往提交");
        xuexinAuthText.setTextColor(Color.parseColor("#1372e0"));

        txImage.setImageResource(R.drawable.ic_authorization_communication_un);
        txAuthIcon.setImageResource(R.drawable.ic_tabau_submit_n);
        txAuthText.setText("前往提交");
        txAuthText.setTextColor(Color.parseColor("#1372e0"));

    }


    /**
     * Fetches the status of every item and repaints from it, showing progressBarLayout while the
     * call runs. The reply carries two lists: getOption() covers the six optional items and
     * getData() the four core items, each entry matched by its type string. Without network only a
     * message appears and nothing is repainted.
     */
    private void loadAuthStatus() {
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            DialogUtils.showMessage(getActivity(), "网络不可用", "确定", "", 0, 0, false, null, null);
        } else {
            progressBarLayout.setVisibility(View.VISIBLE);
            AppUtils.createApi(String.format(AppConfig.urlFormat, AppConfig.apiHost),
                    PrefsUtils.getString(getActivity().getApplicationContext(), "cbtk", ""))
                    .getAuthStatus("").enqueue(new CookieCallBack<AuthResponse>(getActivity()) {
                @Override
                public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                    super.onResponse(call, response);
                    try {
                        // The reply can arrive after the user has left the screen; with no context
                        // or a finishing activity the method returns before touching any view.
                        if (NewAuthFragment.this.getContext() == null || NewAuthFragment.this.getActivity().isFinishing()) return;
                        if (response.code() == 200) {
                            AuthResponse data = response.body();
                            if (data != null) {
                                ArrayList<AuthInfo> authInfoList = data.getData();
                                ArrayList<AuthInfo> authOptionInfoList = data.getOption();
                                // locked and newAlipayAuth are overwritten on every 200 reply that
                                // has a body, so later taps see the current server values.
                                locked = data.isLock();
                                newAlipayAuth = data.isNewAlipayAuth();
                                int length = authOptionInfoList.size();
                                // The four flags are cleared before the scan, so an option missing
                                // from the list or in any state other than "authed" or "submitted"
                                // ends up false. Example: an option list holding only "jd" with
                                // status "submitted" sets jdAuthed true and leaves alipayAuthed,
                                // xuexinAuthed and contactsAuthed false.
                                alipayAuthed = false;
                                jdAuthed = false;
                                xuexinAuthed = false;
                                contactsAuthed = false;
                                // Each status string maps to one look: "authed" gives the success
                                // icon, label "已认证" in #333333; "submitting" the submit icon,
                                // "前往提交" in #1372e0; "submitted" the submitted icon, "已提交" in
                                // #1372e0; "authFailed" the fail icon, "认证失败" in #ff240e;
                                // "authOverdue" the expired icon, "已过期" in #ff9600. An unknown
                                // type or status leaves that item's views as they were.
                                for (int i = 0; i < length; i++) {
                                    AuthInfo info = authOptionInfoList.get(i);
                                    // The "contacts" type drives the tx views and contactsAuthed.
                                    if (info.getType().equals("contacts")) {
                                        if (info.getStatus().equals("authed")) {
                                            contactsAuthed = true;
                                            txImage.setImageResource(R.drawable.ic_tabau_communication_au);
                                            // Only the "authed" branches make a status icon
                                            // visible; the other states change its drawable and
                                            // leave its visibility as it was.
                                            txAuthIcon.setVisibility(View.VISIBLE);
                                            txAuthIcon.setImageResource(R.drawable.ic_tabau_success_n);
                                            txAuthText.setText("已认证");
                                            txAuthText.setTextColor(Color.parseColor("#333333"));
                                        } else if (info.getStatus().equals("submitting")) {
                                            txImage.setImageResource(R.drawable.ic_tabau_communication_un);
                                            txAuthIcon.setImageResource(R.drawable.ic_tabau_submit_n);
                                            txAuthText.setText("前往提交");
                                            txAuthText.setTextColor(Color.parseColor("#1372e0"));
                                        } else if (info.getStatus().equals("submitted")) {
                                            // Submitted counts as done for the flag, so the tx tap
                                            // shows the result screen while the item is still
                                            // under review.
                                            contactsAuthed = true;
                                            txImage.setImageResource(R.drawable.ic_tabau_communication_au);
                                            txAuthIcon.setImageResource(R.drawable.ic_tabau_submitted_n);
                                            txAuthText.setText("已提交");
                                            txAuthText.setTextColor(Color.parseColor("#1372e0"));
                                        } else if (info.getStatus().equals("authFailed")) {
                                            txImage.setImageResource(R.drawable.ic_tabau_communication_un);
                                            txAuthIcon.setImageResource(R.drawable.ic_tabau_fail_n);
                                            txAuthText.setText("认证失败");
                                            txAuthText.setTextColor(Color.parseColor("#ff240e"));
                                        } else if (info.getStatus().equals("authOverdue")) {
                                            txImage.setImageResource(R.drawable.ic_tabau_communication_un);
                                            txAuthIcon.setImageResource(R.drawable.ic_tabau_expired_n);
                                            txAuthText.setText("已过期");
                                            txAuthText.setTextColor(Color.parseColor("#ff9600"));
                                        }
                                    } else if (info.getType().equals("wechat")) {
                                        // For "wechat" only the views change; no field records
                                        // this item's state, so the wx tap does not depend on it.
                                        if (info.getStatus().equals("authed")) {
                                            wxImage.setImageResource(R.drawable.ic_tabau_wechat_au);
                                            wechatAuthIcon.setVisibility(View.VISIBLE);
                                            wechatAuthIcon.setImageResource(R.drawable.ic_tabau_success_n);
                                            wechatAuthText.setText("已认证");
                                            wechatAuthText.setTextColor(Color.parseColor("#333333"));
                                        } else if (info.getStatus().equals("submitting")) {
                                            wxImage.setImageResource(R.drawable.ic_tabau_wechat_un);
                                            wechatAuthIcon.setImageResource(R.drawable.ic_tabau_submit_n);
                                            wechatAuthText.setText("前往提交");
                                            wechatAuthText.setTextColor(Color.parseColor("#1372e0"));
                                        } else if (info.getStatus().equals("submitted")) {
                                            wxImage.setImageResource(R.drawable.ic_tabau_wechat_au);
                                            wechatAuthIcon.setImageResource(R.drawable.ic_tabau_submitted_n);
                                            wechatAuthText.setText("已提交");
                                            wechatAuthText.setTextColor(Color.parseColor("#1372e0"));
                                        } else if (info.getStatus().equals("authFailed")) {
                                            wxImage.setImageResource(R.drawable.ic_tabau_wechat_un);
                                            wechatAuthIcon.setImageResource(R.drawable.ic_tabau_fail_n);
                                            wechatAuthText.setText("认证失败");
                                            wechatAuthText.setTextColor(Color.parseColor("#ff240e"));
                                        } else if (info.getStatus().equals("authOverdue")) {
                                            wxImage.setImageResource(R.drawable.ic_tabau_wechat_un);
                                            wechatAuthIcon.setImageResource(R.drawable.ic_tabau_expired_n);
                                            wechatAuthText.setText("已过期");
                                            wechatAuthText.setTextColor(Color.parseColor("#ff9600"));
                                        }
                                    } else if (info.getType().equals("xuexin")) {
                                        if (info.getStatus().equals("authed")) {
                                            xuexinAuthed = true;
                                            xuexinImage.setImageResource(R.drawable.ic_tabau_xuexin_au);
                                            xuexinAuthIcon.setVisibility(View.VISIBLE);
                                            xuexinAuthIcon.setImageResource(R.drawable.ic_tabau_success_n);
                                            xuexinAuthText.setText("已认证");
                                            xuexinAuthText.setTextColor(Color.parseColor("#333333"));
                                        } else if (info.getStatus().equals("submitting")) {
                                            xuexinImage.setImageResource(R.drawable.ic_tabau_xuexin_un);
                                            xuexinAuthIcon.setImageResource(R.drawable.ic_tabau_submit_n);
                                            xuexinAuthText.setText("前往提交");
                                            xuexinAuthText.setTextColor(Color.parseColor("#1372e0"));
                                        } else if (info.getStatus().equals("submitted")) {
                                            xuexinAuthed = true;
                                            xuexinImage.setImageResource(R.drawable.ic_tabau_xuexin_au);
                                            xuexinAuthIcon.setImageResource(R.drawable.ic_tabau_submitted_n);
                                            xuexinAuthText.setText("已提交");
                                            xuexinAuthText.setTextColor(Color.parseColor("#1372e0"));
                                        } else if (info.getStatus().equals("authFailed")) {
                                            xuexinImage.setImageResource(R.drawable.ic_tabau_xuexin_un);
                                            xuexinAuthIcon.setImageResource(R.drawable.ic_tabau_fail_n);
                                            xuexinAuthText.setText("认证失败");
                                            xuexinAuthText.setTextColor(Color.parseColor("#ff240e"));
                                        } else if (info.getStatus().equals("authOverdue")) {
                                            xuexinImage.setImageResource(R.drawable.ic_tabau_xuexin_un);
                                            xuexinAuthIcon.setImageResource(R.drawable.ic_tabau_expired_n);
                                            xuexinAuthText.setText("已过期");
                                            xuexinAuthText.setTextColor(Color.parseColor("#ff9600"));
                                        }
                                    } else if (info.getType().equals("zhifubao")) {
                                        // The "zhifubao" type drives the alipay views and
                                        // alipayAuthed.
                                        if (info.getStatus().equals("authed")) {
                                            alipayAuthed = true;
                                            alipayImage.setImageResource(R.drawable.ic_tabau_alipay_au);
                                            alipayAuthIcon.setVisibility(View.VISIBLE);
                                            alipayAuthIcon.setImageResource(R.drawable.ic_tabau_success_n);
                                            alipayAuthText.setText("已认证");
                                            alipayAuthText.setTextColor(Color.parseColor("#333333"));
                                        } else if (info.getStatus().equals("submitting")) {
                                            alipayImage.setImageResource(R.drawable.ic_tabau_alipay_un);
                                            alipayAuthIcon.setImageResource(R.drawable.ic_tabau_submit_n);
                                            alipayAuthText.setText("前往提交");
                                            alipayAuthText.setTextColor(Color.parseColor("#1372e0"));
                                        } else if (info.getStatus().equals("submitted")) {
                                            alipayAuthed = true;
                                            alipayImage.setImageResource(R.drawable.ic_tabau_alipay_au);
                                            alipayAuthIcon.setImageResource(R.drawable.ic_tabau_submitted_n);
                                            alipayAuthText.setText("已提交");
                                            alipayAuthText.setTextColor(Color.parseColor("#1372e0"));
                                        } else if (info.getStatus().equals("authFailed")) {
                                            alipayImage.setImageResource(R.drawable.ic_tabau_alipay_un);
                                            alipayAuthIcon.setImageResource(R.drawable.ic_tabau_fail_n);
                                            alipayAuthText.setText("认证失败");
                                            alipayAuthText.setTextColor(Color.parseColor("#ff240e"));
                                        } else if (info.getStatus().equals("authOverdue")) {
                                            alipayImage.setImageResource(R.drawable.ic_tabau_alipay_un);
                                            alipayAuthIcon.setImageResource(R.drawable.ic_tabau_expired_n);
                                            alipayAuthText.setText("已过期");
                                            alipayAuthText.setTextColor(Color.parseColor("#ff9600"));
                                        }
                                    } else if (info.getType().equals("jd")) {
                                        if (info.getStatus().equals("authed")) {
                                            jdAuthed = true;
                                            jdImage.setImageResource(R.drawable.ic_tabau_jd_au);
                                            jdAuthIcon.setVisibility(View.VISIBLE);
                                            jdAuthIcon.setImageResource(R.drawable.ic_tabau_success_n);
                                            jdAuthText.setText("已认证");
                                            jdAuthText.setTextColor(Color.parseColor("#333333"));
                                        } else if (info.getStatus().equals("submitting")) {
                                            jdImage.setImageResource(R.drawable.ic_tabau_jd_un);
                                            jdAuthIcon.setImageResource(R.drawable.ic_tabau_submit_n);
                                            jdAuthText.setText("前往提交");
                                            jdAuthText.setTextColor(Color.parseColor("#1372e0"));
                                        } else if (info.getStatus().equals("submitted")) {
                                            jdAuthed = true;
                                            jdImage.setImageResource(R.drawable.ic_tabau_jd_au);
                                            jdAuthIcon.setImageResource(R.drawable.ic_tabau_submitted_n);
                                            jdAuthText.setText("已提交");
                                            jdAuthText.setTextColor(Color.parseColor("#1372e0"));
                                        } else if (info.getStatus().equals("authFailed")) {
                                            jdImage.setImageResource(R.drawable.ic_tabau_jd_un);
                                            jdAuthIcon.setImageResource(R.drawable.ic_tabau_fail_n);
                                            jdAuthText.setText("认证失败");
                                            jdAuthText.setTextColor(Color.parseColor("#ff240e"));
                                        } else if (info.getStatus().equals("authOverdue")) {
                                            jdImage.setImageResource(R.drawable.ic_tabau_jd_un);
                                            jdAuthIcon.setImageResource(R.drawable.ic_tabau_expired_n);
                                            jdAuthText.setText("已过期");
                                            jdAuthText.setTextColor(Color.parseColor("#ff9600"));
                                        }
                                    } else if (info.getType().equals("wenjuan")) {
                                        // The "wenjuan" type drives the question views and, like
                                        // wechat, sets no flag.
                                        if (info.getStatus().equals("authed")) {
                                            questionImage.setImageResource(R.drawable.ic_tabau_questionnaire_au);
                                            questionAuthIcon.setVisibility(View.VISIBLE);
                                            questionAuthIcon.setImageResource(R.drawable.ic_tabau_success_n);
                                            questionAuthText.setText("已认证");
                                            questionAuthText.setTextColor(Color.parseColor("#333333"));
                                        } else if (info.getStatus().equals("submitting")) {
                                            questionImage.setImageResource(R.drawable.ic_tabau_questionnaire_un);
                                            questionAuthIcon.setImageResource(R.drawable.ic_tabau_submit_n);
                                            questionAuthText.setText("前往提交");
                                            questionAuthText.setTextColor(Color.parseColor("#1372e0"));
                                        } else if (info.getStatus().equals("submitted")) {
                                            questionImage.setImageResource(R.drawable.ic_tabau_questionnaire_au);
                                            questionAuthIcon.setImageResource(R.drawable.ic_tabau_submitted_n);
                                            questionAuthText.setText("已提交");
                                            questionAuthText.setTextColor(Color.parseColor("#1372e0"));
                                        } else if (info.getStatus().equals("authFailed")) {
                                            questionImage.setImageResource(R.drawable.ic_tabau_questionnaire_un);
                                            questionAuthIcon.setImageResource(R.drawable.ic_tabau_fail_n);
                                            questionAuthText.setText("认证失败");
                                            questionAuthText.setTextColor(Color.parseColor("#ff240e"));
                                        } else if (info.getStatus().equals("authOverdue")) {
                                            questionImage.setImageResource(R.drawable.ic_tabau_questionnaire_un);
                                            questionAuthIcon.setImageResource(R.drawable.ic_tabau_expired_n);
                                            questionAuthText.setText("已过期");
                                            questionAuthText.setTextColor(Color.parseColor("#ff9600"));
                                        }
                                    }
                                }

                                // The core list is painted after the options and sets no flags;
                                // the phone tap later reads its label text instead.
                                int dataCount = authInfoList.size();
                                for (int i = 0; i < dataCount; i++) {
                                    AuthInfo info = authInfoList.get(i);
                                    if (info.getType().equals("phone")) {
                                        if (info.getStatus().equals("authed")) {
                                            phoneAuthImage.setImageResource(R.drawable.ic_tabau_mobilephone_au);
                                            phoneAuthSubmitIcon.setImageResource(R.drawable.ic_tabau_success_n);
                                            phoneAuthText.setText("已认证");
                                            phoneAuthText.setTextColor(Color.parseColor("#333333"));
                                        } else if (info.getStatus().equals("submitting")) {
                                            phoneAuthImage.setImageResource(R.drawable.ic_tabau_mobilephone_un);
                                            phoneAuthSubmitIcon.setImageResource(R.drawable.ic_tabau_submit_n);
                                            phoneAuthText.setText("前往提交");
                                            phoneAuthText.setTextColor(Color.parseColor("#1372e0"));
                                        } else if (info.getStatus().equals("submitted")) {
                                            phoneAuthImage.setImageResource(R.drawable.ic_tabau_mobilephone_au);
                                            phoneAuthSubmitIcon.setImageResource(R.drawable.ic_tabau_submitted_n);
                                            phoneAuthText.setText("已提交");
                                            phoneAuthText.setTextColor(Color.parseColor("#1372e0"));
                                        } else if (info.getStatus().equals("authFailed")) {
                                            phoneAuthImage.setImageResource(R.drawable.ic_tabau_mobilephone_un);
                                            phoneAuthSubmitIcon.setImageResource(R.drawable.ic_tabau_fail_n);
                                            phoneAuthText.setText("认证失败");
                                            phoneAuthText.setTextColor(Color.parseColor("#ff240e"));
                                        } else if (info.getStatus().equals("authOverdue")) {
                                            // In the core list "authOverdue" keeps the "_au" image
                                            // with the expired icon, whereas the option items fall
                                            // back to their "_un" image for the same status.
                                            phoneAuthImage.setImageResource(R.drawable.ic_tabau_mobilephone_au);
                                            phoneAuthSubmitIcon.setImageResource(R.drawable.ic_tabau_expired_n);
                                            phoneAuthText.setText("已过期");
                                            phoneAuthText.setTextColor(Color.parseColor("#ff9600"));
                                        }
                                    } else if (info.getType().equals("info")) {
                                        if (info.getStatus().equals("authed")) {
                                            personInfoAuthImage.setImageResource(R.drawable.ic_tabau_personaldata_au);
                                            personInfoAuthSubmitIcon.setImageResource(R.drawable.ic_tabau_success_n);
                                            personInfoAuthText.setText("已认证");
                                            personInfoAuthText.setTextColor(Color.parseColor("#333333"));
                                        } else if (info.getStatus().equals("submitting")) {
                                            personInfoAuthImage.setImageResource(R.drawable.ic_tabau_personaldata_un);
                                            personInfoAuthSubmitIcon.setImageResource(R.drawable.ic_tabau_submit_n);
                                            personInfoAuthText.setText("前往提交");
                                            personInfoAuthText.setTextColor(Color.parseColor("#1372e0"));
                                        } else if (info.getStatus().equals("submitted")) {
                                            personInfoAuthImage.setImageResource(R.drawable.ic_tabau_personaldata_au);
                                            personInfoAuthSubmitIcon.setImageResource(R.drawable.ic_tabau_submitted_n);
                                            personInfoAuthText.setText("已提交");
                                            personInfoAuthText.setTextColor(Color.parseColor("#1372e0"));
                                        } else if (info.getStatus().equals("authFailed")) {
                                            personInfoAuthImage.setImageResource(R.drawable.ic_tabau_personaldata_un);
                                            personInfoAuthSubmitIcon.setImageResource(R.drawable.ic_tabau_fail_n);
                                            personInfoAuthText.setText("认证失败");
                                            personInfoAuthText.setTextColor(Color.parseColor("#ff240e"));
                                        } else if (info.getStatus().equals("authOverdue")) {
                                            personInfoAuthImage.setImageResource(R.drawable.ic_tabau_personaldata_au);
                                            personInfoAuthSubmitIcon.setImageResource(R.drawable.ic_tabau_expired_n);
                                            personInfoAuthText.setText("已过期");
                                            personInfoAuthText.setTextColor(Color.parseColor("#ff9600"));
                                        }
                                    } else if (info.getType().equals("debitcard")) {
                                        if (info.getStatus().equals("authed")) {
                                            bankcardAuthImage.setImageResource(R.drawable.ic_tabau_bankcard_au);
                                            bankcardAuthSubmitIcon.setImageResource(R.drawable.ic_tabau_success_n);
                                            bankcardAuthText.setText("已认证");
                                            bankcardAuthText.setTextColor(Color.parseColor("#333333"));
                                        } else if (info.getStatus().equals("submitting")) {
                                            bankcardAuthImage.setImageResource(R.drawable.ic_tabau_bankcard_un);
                                            bankcardAuthSubmitIcon.setImageResource(R.drawable.ic_tabau_submit_n);
                                            bankcardAuthText.setText("前往提交");
                                            bankcardAuthText.setTextColor(Color.parseColor("#1372e0"));
                                        } else if (info.getStatus().equals("submitted")) {
                                            bankcardAuthImage.setImageResource(R.drawable.ic_tabau_bankcard_au);
                                            bankcardAuthSubmitIcon.setImageResource(R.drawable.ic_tabau_submitted_n);
                                            bankcardAuthText.setText("已提交");
                                            bankcardAuthText.setTextColor(Color.parseColor("#1372e0"));
                                        } else if (info.getStatus().equals("authFailed")) {
                                            bankcardAuthImage.setImageResource(R.drawable.ic_tabau_bankcard_un);
                                            bankcardAuthSubmitIcon.setImageResource(R.drawable.ic_tabau_fail_n);
                                            bankcardAuthText.setText("认证失败");
                                            bankcardAuthText.setTextColor(Color.parseColor("#ff240e"));
                                        } else if (info.getStatus().equals("authOverdue")) {
                                            bankcardAuthImage.setImageResource(R.drawable.ic_tabau_bankcard_au);
                                            bankcardAuthSubmitIcon.setImageResource(R.drawable.ic_tabau_expired_n);
                                            bankcardAuthText.setText("已过期");
                                            bankcardAuthText.setTextColor(Color.parseColor("#ff9600"));
                                        }
                                    } else if (info.getType().equals("photo")) {
                                        if (info.getStatus().equals("authed")) {
                                            identifyAuthImage.setImageResource(R.drawable.ic_tabau_identity_au);
                                            identifyAuthSubmitIcon.setImageResource(R.drawable.ic_tabau_success_n);
                                            identifyAuthText.setText("已认证");
                                            identifyAuthText.setTextColor(Color.parseColor("#333333"));
                                        } else if (info.getStatus().equals("submitting")) {
                                            identifyAuthImage.setImageResource(R.drawable.ic_tabau_identity_un);
                                            identifyAuthSubmitIcon.setImageResource(R.drawable.ic_tabau_submit_n);
                                            identifyAuthText.setText("前往提交");
                                            identifyAuthText.setTextColor(Color.parseColor("#1372e0"));
                                        } else if (info.getStatus().equals("submitted")) {
                                            identifyAuthImage.setImageResource(R.drawable.ic_tabau_identity_au);
                                            identifyAuthSubmitIcon.setImageResource(R.drawable.ic_tabau_submitted_n);
                                            identifyAuthText.setText("已提交");
                                            identifyAuthText.setTextColor(Color.parseColor("#1372e0"));
                                        } else if (info.getStatus().equals("authFailed")) {
                                            identifyAuthImage.setImageResource(R.drawable.ic_tabau_identity_un);
                                            identifyAuthSubmitIcon.setImageResource(R.drawable.ic_tabau_fail_n);
                                            identifyAuthText.setText("认证失败");
                                            identifyAuthText.setTextColor(Color.parseColor("#ff240e"));
                                        } else if (info.getStatus().equals("authOverdue")) {
                                            identifyAuthImage.setImageResource(R.drawable.ic_tabau_identity_au);
                                            identifyAuthSubmitIcon.setImageResource(R.drawable.ic_tabau_expired_n);
                                            identifyAuthText.setText("已过期");
                                            identifyAuthText.setTextColor(Color.parseColor("#ff9600"));
                                        }
                                    }

                                }
                            }
                        }
                        // The progress layer is hidden only after both lists are painted; a
                        // non-200 reply skips the painting and also reaches this line.
                        progressBarLayout.setVisibility(View.GONE);
                    } catch (Exception e) {

                    }
                }

                @Override
                public void onFailure(Call<AuthResponse> call, Throwable t) {
                    // A failed call hides the progress layer before the base class handles the
                    // failure; the views keep their previous paint.
                    progressBarLayout.setVisibility(View.GONE);
                    super.onFailure(call, t);
                }

            });
        }
    }


    @Override
    public void onDestroyView() {
        // Both animations are stopped before the view goes away, and the spin animator's listeners
        // are removed so it holds no references to them afterwards.
        if (scaleAnimation != null)
            scaleAnimation.cancel();
        if (spinAnimator != null) {
            spinAnimator.cancel();
            spinAnimator.removeAllListeners();
        }
        // The host must be MainActivity, or this cast throws. When its tabHost shows tab index 2,
        // its toolbar is hidden as this view is torn down.
        if (((MainActivity) getActivity()).tabHost.getCurrentTab() == 2) {
            ((MainActivity) getActivity()).toolbar.setVisibility(View.GONE);
        }
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The parameter requestCode shadows the field here; the literal 13 matches the value the
        // alipay tap passed with its storage request.
        switch (requestCode) {
            case 13:
                // A grant replays alipayTap, which checks the permission again and proceeds to the
                // alipay screens. An empty result array counts as a denial, and the denial tip
                // names the same "文件读写" (file read/write) label used in the request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    alipayTap.execute();
                } else {
                    permissionHelper.showDeniedTip("文件读写");
                }
                break;
        }

    }

}
