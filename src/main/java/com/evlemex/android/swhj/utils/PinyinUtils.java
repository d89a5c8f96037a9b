package com.evlemex.android.swhj.utils;

import android.icu.text.Transliterator;

public final class PinyinUtils {

    private PinyinUtils() {
    }

    /** Lower-case pinyin of the text without tones and spaces (the text itself when it can't be had). */
    public static String getPinyin(String text) {
        if (text == null) {
            return "";
        }
        try {
            return Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower").transliterate(text).replace(" ", "");
        } catch (Throwable t) {
            return text.toLowerCase();
        }
    }
}
