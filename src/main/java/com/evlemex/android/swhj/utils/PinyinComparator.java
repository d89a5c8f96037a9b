package com.evlemex.android.swhj.utils;

import com.evlemex.android.swhj.dto.ContactInfo;

import java.util.Comparator;

/** Orders contacts by the pinyin of their names; names not starting with a letter go last. */
public class PinyinComparator implements Comparator<ContactInfo> {

    @Override
    public int compare(ContactInfo a, ContactInfo b) {
        String pa = PinyinUtils.getPinyin(a.getName());
        String pb = PinyinUtils.getPinyin(b.getName());
        boolean la = pa.length() > 0 && Character.isLetter(pa.charAt(0));
        boolean lb = pb.length() > 0 && Character.isLetter(pb.charAt(0));
        if (la != lb) {
            return la ? -1 : 1;
        }
        return pa.compareTo(pb);
    }
}
