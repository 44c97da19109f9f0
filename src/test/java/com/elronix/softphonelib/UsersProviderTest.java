/*
 * Exercises UsersProvider through the ContentResolver: inserts, filtered and sorted queries on the
 * table, queries, updates and deletes on a single-row URI, change notice to an open cursor, and
 * refusal of an insert on a row URI. The insert helper fills code, name, number and an empty photo
 * and returns the new row's URI, which the single-row steps reuse.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsersProviderTest {

    private static Uri insert(ContentResolver cr, String code, String name, String number) {
        ContentValues v = new ContentValues();
        v.put("code", code);
        v.put("name", name);
        v.put("number", number);
        v.put("photo", "");
        return cr.insert(UsersProvider.CONTENT_URI, v);
    }

    @Test
    public void usersThroughTheAuthority() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        insert(cr, "3", "bob", "203");
        Uri alice = insert(cr, "1", "Alice", "201");
        insert(cr, "2", "Albert", "202");

        String[] projection = {"_id", "code", "name", "number", "photo"};
        // SQLite's LIKE ignores ASCII case, so al% matches Alice and Albert but not bob, and the
        // NOCASE sort puts Albert before Alice.
        try (Cursor c = cr.query(UsersProvider.CONTENT_URI, projection, "name LIKE ?", new String[] {"al%"},
                "name COLLATE NOCASE ASC")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("Albert", c.getString(2));
            c.moveToNext();
            assertEquals("Alice", c.getString(2));
        }
        // The URI returned by insert limits the query to Alice's row alone.
        try (Cursor c = cr.query(alice, projection, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("201", c.getString(3));
            assertFalse(c.moveToNext());
        }

        ContentValues v = new ContentValues();
        v.put("number", "211");
        // On a row URI the selection only narrows that row: code 1 matches Alice and gives 1,
        // while code 2 gives 0 even though Albert has code 2.
        assertEquals(1, cr.update(alice, v, "code = ?", new String[] {"1"}));
        assertEquals(0, cr.update(alice, v, "code = ?", new String[] {"2"}));
        try (Cursor c = cr.query(alice, projection, null, null, null)) {
            c.moveToFirst();
            assertEquals("211", c.getString(3));
        }

        assertEquals(1, cr.delete(alice, null, null));
        // With Alice gone, a table-wide delete without selection removes bob and Albert and
        // reports 2.
        assertEquals(2, cr.delete(UsersProvider.CONTENT_URI, null, null));
        try (Cursor c = cr.query(UsersProvider.CONTENT_URI, projection, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void aQueryHearsOfLaterWrites() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Cursor c = cr.query(UsersProvider.CONTENT_URI, new String[] {"_id"}, null, null, null);
        final boolean[] changed = {false};
        c.registerContentObserver(new android.database.ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        insert(cr, "1", "Alice", "201");
        // Drains the main looper, so a change notice queued there is delivered before changed[0]
        // is checked.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(changed[0]);
        c.close();
    }

    @Test(expected = IllegalArgumentException.class)
    public void insertOnASingleRowIsRefused() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        insert(cr, "1", "Alice", "201");
        // Appends id 1 to the table URI, making it a single-row URI, on which insert must throw.
        cr.insert(ContentUris.withAppendedId(UsersProvider.CONTENT_URI, 1), new ContentValues());
    }
}
