package com.calralix.cloud.mb;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The offline queue after a restart, with a request without content, and at its size limit (each sent request is followed by ~3 s). */
public class EventuallyTest extends CloudBaseTest {

    @Test
    public void aQueueWithoutTheCallbacksStillRewritesPointersToNewObjects() throws Exception {
        setOnline(false);
        NCMBObject child = new NCMBObject("RChild");
        NCMBObject parent = new NCMBObject("RParent");
        parent.put("child", child);
        parent.saveEventually();
        java.lang.reflect.Field sender = EventuallyManager.class.getDeclaredField("thread");
        sender.setAccessible(true);
        Thread old = (Thread) sender.get(NCMB.getEventuallyManager());
        if (old != null) old.join();  // the old queue must have seen the device offline

        // A restart: a new queue reads the stored requests, with none of the callbacks of this run.
        setNetwork(true);
        new EventuallyManager(app);
        await(() -> server.objects("RParent").size() == 1);
        String childId = server.objects("RChild").get(0).getString("objectId");
        assertEquals(childId, server.objects("RParent").get(0).getJSONObject("child").getString("objectId"));
        assertNull(child.getObjectId());
    }

    @Test
    public void aQueuedRequestWithoutContentIsSent() throws Exception {
        String id = server.seed("Pet", new JSONObject());
        Done d = new Done();
        NCMB.getEventuallyManager().execute("noContent", NCMB.apiBaseUrl + "/2013-09-01/classes/Pet/" + id,
                CommonConstant.ConnectType.GET, null, null, null, d.save());
        assertNull(d.await().error);
    }

    @Test
    public void theOldestRequestsAreDroppedBeyondTheCacheSize() throws Exception {
        setOnline(false);
        char[] big = new char[11 * 1024 * 1024 / 2];
        Arrays.fill(big, 'x');
        Done first = new Done(), second = new Done();
        for (Done d : Arrays.asList(first, second)) {
            NCMBObject o = new NCMBObject("Big");
            o.put("which", d == first ? 1 : 2);
            o.put("data", new String(big));
            o.saveEventually(d.save());
        }
        setOnline(true);
        await(() -> second.done);
        assertNull(second.error);
        List<JSONObject> stored = server.objects("Big");
        assertEquals(1, stored.size());
        assertEquals(2, stored.get(0).getInt("which"));
        assertFalse(first.done);
    }
}
