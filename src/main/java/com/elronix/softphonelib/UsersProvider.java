package com.elronix.softphonelib;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Exposes the Users table at CONTENT_URI (".../users") and at ".../users/#" for a single row.
 * Inserts are accepted only on the collection URI. Every write calls notifyChange on the URI it
 * was given.
 */
public class UsersProvider extends ContentProvider {

    /**
     * The authority is the symbolic name for the provider class
     */
    private static final String AUTHORITY = "com.elronix.softphonelib.contentprovider.pocketitel";
    /**
     * UriMatcher used to match against incoming requests
     */
    private static final UriMatcher uriMatcher;

    /**
     * The incoming URI matches the users URI pattern
     */
    private static final int ALL_USERS = 1;

    /**
     * The incoming URI matches the single user ID URI pattern
     */
    private static final int SINGLE_USER = 2;

    static {
        // Create a new instance
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Add a pattern that routes URIs terminated with "users" to an
        // ALL_USERS operation
        uriMatcher.addURI(AUTHORITY, "users", ALL_USERS);
        // Add a pattern that routes URIs terminated with "users" plus an
        // integer to a single user operation
        uriMatcher.addURI(AUTHORITY, "users/#", SINGLE_USER);
    }

    /**
     * URI defines the scheme (content://), the authority and a table name.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + "users");

    /**
     * Created in onCreate. Every operation opens its database through this helper.
     */
    private UsersHelper dbHelper;

    /**
     * Initializes the provider by creating a new instance of the
     * database-backed helper class.
     */
    public boolean onCreate() {
        dbHelper = new UsersHelper(getContext());

        return false;
    }

    /**
     * Returns the MIME type for the incoming URI.
     */
    @Override
    public String getType(Uri uri) {
        /**
         * Chooses the MIME type based on the incoming URI pattern
         */
        switch (uriMatcher.match(uri)) {

        // If the pattern is for all users, returns the general content type.
        case ALL_USERS:
            // The collection URI reports the dir MIME type, and a single row reports the item
            // type. Both share the "/users" suffix.
            return "vnd.android.cursor.dir/vnd." + AUTHORITY + "/users";

            // If the pattern is for a single user, returns the item content type.
        case SINGLE_USER:
            return "vnd.android.cursor.item/vnd." + AUTHORITY + "/users";

            // If the URI pattern doesn't match any permitted patterns, throws an
            // exception.
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * Inserts a single new row into the users table.
     * 
     * @return A URI that points to the new row.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        // Open the database object for writing
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Only the general users pattern allows an insert.
        switch (uriMatcher.match(uri)) {
        case ALL_USERS:
            // SQLiteDatabase.insert returns -1 on failure, so in that case the returned URI ends
            // in "/-1" and observers are still notified.
            long id = db.insert("Users", null, values);
            // Notifies observers registered against this provider that the data
            // changed.
            getContext().getContentResolver().notifyChange(uri, null);

            return Uri.parse(CONTENT_URI + "/" + id);
            // If the incoming URI matches the URI pattern for a single row...
        case SINGLE_USER:
            // ...does not allow insert().
        default:
            // If the URI is not recognized, throw an exception.
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * Queries the database and returns a cursor containing the results
     * 
     * @return A cursor containing the results of the query.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        // A writable handle is opened even though this call only reads.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Constructs a new query builder and sets its table name
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("Users");

        /**
         * Adjust the "where" clause based on URI pattern-matching.
         */
        switch (uriMatcher.match(uri)) {
        case ALL_USERS:
            break;

        // The "#" pattern matches digits only, so segment 1 (after "users") is numeric when it is
        // appended to the WHERE clause.
        case SINGLE_USER:
            // Appends the user ID to the WHERE clause
            queryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
            break;

        default:
            // If the URI doesn't match any of the known patterns, throw an
            // exception.
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // The caller's selection is ANDed with any id clause added above. No grouping is applied.
        Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null,
                sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Deletes one or more rows that match the selection criteria
     * 
     * @return The number of rows deleted.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Does the delete based on the incoming URI pattern.
        switch (uriMatcher.match(uri)) {

        // If the incoming pattern matches the general pattern for users,
        // does a delete based on the incoming "where" columns and arguments.
        case ALL_USERS:
            // A null selection deletes every row and returns the count.
            int rowsAffected = db.delete("Users", selection, selectionArgs);
            // Notifies observers registered against this provider that the data
            // changed.
            getContext().getContentResolver().notifyChange(uri, null);
            return rowsAffected;

        // If the incoming URI matches the URI pattern for a single row...
        case SINGLE_USER:

            String idSelection;
            // Get the unique ID in the incoming URI
            String idValue = uri.getPathSegments().get(1);
            // For id 7 with "name=?", the result is "_id=7 AND (name=?)". selectionArgs bind only
            // the caller's placeholders.
            if (TextUtils.isEmpty(selection)) {
                idSelection = "_id=" + idValue;
            } else {
                // Combines the ID with the where clause passed in.
                idSelection = "_id=" + idValue + " AND (" + selection + ")";
            }
            int iRowsAffected = db.delete("Users", idSelection, selectionArgs);
            // Notifies observers registered against this provider that the data
            // changed.
            getContext().getContentResolver().notifyChange(uri, null);
            return iRowsAffected;
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

    }

    /**
     * Mirrors delete. On the collection URI a null selection updates every row, and an id URI
     * limits the update to that row combined with any selection.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        // Open the database object for writing
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Does the update based on the incoming URI pattern
        switch (uriMatcher.match(uri)) {
        // If the incoming pattern matches the general pattern for users,
        // does an update based on the incoming "where" columns and arguments.
        case ALL_USERS:
            // Does the update and returns the number of rows updated.
            int rowsAffected = db.update("Users", values, selection, selectionArgs);
            // Notifies observers registered against this provider that the data
            // changed.
            getContext().getContentResolver().notifyChange(uri, null);
            return rowsAffected;

        // If the incoming URI matches the URI pattern for a single row...
        case SINGLE_USER:

            String idSelection;
            // Get the unique ID in the incoming URI
            String idValue = uri.getPathSegments().get(1);
            if (TextUtils.isEmpty(selection)) {
                idSelection = "_id=" + idValue;
            } else {
                // Combines the ID with the where clause passed in.
                idSelection = "_id=" + idValue + " AND (" + selection + ")";
            }
            int iRowsAffected = db.update("Users", values, idSelection, selectionArgs);
            // Notifies observers registered against this provider that the data
            // changed.
            getContext().getContentResolver().notifyChange(uri, null);
            return iRowsAffected;

        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

}
