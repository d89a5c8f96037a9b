/*
 * Walks the personal profile hub, ActivityAllPersonInfo, through its three rows: urgent contacts,
 * occupation and detail. A faked GPS fix, a geocoder shadow and a contacts provider supply the
 * data these screens read. Each row is opened by clicking its layout and taking the started
 * activity, then filled, committed with btnCommit, and its result handed back to the hub. The
 * hub's own commit is refused until all rows are done; it then finishes and the test server marks
 * the info check authed. Further tests seed saved info by posting it first, check field validation
 * on the occupation and detail screens, and check that an email with no home city asks for an
 * update.
 */
package com.evlemex.android.swhj;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static com.evlemex.android.swhj.PersonInfoJobTest.basics;
import static com.evlemex.android.swhj.PersonInfoJobTest.opened;
import static com.evlemex.android.swhj.PersonInfoJobTest.pickFirst;
import static com.evlemex.android.swhj.PersonInfoJobTest.returnResult;
import static com.evlemex.android.swhj.PersonInfoJobTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The personal profile: ActivityAllPersonInfo and its three screens. */
public class ProfileJobTest extends JobTestBase {

    static final String P = "13800138000";

    /** The phone's GPS has a fix that the geocoder places in 广州. */
    static void located() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(23.13);
        fix.setLongitude(113.32);
        // The fix is stamped with the current wall-clock time, so it is as new as the test run.
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** The geocoder places every fix in 广州 (Robolectric's keeps answers per instance). */
    @Implements(Geocoder.class)
    public static class GuangzhouGeocoder {
        /**
         * Reporting a geocoder as present lets code that checks Geocoder.isPresent go on to call
         * getFromLocation.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.CHINA);
            address.setAdminArea("广东省");
            address.setLocality("广州市");
            address.setSubLocality("天河区");
            return Collections.singletonList(address);
        }
    }

    /**
     * The text is set directly with no key events, so only text watchers on the field see the
     * change.
     */
    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static Activity row(Activity all, int layout) throws Exception {
        all.findViewById(layout).performClick();
        return opened(all);
    }

    /** Commits a row's screen and hands its result back to the hub. */
    static void commitAndReturn(Activity all, final Activity sub) throws Exception {
        // The row screen finishes only after its commit is accepted, so the wait holds the test
        // until it does; only then is its result handed to the hub, which marks the row filled.
        sub.findViewById(R.id.btnCommit).performClick();
        waitFor(sub::isFinishing);
        returnResult(all, sub);
    }

    @Test
    @Config(shadows = GuangzhouGeocoder.class)
    public void threeRowsAreFilledAndTheProfileIsCommitted() throws Exception {
        basics(this, P);
        located();
        // Registers PhoneBook under the contacts authority so the contact picker reads its
        // entries.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        Activity main = PersonInfoJobTest.authTab();
        tap(main.findViewById(R.id.personInfoAuthLayout));
        Activity all = opened(main);
        assertTrue(all instanceof ActivityAllPersonInfo);
        // An empty profile is refused with a toast, and the hub stays open.
        all.findViewById(R.id.btnCommit).performClick();
        assertEquals("请完成信息填写", ShadowToast.getTextOfLatestToast());

        Activity urgent = row(all, R.id.contactsLayout);
        urgent.findViewById(R.id.relativePick).performClick();
        Activity contacts = opened(urgent);
        // Typing zf into the filter leaves exactly one contact; picking it and returning its
        // result fills the relative's phone with 13900000001.
        type(contacts, R.id.filter_edit, "zf");
        // The list is the first child of the country_lvcountry group, so its adapter count is the
        // filtered count.
        ListView list = (ListView) ((ViewGroup) contacts.findViewById(R.id.country_lvcountry)).getChildAt(0);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        returnResult(urgent, contacts);
        assertEquals("13900000001", text(urgent, R.id.relativePhoneEdt));
        type(urgent, R.id.socialNameEdt, "王五");
        type(urgent, R.id.socialPhoneEdt, "13900000002");
        commitAndReturn(all, urgent);

        final Activity occupation = row(all, R.id.occupationLayout);
        // The city label is filled from the located fix through the geocoder shadow, which takes
        // time, so the test waits for the text.
        waitFor(() -> text(occupation, R.id.cityTV).equals("广东省-广州市"));
        type(occupation, R.id.jobAddressEdt, "示例科技公司");
        type(occupation, R.id.addressEdt, "天河路100号");
        pickFirst(occupation, R.id.incomeLayout);
        pickFirst(occupation, R.id.occupationLayout);
        commitAndReturn(all, occupation);

        final Activity detail = row(all, R.id.detailLayout);
        waitFor(() -> text(detail, R.id.cityTV).equals("广东省-广州市"));
        type(detail, R.id.edtEmail, "zhang@example.com");
        type(detail, R.id.edtQQ, "12345678");
        type(detail, R.id.addressEdt, "天河路200号");
        pickFirst(detail, R.id.educationLayout);
        pickFirst(detail, R.id.marriageLayout);
        pickFirst(detail, R.id.sonNumLayout);
        pickFirst(detail, R.id.residenceTimeLayout);
        commitAndReturn(all, detail);

        // detailFinish becomes visible once the detail row is done; with all three rows filled,
        // the hub's commit finishes it.
        assertEquals(View.VISIBLE, all.findViewById(R.id.detailFinish).getVisibility());
        all.findViewById(R.id.btnCommit).performClick();
        assertTrue(all.isFinishing());
        assertEquals("authed", server.certStatus(P, "info"));
    }

    @Test
    public void savedContactsReopenWithTheirNamesAndCommitAsTheyStand() throws Exception {
        // Saved contacts are posted to the user info before the hub opens, so it loads them and
        // marks the contacts row finished.
        postAs(basics(this, P), "/rest/user/info", "{\"relativeType\":\"父母\",\"relativePhoneName\":\"张父\",\"relativePhone\":\"13900000001\","
                + "\"socialType\":\"朋友\",\"socialPhoneName\":\"王五\",\"socialPhone\":\"13900000002\"}");
        final Activity all = start(ActivityAllPersonInfo.class);
        waitFor(() -> all.findViewById(R.id.contactsFinish).getVisibility() == View.VISIBLE);
        Activity urgent = row(all, R.id.contactsLayout);
        assertEquals("张父", text(urgent, R.id.relativeNameEdt));
        assertEquals("王五", text(urgent, R.id.socialNameEdt));
        // The reopened contacts screen commits as it stands, with nothing typed.
        commitAndReturn(all, urgent);
    }

    @Test
    public void occupationAndDetailRefuseWhatTheyCheck() throws Exception {
        basics(this, P);
        Activity occupation = start(PersonOccupationActivity.class);
        // A job address containing a space shows jobAddressError; once it is corrected, the commit
        // writes each unpicked chooser's prompt into its label.
        type(occupation, R.id.jobAddressEdt, "示例 公");
        type(occupation, R.id.addressEdt, "天河路100号");
        occupation.findViewById(R.id.btnCommit).performClick();
        assertEquals(View.VISIBLE, occupation.findViewById(R.id.jobAddressError).getVisibility());
        type(occupation, R.id.jobAddressEdt, "示例科技公司");
        occupation.findViewById(R.id.btnCommit).performClick();
        assertEquals("请选择省市", text(occupation, R.id.cityTV));
        assertEquals("请选择收入", text(occupation, R.id.inComeTv));
        assertEquals("请选择职业", text(occupation, R.id.occupationTv));

        // The detail screen is started with an empty SaveProfile extra, so nothing is filled in
        // beforehand.
        Activity detail = start(PersonDetailActivity.class, new android.content.Intent(RuntimeEnvironment.getApplication(), PersonDetailActivity.class)
                .putExtra("saveProfile", new com.evlemex.android.swhj.dto.SaveProfile()));
        // An email with nothing after @, an edtQQ value with a leading 0 and a two-character
        // address each show their own error view after one commit.
        type(detail, R.id.edtEmail, "zhang@");
        type(detail, R.id.edtQQ, "0123");
        type(detail, R.id.addressEdt, "天河");
        detail.findViewById(R.id.btnCommit).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.emailError).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.qqError).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.addressError).getVisibility());
        type(detail, R.id.edtEmail, "zhang@example.com");
        type(detail, R.id.edtQQ, "12345678");
        type(detail, R.id.addressEdt, "天河路200号");
        // With valid text, the commit stops at the unpicked education and city, writing their
        // prompts into the labels.
        detail.findViewById(R.id.btnCommit).performClick();
        assertEquals("请选择学历", text(detail, R.id.educationTv));
        assertEquals("请选择省市", text(detail, R.id.cityTV));
    }

    @Test
    public void aProfileWithMailButNoHomeCityAsksForAnUpdate() throws Exception {
        // A profile that has an email but no home city makes the hub label the detail row 需更新;
        // opening the row then passes needCheck true.
        postAs(basics(this, P), "/rest/user/info", "{\"email\":\"zhang@example.com\"}");
        final Activity all = start(ActivityAllPersonInfo.class);
        waitFor(() -> text(all, R.id.detailTv).equals("需更新"));
        all.findViewById(R.id.detailLayout).performClick();
        assertTrue(shadowOf(all).getNextStartedActivity().getBooleanExtra("needCheck", false));
    }
}
