/*
 * Drives each public operation of the library against the local server: object save, fetch, delete
 * and batch save, the offline queue, queries, users and mail requests, anonymous users, files and
 * response signatures. Each test checks the JSON the server stored (through get, objects or the
 * request log) and, where it matters, the local object afterwards. Background variants report
 * through Done and are waited for with await, so their assertions run only after the callback.
 */
package com.calralix.cloud.mb;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stub.backend.BackendServer;

/** One test per job of the cloud library, against the stand-in backend. */
public class CloudJobsTest extends CloudBaseTest {

    @Test
    public void initializeSendsSignedRequestsWithTheKeysToTheSetBaseUrl() throws Exception {
        NCMBObject o = new NCMBObject("Init");
        o.save();
        // A stored object under the new id shows the keys and the base URL set up before the test
        // reached the server.
        assertNotNull(server.get("Init", o.getObjectId()));
    }

    @Test
    public void saveCreatesWithChildrenThenUpdatesInForegroundAndBackground() throws Exception {
        NCMBObject child = new NCMBObject("Child");
        NCMBObject o = new NCMBObject("Thing");
        o.put("child", child);
        o.put("s", "a");
        o.put("count", 1);
        o.put("tags", Arrays.asList("a"));
        o.put("uniq", Arrays.asList("a", "b"));
        o.put("rm", Arrays.asList("x", "y"));
        o.put("old", "o");
        o.save();
        JSONObject stored = server.get("Thing", o.getObjectId());
        assertEquals(child.getObjectId(), stored.getJSONObject("child").getString("objectId"));

        o.put("s", "b");
        o.increment("count", 2);
        o.add("tags", "d");
        // "a" is already present, so only "z" is appended: a, b becomes a, b, z.
        o.addAllUnique("uniq", Arrays.asList("a", "z"));
        // Removing "x" from x, y leaves y.
        o.removeAll("rm", Arrays.asList("x"));
        o.remove("old");
        o.save();
        stored = server.get("Thing", o.getObjectId());
        assertEquals("b", stored.getString("s"));
        assertEquals(3, stored.getInt("count"));
        assertEquals("[\"a\",\"d\"]", stored.getJSONArray("tags").toString());
        assertEquals("[\"a\",\"b\",\"z\"]", stored.getJSONArray("uniq").toString());
        assertEquals("[\"y\"]", stored.getJSONArray("rm").toString());
        assertFalse(stored.has("old"));

        // increment without an amount adds 1, so 3 becomes 4 both on the server and in the local
        // copy after the background save.
        o.increment("count");
        Done d = new Done();
        o.saveInBackground(d.save());
        assertNull(d.await().error);
        assertEquals(4, server.get("Thing", o.getObjectId()).getInt("count"));
        assertEquals(4, o.getInt("count"));
    }

    @Test
    public void fetchRefreshFetchIfNeededAndFetchAllReadTheServerValues() throws Exception {
        JSONObject date = new JSONObject().put("__type", "Date").put("iso", "2023-11-14T22:13:20.123Z");
        String id = server.seed("Pet", new JSONObject().put("when", date)
                .put("list", new JSONArray().put("a").put(date)).put("map", new JSONObject().put("k", "v"))
                .put("acl", new JSONObject().put("*", new JSONObject().put("read", true))));
        String id2 = server.seed("Pet", new JSONObject().put("name", "tama"));

        NCMBObject o = NCMBObject.createWithoutData("Pet", id);
        // The object holds only an id, so fetchIfNeeded has to read it from the server.
        o.fetchIfNeeded();
        Date when = new Date(1700000000123L);
        assertEquals(when, o.getDate("when"));
        assertEquals(Arrays.asList("a", when), o.getList("list"));
        assertEquals("v", o.getMap("map").get("k"));
        assertTrue(o.getACL().getPublicReadAccess());

        // A second instance with the same id changes "n" on the server; o sees the 5 only after
        // refresh.
        NCMBObject other = NCMBObject.createWithoutData("Pet", id);
        other.put("n", 5);
        other.save();
        o.put("local", "x");  // a change not yet saved stays readable after the refresh
        o.refresh();
        assertEquals(5, o.getInt("n"));
        assertEquals("x", o.getString("local"));

        List<NCMBObject> all = NCMBObject.fetchAll(
                Arrays.asList(NCMBObject.createWithoutData("Pet", id), NCMBObject.createWithoutData("Pet", id2)));
        assertEquals(2, all.size());
        // The order of fetchAll results is not relied on, so the name is read from whichever
        // result carries id2.
        assertEquals("tama", all.get(0).getObjectId().equals(id2) ? all.get(0).getString("name") : all.get(1).getString("name"));
    }

    @Test
    public void deleteInForegroundAndBackground() throws Exception {
        String id1 = server.seed("Pet", new JSONObject()), id2 = server.seed("Pet", new JSONObject());
        NCMBObject.createWithoutData("Pet", id1).delete();
        Done d = new Done();
        NCMBObject.createWithoutData("Pet", id2).deleteInBackground(new DeleteCallback() {
            public void done(NCMBException e) { d.set(null, e); }
        });
        assertNull(d.await().error);
        assertNull(server.get("Pet", id1));
        assertNull(server.get("Pet", id2));
    }

    @Test
    public void saveAllSendsOneBatchAndKeepsTheChangesOfFailedObjects() throws Exception {
        NCMBObject ok = new NCMBObject("Batch");
        ok.put("a", 1);
        // No object with this id exists on the server, so its update fails inside the batch while
        // ok's create succeeds.
        NCMBObject missing = NCMBObject.createWithoutData("Batch", "noSuchObject");
        missing.put("a", 2);
        NCMBObject.saveAll(Arrays.asList(ok, missing));
        // A single request to the batch path shows both saves went together; its first sub-request
        // targets the class collection, the create for ok.
        assertEquals("/2013-09-01/batch", server.lastRequest().path);
        assertEquals("/2013-09-01/classes/Batch",
                lastBody().getJSONArray("requests").getJSONObject(0).getString("path"));
        assertEquals(1, server.get("Batch", ok.getObjectId()).getInt("a"));
        // The failed object keeps exactly one queued operation set, still holding the change to
        // "a", so a later save can send it again.
        assertEquals(1, missing.operationSetQueue.size());
        assertTrue(missing.operationSetQueue.getLast().containsKey("a"));
    }

    @Test
    public void eventuallyRequestsWaitOfflineAndGoOutInOrderWithPointersRewritten() throws Exception {
        NCMBObject gone = new NCMBObject("Queue");
        // This create is the one request made before going offline.
        gone.save();
        setOnline(false);
        NCMBObject child = new NCMBObject("QChild");
        NCMBObject parent = new NCMBObject("QParent");
        parent.put("child", child);
        AtomicInteger parentCalls = new AtomicInteger();
        parent.saveEventually(new SaveCallback() { public void done(NCMBException e) { parentCalls.incrementAndGet(); } });
        gone.deleteEventually();
        // After 300 ms offline the request count is still 1, so neither queued call went out.
        Thread.sleep(300);
        assertEquals(1, server.requestCount());

        setOnline(true);
        // Four requests in all: the earlier create plus the child's create, the parent's create
        // and the delete. The child goes out before the parent although only the parent was
        // queued, and the delete keeps its place after the parent.
        await(() -> server.requestCount() == 4);
        List<String> sent = new ArrayList<>();
        for (BackendServer.Request r : server.requests()) sent.add(r.method + " " + r.path);
        assertEquals(Arrays.asList("POST /2013-09-01/classes/Queue", "POST /2013-09-01/classes/QChild",
                "POST /2013-09-01/classes/QParent", "DELETE /2013-09-01/classes/Queue/" + gone.getObjectId()), sent);
        // The objectId is assigned when the queued save completes, so it is waited for instead of
        // read at once.
        await(() -> parent.getObjectId() != null);
        // The parent's callback runs exactly once for its queued save.
        assertEquals(1, parentCalls.get());
        assertEquals(child.getObjectId(),
                server.get("QParent", parent.getObjectId()).getJSONObject("child").getString("objectId"));
        assertNull(server.get("Queue", gone.getObjectId()));
    }

    @Test
    public void queryFindsByEqualityAndContainedIn() throws Exception {
        server.seed("Pet", new JSONObject().put("kind", "cat").put("n", 1));
        server.seed("Pet", new JSONObject().put("kind", "dog").put("n", 2));
        server.seed("Pet", new JSONObject().put("kind", "cat").put("n", 3));
        NCMBQuery<NCMBObject> cats = NCMBQuery.getQuery("Pet");
        // Two of the three seeded pets are cats.
        assertEquals(2, cats.whereEqualTo("kind", "cat").find().size());

        Done d = new Done();
        NCMBQuery<NCMBObject> in = NCMBQuery.getQuery("Pet");
        // n in 2 or 3 matches the dog and the second cat, so two results.
        in.whereContainedIn("n", Arrays.asList(2, 3)).findInBackground(new FindCallback<NCMBObject>() {
            public void done(List<NCMBObject> results, NCMBException e) { d.set(results, e); }
        });
        assertEquals(2, ((List<?>) d.await().value).size());

        NCMBQuery<NCMBObject> dog = NCMBQuery.getQuery("Pet");
        assertEquals(2, dog.whereEqualTo("kind", "dog").getFirst().getInt("n"));
        NCMBQuery<NCMBObject> bird = NCMBQuery.getQuery("Pet");
        // getFirst returns null when nothing matches rather than throwing.
        assertNull(bird.whereEqualTo("kind", "bird").getFirst());
    }

    @Test
    public void usersSignUpLogInKeepTheCurrentUserOnDiskAndLogOut() throws Exception {
        NCMBUser u = new NCMBUser();
        u.setUsername("taro");
        // The password holds a space and an at sign; the later logins use the same text.
        u.setPassword("p@ss word");
        u.setEmail("taro@example.com");
        u.signUp();
        // signUp makes this very instance the current user.
        assertSame(u, NCMBUser.getCurrentUser());
        NCMBUser.logOut();
        assertNull(NCMBUser.getCurrentUser());

        assertEquals(u.getObjectId(), NCMBUser.logIn("taro", "p@ss word").getObjectId());
        assertEquals(u.getObjectId(), NCMBUser.logInWithMailAddress("taro@example.com", "p@ss word").getObjectId());
        Done byName = new Done(), byMail = new Done();
        NCMBUser.logInInBackground("taro", "p@ss word", new LogInCallback() {
            public void done(NCMBUser user, NCMBException e) { byName.set(user, e); }
        });
        assertNull(byName.await().error);
        NCMBUser.logInWithMailAddressInBackground("taro@example.com", "p@ss word", new LogInCallback() {
            public void done(NCMBUser user, NCMBException e) { byMail.set(user, e); }
        });
        assertNull(byMail.await().error);
        // After both background logins the current user is the instance passed to the last
        // callback.
        assertSame(byMail.value, NCMBUser.getCurrentUser());

        String token = NCMBUser.getCurrentUser().getSessionToken();
        // Clearing memory forces getCurrentUser to read the user kept on disk, which must carry
        // the same id and session token the server still maps to that user.
        NCMBUser.clearCurrentUserFromMemory();
        NCMBUser fromDisk = NCMBUser.getCurrentUser();
        assertEquals(u.getObjectId(), fromDisk.getObjectId());
        assertEquals(token, fromDisk.getSessionToken());
        assertEquals(u.getObjectId(), server.sessionUser(token));

        NCMBUser.logOut();
        // logOut ends the session on the server as well as locally.
        assertNull(server.sessionUser(token));
        NCMBUser.clearCurrentUserFromMemory();
        // Null after clearing memory shows logOut also removed the user from disk.
        assertNull(NCMBUser.getCurrentUser());
    }

    @Test
    public void passwordResetAndMailAddressEntryRequests() throws Exception {
        server.seed("user", new JSONObject().put("userName", "hana").put("mailAddress", "hana@example.com"));
        NCMBUser.requestPasswordReset("hana@example.com");
        Done d = new Done();
        NCMBUser.requestAuthenticationMailInBackground("new@example.com", new RequestAuthenticationMailCallback() {
            public void done(NCMBException e) { d.set(null, e); }
        });
        assertNull(d.await().error);
        List<JSONObject> mails = server.mailRequests();
        assertEquals("passwordReset hana@example.com",
                mails.get(0).getString("type") + " " + mails.get(0).getString("mailAddress"));
        assertEquals("mailAddressUserEntry new@example.com",
                mails.get(1).getString("type") + " " + mails.get(1).getString("mailAddress"));
    }

    @Test
    public void automaticAnonymousUserIsLazyAndLosesAnonymityWithAName() throws Exception {
        NCMBUser.enableAutomaticUser();
        // With automatic users on, getCurrentUser returns an anonymous user at once, without an
        // objectId and without any request (count 0).
        NCMBUser lazy = NCMBUser.getCurrentUser();
        assertTrue(NCMBAnonymousUtils.isLinked(lazy));
        assertNull(lazy.getObjectId());
        assertEquals(0, server.requestCount());

        // The first save stores the user with anonymous authData; setting a username ends the
        // anonymity locally, and the next save must drop that entry on the server.
        lazy.save();
        assertTrue(server.get("user", lazy.getObjectId()).getJSONObject("authData").has("anonymous"));
        lazy.setUsername("neko");
        assertFalse(NCMBAnonymousUtils.isLinked(lazy));
        lazy.save();
        JSONObject stored = server.get("user", lazy.getObjectId());
        assertEquals("neko", stored.getString("userName"));
        // Passes when authData is missing or has no anonymous entry.
        assertFalse(stored.has("authData") && stored.getJSONObject("authData").has("anonymous"));
    }

    @Test
    public void filesUploadDownloadChangeAclAndDelete() throws Exception {
        byte[] hello = "hello".getBytes(UTF_8);
        NCMBFile f = new NCMBFile("note.txt", hello);
        List<Integer> up = new CopyOnWriteArrayList<>(), down = new CopyOnWriteArrayList<>();
        Done saved = new Done();
        // The progress callback collects percentages; the last one must be 100.
        f.saveInBackground(saved.save(), new ProgressCallback() { public void done(Integer p) { up.add(p); } });
        assertNull(saved.await().error);
        assertArrayEquals(hello, server.fileData("note.txt"));
        // The MIME type follows from the .txt extension.
        assertEquals("text/plain", server.fileInfo("note.txt").getString("mimeType"));
        assertEquals(Integer.valueOf(100), up.get(up.size() - 1));

        // Without a name the library picks one, read back through getName.
        NCMBFile unnamed = new NCMBFile(new byte[] {1, 2, 3});
        unnamed.save();
        assertArrayEquals(new byte[] {1, 2, 3}, server.fileData(unnamed.getName()));

        // A file made from a name only refers to the stored file; getDataInBackground downloads
        // its bytes.
        NCMBFile stored = new NCMBFile("note.txt");
        Done got = new Done();
        stored.getDataInBackground(new GetDataCallback() {
            public void done(byte[] data, NCMBException e) { got.set(data, e); }
        }, new ProgressCallback() { public void done(Integer p) { down.add(p); } });
        assertArrayEquals(hello, (byte[]) got.await().value);
        assertEquals(Integer.valueOf(100), down.get(down.size() - 1));

        NCMBACL acl = new NCMBACL();
        acl.setPublicReadAccess(true);
        stored.setACL(acl);
        stored.save();
        assertTrue(server.fileInfo("note.txt").getJSONObject("acl").getJSONObject("*").getBoolean("read"));
        stored.delete();
        assertNull(server.fileData("note.txt"));
    }

    @Test
    public void signedResponsesAreAcceptedAndAWrongSignatureFails() throws Exception {
        // With validation on, this first save passes because the server signs its responses.
        NCMB.responseValidationFlag = true;
        NCMBObject o = new NCMBObject("Signed");
        o.put("a", 1);
        o.save();
        // Only the next response carries a wrong signature, so only the second save fails, with
        // code E100001.
        server.wrongSignatureOnce();
        o.put("a", 2);
        try {
            o.save();
            fail();
        } catch (NCMBException e) {
            assertEquals("E100001", e.getCode());
        }
    }
}
