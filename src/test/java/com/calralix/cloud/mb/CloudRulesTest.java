/*
 * Checks rules the library keeps across its operations: how dates, lists, maps, pointers and ACLs
 * convert both ways, where error codes come from, that response signatures are checked on errors
 * and file bytes, what a rejected session does to the current user, that failed fetches and saves
 * leave local state alone, how WrapTextView keeps its text, and the limits on file names and
 * sizes. code turns an expected NCMBException into its code, so each failure case is one
 * assertion.
 */
package com.calralix.cloud.mb;

import static org.junit.Assert.*;

import android.text.SpannedString;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Value round trips, error codes, response signatures, session rejection, failed fetches and saves, wrapped text, file names and limits. */
public class CloudRulesTest extends CloudBaseTest {

    /**
     * Returns the code of the NCMBException the action throws; null means an exception without a
     * code, as for network failures. Any other exception, or a normal return, fails the test.
     */
    private static String code(ThrowingRunnable r) {
        try {
            r.run();
        } catch (NCMBException e) {
            return e.getCode();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no NCMBException");
    }

    /**
     * Lets lambdas and method references such as o::fetch throw checked exceptions.
     */
    interface ThrowingRunnable { void run() throws Exception; }

    @Test
    public void aclDatesListsAndMapsRoundTrip() throws Exception {
        // The default zone is restored in finally, so later tests keep it even when the round trip
        // fails.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));  // dates go out and come back in GMT
        try {
            roundTrip();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private void roundTrip() throws Exception {
        Date when = new Date(1700000000123L);
        // A pointer to an existing seeded object, made without data, so it carries no changes of
        // its own.
        NCMBObject ptr = NCMBObject.createWithoutData("P", server.seed("P", new JSONObject()));
        NCMBACL acl = new NCMBACL();
        acl.setPublicReadAccess(true);
        Map<String, Object> map = new HashMap<>();
        map.put("d", when);
        // A nested map holding a list checks that conversion goes more than one level deep.
        map.put("inner", Map.of("xs", Arrays.asList(1, 2)));
        NCMBObject o = new NCMBObject("RT");
        o.setACL(acl);
        o.put("when", when);
        o.put("list", Arrays.asList("a", when, ptr));
        o.put("map", map);
        o.save();
        assertEquals(1, server.requestCount());  // the unchanged pointer is not saved
        JSONObject s = server.get("RT", o.getObjectId());
        // The expected ISO text ends in Z, so the date was written in UTC although the default
        // zone is Tokyo.
        assertEquals("{\"__type\":\"Date\",\"iso\":\"2023-11-14T22:13:20.123Z\"}", s.get("when").toString());
        assertEquals("Pointer", s.getJSONArray("list").getJSONObject(2).getString("__type"));

        NCMBObject back = NCMBObject.createWithoutData("RT", o.getObjectId()).fetch();
        assertEquals(when, back.getDate("when"));
        List<Object> list = back.getList("list");
        // The plain values come back as they were, and the pointer comes back as an NCMBObject
        // with the same id.
        assertEquals(Arrays.asList("a", when), list.subList(0, 2));
        assertEquals(ptr.getObjectId(), ((NCMBObject) list.get(2)).getObjectId());
        Map<String, Object> m = back.getMap("map");
        assertEquals(when, m.get("d"));
        assertEquals(Arrays.asList(1, 2), ((Map<?, ?>) m.get("inner")).get("xs"));
        assertTrue(back.getACL().getPublicReadAccess());
    }

    @Test
    public void errorCodesComeFromTheServerAndNetworkErrorsHaveNone() throws Exception {
        NCMBUser u = new NCMBUser();
        u.setUsername("taro");
        u.setPassword("pw");
        u.signUp();
        assertEquals("E401002", code(() -> NCMBUser.logIn("taro", "wrong")));
        // A failed login leaves the signed-up user current.
        assertSame(u, NCMBUser.getCurrentUser());
        server.setOffline(true);
        // Offline, the save fails with an NCMBException that has no code.
        assertNull(code(() -> new NCMBObject("RT").save()));
    }

    @Test
    public void responseSignaturesAreCheckedOnErrorsAndFileBytesToo() throws Exception {
        NCMB.responseValidationFlag = true;
        NCMBObject o = new NCMBObject("Signed");
        o.save();
        server.noSignatureOnce();
        // A missing signature is refused like a wrong one.
        assertEquals("E100001", code(o::fetch));
        // An error response with a valid signature yields the server's own code, so validation
        // also runs on errors.
        assertEquals("E404001", code(() -> NCMBObject.createWithoutData("Signed", "noSuchObject").fetch()));

        // The bytes include zero, a newline and 0xff, so the download is compared byte for byte
        // rather than as text.
        byte[] bytes = {0, 10, (byte) 0xff, 'a'};
        new NCMBFile("b.bin", bytes).save();
        assertArrayEquals(bytes, new NCMBFile("b.bin").getData());
        server.wrongSignatureOnce();
        assertEquals("E100001", code(() -> new NCMBFile("b.bin").getData()));
    }

    @Test
    public void aRejectedSessionTokenLogsTheCurrentUserOut() throws Exception {
        NCMBUser u = new NCMBUser();
        u.setUsername("jiro");
        u.setPassword("pw");
        u.signUp();
        server.expireSession(u.getSessionToken());
        assertEquals("E401001", code(() -> new NCMBObject("RT").save()));
        assertNull(NCMBUser.getCurrentUser());
        NCMBUser.clearCurrentUserFromMemory();
        assertNull(NCMBUser.getCurrentUser());
    }

    @Test
    public void failedBackgroundFetchAndRefreshLeaveTheObjectAsItWas() throws Exception {
        NCMBObject o = new NCMBObject("RT");
        o.put("a", 1);
        o.save();
        server.failNext(404, "E404001");
        Done fetched = new Done(), refreshed = new Done();
        o.fetchInBackground(new GetCallback<NCMBObject>() {
            public void done(NCMBObject x, NCMBException e) { fetched.set(x, e); }
        });
        assertEquals("E404001", fetched.await().error.getCode());
        // No field of the error body, such as "code", is merged into the object.
        assertFalse(o.containsKey("code"));
        assertEquals(1, o.getInt("a"));

        server.setOffline(true);
        o.refreshInBackground(new RefreshCallback() {
            public void done(NCMBObject x, NCMBException e) { refreshed.set(x, e); }
        });
        assertNotNull(refreshed.await().error);
        // The offline refresh fails without a code and still leaves "a" at 1.
        assertNull(refreshed.error.getCode());
        assertEquals(1, o.getInt("a"));
    }

    @Test
    public void aBackgroundSaveWithoutACallbackStopsAtAFailedChild() throws Exception {
        // No object with this id exists, so the child's update fails and the parent is never
        // created.
        NCMBObject child = NCMBObject.createWithoutData("RT", "noSuchObject");
        child.put("a", 1);
        NCMBObject parent = new NCMBObject("RParent");
        parent.put("child", child);
        parent.saveInBackground();
        NCMBObject later = new NCMBObject("RT");  // background saves run one after another
        later.put("b", 2);
        Done d = new Done();
        later.saveInBackground(d.save());
        // Once later's save has finished, the parent's earlier save has ended too, so the empty
        // class checked next is final.
        assertNull(d.await().error);
        assertTrue(server.objects("RParent").isEmpty());
    }

    @Test
    public void wrapTextViewKeepsItsTextAndWrapsAtItsLaidOutWidth() {
        WrapTextView v = new WrapTextView(app, Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "abc").build());
        assertEquals("abc", v.getText().toString());
        // setText(null) leaves empty text, length 0.
        v.setText(null);
        assertEquals(0, v.length());
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        WrapTextViewFilter filter = new WrapTextViewFilter(v);
        assertEquals("abc", filter.filter("abc", 0, 3, new SpannedString(""), 0, 0).toString());  // not laid out yet
        v.layout(0, 0, 1000, 100);
        // Laid out at width 1000, the three characters come back unchanged.
        assertEquals("abc", filter.filter("abc", 0, 3, new SpannedString(""), 0, 0).toString());
    }

    @Test
    public void fileNamesWithSlashAndFilesOverTheLimitAreRefused() throws Exception {
        // A slash in the name is refused when the file is built, before any request.
        assertThrows(IllegalArgumentException.class, () -> new NCMBFile("a/b.txt", new byte[1]));
        NCMB.maxNCMBFileSize = 4;
        // Exactly 4 bytes pass a limit of 4, so the limit is inclusive; 5 bytes are refused below,
        // named or not.
        new NCMBFile("four.bin", new byte[4]).save();
        assertEquals(4, server.fileData("four.bin").length);
        // A name with a space is stored under the same name.
        new NCMBFile("my cat.txt", new byte[1]).save();
        assertNotNull(server.fileData("my cat.txt"));
        assertThrows(IllegalArgumentException.class, () -> new NCMBFile("five.bin", new byte[5]));
        assertThrows(IllegalArgumentException.class, () -> new NCMBFile(new byte[5]));
    }
}
