/*
 * Stand-in for the phone's contacts provider (ContactsContract), which Robolectric does not have:
 * the address book of contacts.txt in an SQLite database, answering the app's queries on
 * contacts, data and phone_lookup.
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ContactsStandIn extends ContentProvider {
    /** The address book: "contact", name, starred (0/1), and number:type pairs separated by commas. */
    public static File dataFile;

    private static final int CONTACTS = 1, DATA = 2, LOOKUP = 3;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        matcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
        matcher.addURI(ContactsContract.AUTHORITY, "data/phones", DATA);
        matcher.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", LOOKUP);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT, starred INTEGER,"
                + " has_phone_number INTEGER, photo_uri TEXT, photo_thumb_uri TEXT)");
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, lookup TEXT,"
                + " display_name TEXT, photo_uri TEXT, photo_thumb_uri TEXT, mimetype TEXT, digits TEXT");
        for (int i = 1; i <= 15; i++) data.append(", data").append(i).append(" TEXT");
        db.execSQL(data.append(")").toString());
        try {
            long id = 0;
            for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split("\t");
                if (!f[0].equals("contact")) continue;
                id++;
                String lookup = "lookup" + id;
                ContentValues c = new ContentValues();
                c.put("_id", id);
                c.put("lookup", lookup);
                c.put("display_name", f[1]);
                c.put("starred", Integer.parseInt(f[2]));
                c.put("has_phone_number", f.length > 3 ? 1 : 0);
                db.insert("contacts", null, c);
                ContentValues name = row(id, lookup, f[1], StructuredName.CONTENT_ITEM_TYPE);
                name.put("data1", f[1]);
                db.insert("data", null, name);
                for (String number : f.length > 3 ? f[3].split(",") : new String[0]) {
                    String[] n = number.split(":");
                    ContentValues p = row(id, lookup, f[1], Phone.CONTENT_ITEM_TYPE);
                    p.put("data1", n[0]);
                    p.put("data2", n[1]);
                    p.put("digits", n[0].replaceAll("[^0-9]", ""));
                    db.insert("data", null, p);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    private static ContentValues row(long id, String lookup, String name, String mimetype) {
        ContentValues v = new ContentValues();
        v.put("contact_id", id);
        v.put("lookup", lookup);
        v.put("display_name", name);
        v.put("mimetype", mimetype);
        return v;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder q = new SQLiteQueryBuilder();
        switch (matcher.match(uri)) {
            case CONTACTS:
                q.setTables("contacts");
                break;
            case DATA:
                q.setTables("data");
                break;
            case LOOKUP:
                q.setTables("(SELECT contact_id AS _id, display_name, photo_uri, photo_thumb_uri, digits FROM data WHERE mimetype = '"
                        + Phone.CONTENT_ITEM_TYPE + "')");
                q.appendWhere("digits = ");
                // Matches only when the digits are exactly equal; Android's phone_lookup also
                // matches numbers that differ in formatting or country prefix.
                q.appendWhereEscapeString(uri.getLastPathSegment().replaceAll("[^0-9]", ""));
                break;
            default:
                return null;
        }
        return q.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, whereas Android's contacts provider returns the MIME type of
        // contacts and data URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes nothing and gives null, unlike Android's contacts provider, which inserts the row
        // and returns its URI; delete and update below likewise change nothing and report 0 rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
