package com.evlemex.android.swhj.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the APK at params "url" into /sdcard/lender/app/<params "name"> in the background.
 */
public class ApkDownloadTask {

    public interface Listener {
        /** The saved file, or null when the download failed. Runs on the main thread. */
        void onDone(File file);
    }

    private final HashMap<String, String> params;
    private final Listener listener;

    public ApkDownloadTask(HashMap<String, String> params, Listener listener) {
        this.params = params;
        this.listener = listener;
    }

    public void download() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = null;
                try {
                    File dir = DialogUtils.apkDir();
                    dir.mkdirs();
                    Response response = new OkHttpClient().newCall(new Request.Builder().url(params.get("url")).build()).execute();
                    try {
                        if (response.isSuccessful() && response.body() != null) {
                            File target = new File(dir, params.get("name"));
                            InputStream in = response.body().byteStream();
                            OutputStream out = new FileOutputStream(target);
                            try {
                                byte[] buf = new byte[8192];
                                for (int n; (n = in.read(buf)) > 0; ) {
                                    out.write(buf, 0, n);
                                }
                            } finally {
                                out.close();
                                in.close();
                            }
                            file = target;
                        }
                    } finally {
                        response.close();
                    }
                } catch (Exception ignored) {
                }
                final File result = file;
                if (listener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDone(result);
                        }
                    });
                }
            }
        }).start();
    }
}
