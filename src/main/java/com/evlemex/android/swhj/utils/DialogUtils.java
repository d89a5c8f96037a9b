/*
 * Builds the app's dialogs from three cores: showDialog for message dialogs, showItems for pick
 * lists, and one tracked ProgressDialog for the loading spinner. Most public methods only fill in
 * defaults and forward to one of these. Button and item taps go through fire, which dispatches on
 * the callback's runtime type, so callers may pass any of the app's callback interfaces or null.
 * The static flags dialogShowing and updateDialogShowing are set and cleared by the dialogs
 * themselves. The class also starts licensed scan screens, fetches a maintenance notice, and
 * downloads, checks and installs an update APK.
 */
package com.evlemex.android.swhj.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.evlemex.android.swhj.callback.ActionCallback;
import com.evlemex.android.swhj.callback.SelectCallback;
import com.evlemex.android.swhj.dto.FqDialogItemInfo;
import com.evlemex.android.swhj.dto.ListInfo;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Loading spinner, message, confirm and choice dialogs. Button callbacks are passed as Object:
 * any of the app's callback types, or null.
 */
public final class DialogUtils {

    /**
     * Minimal no-argument button callback that fire accepts alongside the app's own callback
     * types.
     */
    public interface OnDialogClickListener {
        void onClick();
    }

    /**
     * True from the moment showDialog shows a dialog until a button is tapped or the dialog is
     * dismissed; list dialogs and the spinner never touch it.
     */
    public static boolean dialogShowing;
    /**
     * Set while a dialog from showUpdateDialog is up; cleared when it is dismissed or when no
     * dialog could be shown.
     */
    public static boolean updateDialogShowing;

    /**
     * The one spinner tracked here: showLoading replaces it and dismissLoading clears it, so at
     * most one is open through this class.
     */
    private static ProgressDialog loading;

    private DialogUtils() {
    }

    /** Runs a button callback of any of the app's callback types with the chosen value. */
    static void fire(Object cb, String value) {
        // The instanceof chain runs only the first matching branch, so an object implementing
        // several of these interfaces is reached through that one alone; null matches nothing and
        // the tap does nothing. An ActionCallback gets three calls in a row and never sees the
        // value, while a SelectCallback gets the value three times, through onSelect, onSelected
        // and onResult.
        if (cb instanceof ActionCallback) {
            ((ActionCallback) cb).onAction();
            ((ActionCallback) cb).execute();
            ((ActionCallback) cb).onConfirm();
        } else if (cb instanceof SelectCallback) {
            ((SelectCallback) cb).onSelect(value);
            ((SelectCallback) cb).onSelected(value);
            ((SelectCallback) cb).onResult(value);
        } else if (cb instanceof com.evlemex.android.swhj.callback.OnConfirmListener) {
            ((com.evlemex.android.swhj.callback.OnConfirmListener) cb).onConfirm();
        } else if (cb instanceof com.evlemex.android.swhj.listener.OnConfirmListener) {
            ((com.evlemex.android.swhj.listener.OnConfirmListener) cb).onConfirm();
        } else if (cb instanceof OnDialogClickListener) {
            ((OnDialogClickListener) cb).onClick();
        } else if (cb instanceof com.evlemex.android.swhj.callback.ChoiceCallback) {
            ((com.evlemex.android.swhj.callback.ChoiceCallback) cb).onChoose(value);
        } else if (cb instanceof com.evlemex.android.swhj.listener.ChoiceCallback) {
            ((com.evlemex.android.swhj.listener.ChoiceCallback) cb).onChoice(value);
        }
    }

    private static boolean usable(Context context) {
        // Skips null contexts and Activities that are finishing; any other non-null context
        // passes, including an application context.
        return context != null && !(context instanceof Activity && ((Activity) context).isFinishing());
    }

    /**
     * Clears dialogShowing before running the callback, so code in the callback already sees it
     * false; the value handed to fire is the button's own label.
     */
    private static DialogInterface.OnClickListener click(final Object cb, final String value) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogShowing = false;
                fire(cb, value);
            }
        };
    }

    /** The one message dialog: title, message, buttons (empty text = no button) and their callbacks. */
    public static Dialog showDialog(Context context, String title, String message, String positive, String negative,
                                    int positiveColor, int negativeColor, boolean cancelable, Object onPositive, Object onNegative) {
        // Returns null instead of a dialog when the context can't be used, so callers that keep
        // the result must check it.
        if (!usable(context)) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message).setCancelable(cancelable);
        // An empty or null title, positive text or negative text leaves that part out; for
        // example, negative "" gives a one-button dialog.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(positive)) {
            builder.setPositiveButton(positive, click(onPositive, positive));
        }
        if (!TextUtils.isEmpty(negative)) {
            builder.setNegativeButton(negative, click(onNegative, negative));
        }
        AlertDialog dialog = builder.create();
        // showUpdateDialog replaces this listener with its own, and that listener also clears
        // dialogShowing.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                dialogShowing = false;
            }
        });
        dialog.show();
        // The flag is set only after show returns, so a show that throws leaves it false.
        dialogShowing = true;
        // Buttons exist only once the dialog is shown, so they are coloured after show. A colour
        // of 0 keeps the default; any other value is read as a colour resource id.
        if (positiveColor != 0 && dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(positiveColor));
        }
        if (negativeColor != 0 && dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(negativeColor));
        }
        return dialog;
    }

    // without title
    public static void showDialog(Context c, String msg, String pos, String neg, int posColor, int negColor, boolean cancel, Object cb1, Object cb2) {
        // This overload and the shorthand ones below forward to showDialog, using an empty title
        // where none is given and dropping the returned dialog.
        showDialog(c, "", msg, pos, neg, posColor, negColor, cancel, cb1, cb2);
    }

    public static void showAlert(Context c, String msg, String pos, String neg, int posColor, int negColor, boolean cancel, Object cb1, Object cb2) {
        showDialog(c, "", msg, pos, neg, posColor, negColor, cancel, cb1, cb2);
    }

    public static void showAlert(Context c, String t, String msg, String pos, String neg, int posColor, int negColor, boolean cancel, Object cb1, Object cb2) {
        showDialog(c, t, msg, pos, neg, posColor, negColor, cancel, cb1, cb2);
    }

    public static void showAlertDialog(Context c, String msg, String pos, String neg, int posColor, int negColor, boolean cancel, Object cb1, Object cb2) {
        showDialog(c, "", msg, pos, neg, posColor, negColor, cancel, cb1, cb2);
    }

    public static void showAlertDialog(Context c, String t, String msg, String pos, String neg, int posColor, int negColor, boolean cancel, Object cb1, Object cb2) {
        showDialog(c, t, msg, pos, neg, posColor, negColor, cancel, cb1, cb2);
    }

    public static void showMessage(Context c, String msg, String pos, String neg, int posColor, int negColor, boolean cancel, Object cb1, Object cb2) {
        showDialog(c, "", msg, pos, neg, posColor, negColor, cancel, cb1, cb2);
    }

    public static void showMessageDialog(Context c, String msg, String pos, String neg, int posColor, int negColor, boolean cancel, Object cb1, Object cb2) {
        showDialog(c, "", msg, pos, neg, posColor, negColor, cancel, cb1, cb2);
    }

    public static void showMessageDialog(Context c, String t, String msg, String pos, String neg, int posColor, int negColor, boolean cancel, Object cb1, Object cb2) {
        showDialog(c, t, msg, pos, neg, posColor, negColor, cancel, cb1, cb2);
    }

    public static void showMessageDialog(Context c, String t, String msg, String pos, int gravity, boolean cancel, Object cb) {
        // Single-button form: there is no negative button, the colours stay default, and the
        // callback sits on the positive button.
        showDialog(c, t, msg, pos, "", 0, 0, cancel, cb, null);
    }

    public static void showTip(Context c, String msg, String pos, String neg, int posColor, int negColor, boolean cancel, Object cb1, Object cb2) {
        showDialog(c, "", msg, pos, neg, posColor, negColor, cancel, cb1, cb2);
    }

    public static void showTip(Context c, String t, String msg) {
        // One fixed confirm button, not cancelable, and no callback.
        showDialog(c, t, msg, "确定", "", 0, 0, false, null, null);
    }

    public static void showTipDialog(Context c, String t, String msg, String pos, String neg, int posColor, int negColor, boolean cancel, Object cb1, Object cb2) {
        showDialog(c, t, msg, pos, neg, posColor, negColor, cancel, cb1, cb2);
    }

    public static void showTitleDialog(Context c, String t, String msg, String pos, String neg, int posColor, int negColor, boolean cancel, Object cb1, Object cb2) {
        showDialog(c, t, msg, pos, neg, posColor, negColor, cancel, cb1, cb2);
    }

    public static void showTitledDialog(Context c, String t, String msg, String pos, String neg, int posColor, int negColor, boolean cancel, Object cb1, Object cb2) {
        showDialog(c, t, msg, pos, neg, posColor, negColor, cancel, cb1, cb2);
    }

    public static void showTitledMessageDialog(Context c, String t, String msg, String pos, String neg, int posColor, int negColor, boolean cancel, Object cb1, Object cb2) {
        showDialog(c, t, msg, pos, neg, posColor, negColor, cancel, cb1, cb2);
    }

    public static void showNoticeDialog(Context c, String t, String msg, String pos, String neg, int posColor, int negColor, boolean cancel, Object cb1, Object cb2) {
        showDialog(c, t, msg, pos, neg, posColor, negColor, cancel, cb1, cb2);
    }

    public static void showConfirmDialog(Context c, String msg, String pos, String neg, int posColor, int negColor, boolean cancel, Object cb1, Object cb2) {
        showDialog(c, "", msg, pos, neg, posColor, negColor, cancel, cb1, cb2);
    }

    public static void showConfirmDialog(Context c, String t, String msg, String pos, String neg, int posColor, int negColor, boolean cancel, Object cb1, Object cb2) {
        showDialog(c, t, msg, pos, neg, posColor, negColor, cancel, cb1, cb2);
    }

    // text size, message color, then the two button colors
    public static void showConfirmDialog(Context c, String msg, String pos, String neg, int textSize, int msgColor, int posColor, int negColor,
                                         boolean cancel, Object cb1, Object cb2) {
        showDialog(c, "", msg, pos, neg, posColor, negColor, cancel, cb1, cb2);
    }

    public static void showChoiceDialog(Context c, String t, String msg, String pos, String neg, int gravity, boolean cancel, Object cb1, Object cb2) {
        showDialog(c, t, msg, pos, neg, 0, 0, cancel, cb1, cb2);
    }

    // selfie with the ID card
    public static void showConfirmDialog(Context c, Object cb) {
        // Fixed texts. Only the positive button carries the callback; the cancel button just
        // closes the dialog.
        showDialog(c, "", "请手持身份证拍摄一张清晰的自拍照", "去拍照", "取消", 0, 0, true, cb, null);
    }

    public static void showSelfieGuide(Context c, Object cb) {
        showDialog(c, "持证自拍", "请手持身份证正面，保证人脸和证件信息清晰可见", "开始拍照", "", 0, 0, true, cb, null);
    }

    public static void showNoticeDialog(Context c, Map<String, Object> data) {
        // A missing title or content becomes an empty string, and any other value is shown through
        // String.valueOf; data itself must not be null.
        showDialog(c, String.valueOf(data.get("title") == null ? "" : data.get("title")),
                String.valueOf(data.get("content") == null ? "" : data.get("content")), "确定", "", 0, 0, true, null, null);
    }

    public static void showRateDialog(Context c, String t, String msg, boolean cancel, Object cb1, Object cb2) {
        // An empty or null title or message falls back to the built-in text; the button labels are
        // fixed.
        showDialog(c, TextUtils.isEmpty(t) ? "给我们评分" : t, TextUtils.isEmpty(msg) ? "喜欢我们就给个好评吧" : msg,
                "去评价", "以后再说", 0, 0, cancel, cb1, cb2);
    }

    // the two answers of the step's question: go on, or cancel the loan
    public static void showNcoDialog(Context c, boolean cancel, Object cb1, Object cb2) {
        showDialog(c, "", "是否继续本次借款?", "继续借款", "取消借款", 0, 0, cancel, cb1, cb2);
    }

    public static void showUpdateDialog(Context c, String t, List<String> lines, boolean downloaded, String pos, String neg,
                                        boolean cancel, Object cb1, Object cb2) {
        // Set before showing, so it is already true while showDialog runs, and reset at once when
        // no dialog comes back.
        updateDialogShowing = true;
        // Once the APK is downloaded, the positive label is replaced by the install label. The
        // lines are joined one per row, so ["a", "b"] gives "a\nb".
        Dialog dialog = showDialog(c, t, TextUtils.join("\n", lines), downloaded ? "立即安装" : pos, neg, 0, 0, cancel, cb1, cb2);
        if (dialog == null) {
            updateDialogShowing = false;
            return;
        }
        // This replaces the listener set in showDialog, so it must clear dialogShowing too. A
        // button tap clears dialogShowing directly, and updateDialogShowing is cleared by the
        // dismiss that follows the tap.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                dialogShowing = false;
                updateDialogShowing = false;
            }
        });
    }

    // rows "left  middle  right" and a description below
    private static void showRows(Context c, String t, List<FqDialogItemInfo> rows, String description) {
        // Example: a row with left "1", middle "100" and right "due" becomes "1  100  due" plus a
        // newline. A null field prints as "null", and the description, or nothing when it is null,
        // follows the last row.
        StringBuilder sb = new StringBuilder();
        for (FqDialogItemInfo row : rows) {
            sb.append(row.getLeft()).append("  ").append(row.getMiddle()).append("  ").append(row.getRight()).append('\n');
        }
        showDialog(c, t, sb.append(description == null ? "" : description).toString(), "确定", "", 0, 0, true, null, null);
    }

    public static void showFqDetailDialog(Context c, String t, List<FqDialogItemInfo> rows, String description) {
        showRows(c, t, rows, description);
    }

    public static void showPlanDialog(Context c, String t, List<FqDialogItemInfo> rows, String description) {
        showRows(c, t, rows, description);
    }

    /** A list to pick from; the callback gets the picked item's text, or its index when byIndex. */
    private static void showItems(Context c, String t, final String[] items, final boolean byIndex, boolean cancel, final Object cb) {
        // Nothing is shown for an unusable context or a null array; an empty array shows an empty
        // list.
        if (!usable(c) || items == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(c).setCancelable(cancel)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With byIndex the position is passed as text, so the third item gives
                        // "2"; otherwise the item's own text is passed. Unlike message buttons,
                        // this never touches dialogShowing.
                        fire(cb, byIndex ? String.valueOf(which) : items[which]);
                    }
                });
        if (!TextUtils.isEmpty(t)) {
            builder.setTitle(t);
        }
        // The dialog is created and shown in one step and not kept; tapping an item closes it.
        builder.show();
    }

    private static String[] rows(List<ListInfo> list) {
        // One entry per ListInfo in list order, so an index from the list dialog maps back to
        // list.get(index). The right text follows two spaces only when it is non-empty: left
        // "Bank" with right "" gives "Bank".
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++) {
            ListInfo info = list.get(i);
            items[i] = info.getLeft() + (TextUtils.isEmpty(info.getRight()) ? "" : "  " + info.getRight());
        }
        return items;
    }

    /**
     * Plain string lists report the picked item's text, not its index.
     */
    public static void showSelectDialog(Context c, String t, String[] items, Object cb) {
        showItems(c, t, items, false, true, cb);
    }

    public static void showChoiceDialog(Context c, String t, String[] items, Object cb) {
        showItems(c, t, items, false, true, cb);
    }

    public static void showCitySelectDialog(Context c, String t, boolean cancel, String[] items, Object cb) {
        showProvinceCityDialog(c, t, cancel, items, cb);
    }

    public static void showPickerDialog(Context c, String t, boolean cancel, String[] items, Object cb) {
        showProvinceCityDialog(c, t, cancel, items, cb);
    }

    // province first, then one of its cities (R.array.city_item, same order): the callback gets "province-city"
    public static void showProvinceCityDialog(final Context c, final String t, final boolean cancel, final String[] items, final Object cb) {
        // The province list reports the index because the same index picks the matching
        // comma-separated entry of R.array.city_item, so that array needs an entry for every
        // province. fire reaches this wrapper through its onSelected call.
        showItems(c, t, items, true, cancel, new SelectCallback() {
            @Override
            public void onSelected(String index) {
                // Example: with items {"A", "B"} and city entry 1 equal to "x,y", picking "B"
                // gives "1". The city list then shows "B-x" and "B-y", and cb receives the picked
                // full text, such as "B-x".
                int i = Integer.parseInt(index);
                String[] cities = c.getResources().getStringArray(com.evlemex.android.swhj.R.array.city_item)[i].split(",");
                for (int k = 0; k < cities.length; k++) {
                    cities[k] = items[i] + "-" + cities[k];
                }
                showItems(c, t, cities, false, cancel, cb);
            }
        });
    }

    // rows of a list: the callback gets the row index
    public static void showListDialog(Context c, String t, List<ListInfo> list, boolean cancel, Object cb) {
        // Reports the row index as text, such as "0" for the first row, so the caller reads the
        // row back from its own list.
        showItems(c, t, rows(list), true, cancel, cb);
    }

    public static void showListDialog(Context c, String t, List<ListInfo> list, boolean cancel, boolean unused, Object cb) {
        showItems(c, t, rows(list), true, cancel, cb);
    }

    public static void showSelectDialog(Context c, String t, List<ListInfo> list, boolean cancel, boolean unused, Object cb) {
        showItems(c, t, rows(list), true, cancel, cb);
    }

    public static void showChoiceDialog(Context c, String t, List<ListInfo> list, boolean cancel, boolean unused, Object cb) {
        showItems(c, t, rows(list), true, cancel, cb);
    }

    // ID card and face scan menus: the callback gets the entry's name; the scan entry also the tap
    // that FaceAuthActivity counts, then the scan starts (ID bytes come back as 99, liveness as 101)
    public static void showIdcardMenu(Context c, Object cb) {
        // The context is cast to Activity, so it must be one. Every entry's text reaches cb, and
        // only the first entry goes on to start the scan.
        showItems(c, "", new String[]{"自动扫描", "身份认证常见问题", "身份认证取消"}, false, true,
                scanMenu((Activity) c, "自动扫描", "扫描点击", com.megvii.idcardlib.IDCardScanActivity.class, 99, cb));
    }

    public static void showAuthMenu(Context c, boolean withSelfie, Object cb) {
        showItems(c, "", withSelfie ? new String[]{"人脸识别", "持证自拍-人脸识别入口", "人脸识别取消"}
                : new String[]{"人脸识别", "人脸识别取消"}, false, true,
                scanMenu((Activity) c, "人脸识别", "人脸扫描", com.megvii.demo.LivenessActivity.class, 101, cb));
    }

    /**
     * Checks the Megvii licence on a background thread; the screen opens for requestCode only when
     * licenseManager.a() returns more than zero, otherwise a toast reports the authorisation failure.
     */
    public static void startLicensed(final Activity a, final Class<?> screen, final int requestCode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                com.megvii.licensemanager.Manager manager = new com.megvii.licensemanager.Manager(a);
                com.megvii.livenessdetection.LivenessLicenseManager licenseManager = new com.megvii.livenessdetection.LivenessLicenseManager(a);
                manager.a(licenseManager);
                manager.c(com.megvii.demo.util.a_2.b(a));
                if (licenseManager.a() > 0) {
                    a.startActivityForResult(new Intent(a, screen), requestCode);
                } else {
                    // Toasts must be shown from the main thread
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(a, "活体识别授权失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The returned callback always passes the picked name to cb. Only for the scan entry does it
     * also pass the tap name and start the screen with requestCode, whose result returns to the
     * Activity's onActivityResult. fire reaches this through its onSelect call.
     */
    private static SelectCallback scanMenu(final Activity a, final String entry, final String tap, final Class<?> screen,
                                           final int requestCode, final Object cb) {
        return new SelectCallback() {
            @Override
            public void onSelect(String name) {
                fire(cb, name);
                if (name.equals(entry)) {
                    fire(cb, tap);
                    startLicensed(a, screen, requestCode);
                }
            }
        };
    }

    // asks the server for a system maintenance notice and shows it when there is one
    public static void checkSystemFix(final Activity activity, Object cb1, Object cb2) {
        // Retrofit delivers these callbacks on the Android main thread, so the notice can be shown
        // directly; showDialog still skips it if the activity is finishing.
        AppUtils.createApi(String.format(AppConfig.urlFormat, AppConfig.apiHost)).getSystemFix().enqueue(new Callback<Map<String, Object>>() {
            @Override
            public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                Map<String, Object> fix = response.body();
                // No body, or a body without "content", shows nothing; the title may be absent.
                if (fix != null && fix.get("content") != null) {
                    showNoticeDialog(activity, fix);
                }
            }

            // Network failures are dropped without any message.
            @Override
            public void onFailure(Call<Map<String, Object>> call, Throwable t) {
            }
        });
    }

    // loading spinner
    public static void showLoading(Context context, String message) {
        // Dismissing first makes a second call replace the spinner instead of leaving the earlier
        // one open and no longer tracked.
        dismissLoading();
        if (!usable(context)) {
            return;
        }
        loading = new ProgressDialog(context);
        loading.setMessage(message);
        // Not cancelable, so only dismissLoading or one of its aliases closes it.
        loading.setCancelable(false);
        loading.show();
    }

    public static void dismissLoading() {
        if (loading != null) {
            // Errors from dismiss are ignored, and the reference is cleared either way so later
            // calls start fresh.
            try {
                loading.dismiss();
            } catch (Exception ignored) {
            }
            loading = null;
        }
    }

    /**
     * This alias and those below only forward to showLoading or dismissLoading.
     */
    public static void showLoadingDialog(Context c, String msg) { showLoading(c, msg); }

    public static void showProgress(Context c, String msg) { showLoading(c, msg); }

    public static void showProgressDialog(Context c, String msg) { showLoading(c, msg); }

    public static void dismissLoadingDialog() { dismissLoading(); }

    public static void dismissProgress() { dismissLoading(); }

    public static void dismissProgressDialog() { dismissLoading(); }

    public static void hideLoading() { dismissLoading(); }

    public static void dismiss() { dismissLoading(); }

    public static void dismissDialog() { dismissLoading(); }

    // app update: the APK is kept in /sdcard/lender/app/
    static File apkDir() {
        // Fixed folder under the external storage root; installApk installs from here.
        return new File(Environment.getExternalStorageDirectory() + "/lender/app/");
    }

    public static void downloadApk(final Context context, String url, boolean force, final String md5, String title) {
        // The spinner stays up until the download task reports back through onDone.
        showLoading(context, "下载中...");
        HashMap<String, String> params = new HashMap<String, String>();
        // ApkDownloadTask receives the file name and the source url through this map.
        params.put("name", "lender.apk");
        params.put("url", url);
        new ApkDownloadTask(params, new ApkDownloadTask.Listener() {
            @Override
            public void onDone(File file) {
                dismissLoading();
                // A null file or a checksum mismatch shows the failure toast, and an empty md5
                // skips the check. getFileMd5 gives lower-case hex, or "" on a read error, and
                // equals is case-sensitive, so the expected value must be lower-case hex to match.
                if (file != null && (TextUtils.isEmpty(md5) || md5.equals(Md5Utils.getFileMd5(file.toString())))) {
                    installFile(context, file);
                } else {
                    Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                }
            }
        }).download();
    }

    public static void installApk(Context context) {
        // listFiles returns null when the folder is missing or unreadable. Nothing happens then or
        // when the folder is empty; otherwise the first listed file is opened.
        File[] files = apkDir().listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        installFile(context, files[0]);
    }

    private static void installFile(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Hands the file to the system package installer through a file URI with the APK mime
        // type.
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // NEW_TASK lets the install start from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
