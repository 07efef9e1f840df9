/*
 * Checks DbHelper against a Robolectric application context: site lookup, reading by id, update,
 * and delete. Each test inserts its own rows and then asserts an exact row count, so it depends on
 * starting with an empty table.
 */
package com.raltevio.infotheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.raltevio.infotheme.lib.AccessToken;
import com.raltevio.infotheme.lib.DbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {
    /**
     * A new helper for each test instance, bound to the Robolectric application.
     */
    private final DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());

    @Test
    public void findsTheEntryOfAStoredSiteOnly() {
        db.insert("https://a.example", "ta");
        // insert returns a long, so it is cast to int to compare with the int ids from ifsiteExist
        // and getId.
        int b = (int) db.insert("https://b.example", "tb");
        assertEquals(b, db.ifsiteExist("https://b.example"));
        // A site that was never inserted gives 0, not an exception.
        assertEquals(0, db.ifsiteExist("https://c.example"));
        AccessToken entry = db.get(b);
        assertEquals(b, entry.getId());
        assertEquals("https://b.example", entry.getSite());
        assertEquals("tb", entry.getToken());
    }

    @Test
    public void updatesAndDeletesOnlyTheEntryWithThatId() {
        int a = (int) db.insert("https://a.example", "ta");
        int b = (int) db.insert("https://b.example", "tb");
        AccessToken entry = db.get(a);
        entry.setToken("new");
        entry.setTimestamp("then");
        // update writes back all three fields, so the changed token and timestamp must both come
        // back on a later get.
        db.update(entry);
        assertEquals("new", db.get(a).getToken());
        assertEquals("then", db.get(a).getTimestamp());
        assertEquals("tb", db.get(b).getToken());

        db.delete(db.get(b));
        // After delete, get finds no row and returns null.
        assertNull(db.get(b));
        // Only row a should remain, so the count is 1 and getAll lists only site a.
        assertEquals(1, db.getCount());
        assertEquals("https://a.example", db.getAll().get(0).getSite());
    }
}
