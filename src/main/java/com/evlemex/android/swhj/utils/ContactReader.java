package com.evlemex.android.swhj.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.evlemex.android.swhj.dto.ContactInfo;

import java.util.ArrayList;
import java.util.List;

/** Reads name and number of every phone contact. */
public class ContactReader {

    public List<ContactInfo> readContacts(Context context) {
        List<ContactInfo> contacts = new ArrayList<ContactInfo>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                ContactInfo info = new ContactInfo();
                info.setName(cursor.getString(0) == null ? "" : cursor.getString(0));
                info.setPhone(cursor.getString(1) == null ? "" : cursor.getString(1).replace(" ", "").replace("-", ""));
                contacts.add(info);
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contacts;
    }
}
