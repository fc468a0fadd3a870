/*
 * Shows how field operations on one key of an Ops object merge before a save, what the merged
 * value looks like in the request body, and what the server keeps. saved creates and saves the
 * object, so later operations run on an existing object, while the last test works on an unsaved
 * one, where operations merge into the value itself. sent saves and reads one key from the last
 * request body, and stored reads the server's value.
 */
package com.calralix.cloud.mb;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** How field operations on one key merge before a save, what they send, and what the server keeps. */
public class FieldOperationsTest extends CloudBaseTest {

    /**
     * Puts each field of the JSON text as its org.json value and saves, so the object exists on
     * the server before the test's operations.
     */
    private NCMBObject saved(String fields) throws Exception {
        NCMBObject o = new NCMBObject("Ops");
        JSONObject f = new JSONObject(fields);
        for (java.util.Iterator<String> it = f.keys(); it.hasNext(); ) {
            String k = it.next();
            o.put(k, f.get(k));
        }
        o.save();
        return o;
    }

    private String sent(NCMBObject o, String key) throws Exception {
        o.save();
        // Throws if the key was not sent.
        return lastBody().get(key).toString();
    }

    private Object stored(NCMBObject o, String key) {
        // opt returns null when the server has no such key.
        return server.get("Ops", o.getObjectId()).opt(key);
    }

    @Test
    public void numberOperationsMerge() throws Exception {
        NCMBObject o = saved("{\"n\":10}");
        o.increment("n", 2);
        // Two increments merge into one Increment of 5, and the server's 10 becomes 15.
        o.increment("n", 3);
        assertEquals("{\"__op\":\"Increment\",\"amount\":5}", sent(o, "n"));
        assertEquals(15, stored(o, "n"));

        o.put("n", 1);
        // An increment after put folds into the plain value: 1 + 4 sends 5.
        o.increment("n", 4);
        assertEquals("5", sent(o, "n"));

        o.increment("n", 4);
        // A put after an increment replaces it: 9 is sent as is.
        o.put("n", 9);
        assertEquals("9", sent(o, "n"));

        o.remove("n");
        // After remove, the increment starts from nothing, so a plain 7 is sent and both sides
        // read 7.
        o.increment("n", 7);
        assertEquals("7", sent(o, "n"));
        assertEquals(7, stored(o, "n"));
        assertEquals(7, o.getInt("n"));
    }

    @Test
    public void arrayOperationsAndDeleteMerge() throws Exception {
        NCMBObject o = saved("{\"list\":[\"a\"],\"u\":[\"a\"],\"r\":[\"a\",\"b\",\"c\"],\"gone\":\"x\"}");
        o.add("list", "b");
        o.add("list", "c");
        o.addUnique("u", "a");
        o.addUnique("u", "b");
        // The repeated "b" is kept once, so AddUnique sends a and b; the server keeps a, b since
        // "a" was already there.
        o.addUnique("u", "b");
        o.removeAll("r", Arrays.asList("a"));
        // The two removals merge into one Remove of a and b without a second "a", leaving c on the
        // server.
        o.removeAll("r", Arrays.asList("b", "a"));
        o.remove("gone");
        o.save();
        JSONObject body = lastBody();
        assertEquals("{\"__op\":\"Add\",\"objects\":[\"b\",\"c\"]}", body.get("list").toString());
        assertEquals("{\"__op\":\"AddUnique\",\"objects\":[\"a\",\"b\"]}", body.get("u").toString());
        assertEquals("{\"__op\":\"Remove\",\"objects\":[\"a\",\"b\"]}", body.get("r").toString());
        assertEquals("{\"__op\":\"Delete\"}", body.get("gone").toString());
        JSONObject s = server.get("Ops", o.getObjectId());
        assertEquals("[\"a\",\"b\",\"c\"]", s.get("list").toString());
        assertEquals("[\"a\",\"b\"]", s.get("u").toString());
        assertEquals("[\"c\"]", s.get("r").toString());
        assertFalse(s.has("gone"));
        assertEquals(Arrays.asList("a", "b"), o.getList("u"));

        o.put("list", Arrays.asList("x"));
        // An add after put sends the plain list x, y.
        o.add("list", "y");
        o.addUnique("u", "c");
        o.remove("u");
        // A removeAll after remove leaves the Delete in place, so the server drops "u".
        o.removeAll("u", Arrays.asList("a"));
        o.save();
        assertEquals("[\"x\",\"y\"]", lastBody().get("list").toString());
        assertEquals("{\"__op\":\"Delete\"}", lastBody().get("u").toString());
        assertFalse(server.get("Ops", o.getObjectId()).has("u"));
    }

    @Test
    public void unsavedObjectsMergeLocallyIntoOneSet() throws Exception {
        String id1 = server.seed("P", new JSONObject()), id2 = server.seed("P", new JSONObject());
        NCMBObject p1 = NCMBObject.createWithoutData("P", id1), p2 = NCMBObject.createWithoutData("P", id2);
        NCMBObject p1Again = NCMBObject.createWithoutData("P", id1);
        NCMBObject o = new NCMBObject("Ops");
        o.put("ptrs", Arrays.asList(p1, p2));
        // On an unsaved object the merge happens on the value: the second instance with id1 counts
        // as the same object, so the list keeps two entries with the new instance at index 0.
        o.addAllUnique("ptrs", Arrays.asList(p1Again));
        List<Object> ptrs = o.getList("ptrs");
        assertEquals(2, ptrs.size());
        assertSame(p1Again, ptrs.get(0));
        // A fresh instance with id2 matches p2, so only the id1 pointer remains.
        o.removeAll("ptrs", Arrays.asList(NCMBObject.createWithoutData("P", id2)));
        o.put("vals", Arrays.asList(1));
        o.addUnique("vals", 1);
        o.add("vals", 2);
        o.increment("n");
        // 1 + 2 gives a plain 3, and the vals list becomes 1, 2 because the unique add of 1
        // changes nothing.
        o.increment("n", 2);
        o.save();

        JSONObject body = lastBody();
        assertEquals("[1,2]", body.get("vals").toString());
        assertEquals(3, body.get("n"));
        JSONObject s = server.get("Ops", o.getObjectId());
        assertEquals(1, s.getJSONArray("ptrs").length());
        assertEquals(id1, s.getJSONArray("ptrs").getJSONObject(0).getString("objectId"));
        assertEquals(3, s.getInt("n"));
    }
}
