/*
 * Stand-in for ProviGen's ProviGenProvider (the maker's library is not used here): a content
 * provider over SQLite with one table a contract, answering CONTENT_URI and CONTENT_URI/#, and
 * notifying each change so that loaders refresh.
 */
package com.tjeannin.provigen;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ProviGenProvider extends ContentProvider {

    private final List<ContractInfo> contracts = new ArrayList<>();
    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteOpenHelper openHelper;

    public abstract Class[] contractClasses();

    public abstract SQLiteOpenHelper openHelper(Context context);

    @Override
    public boolean onCreate() {
        for (Class contractClass : contractClasses()) {
            ContractInfo contract = new ContractInfo(contractClass);
            int index = contracts.size();
            contracts.add(contract);
            String path = contract.contentUri.getPath().substring(1);
            // Even codes answer the whole table, odd codes one row.
            matcher.addURI(contract.contentUri.getAuthority(), path, 2 * index);
            matcher.addURI(contract.contentUri.getAuthority(), path + "/#", 2 * index + 1);
        }
        openHelper = openHelper(getContext());
        return true;
    }

    private ContractInfo contractFor(Uri uri) {
        int code = matcher.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return contracts.get(code / 2);
    }

    private boolean isItem(Uri uri) {
        return matcher.match(uri) % 2 == 1;
    }

    /** Narrows the selection to the row an item URI names. */
    private String selection(Uri uri, ContractInfo contract, String selection) {
        if (!isItem(uri)) {
            return selection;
        }
        String byId = contract.idColumn + " = ?";
        return TextUtils.isEmpty(selection) ? byId : "(" + selection + ") AND " + byId;
    }

    private String[] selectionArgs(Uri uri, String[] selectionArgs) {
        if (!isItem(uri)) {
            return selectionArgs;
        }
        List<String> args = new ArrayList<>();
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        args.add(uri.getLastPathSegment());
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContractInfo contract = contractFor(uri);
        SQLiteDatabase database = openHelper.getReadableDatabase();
        Cursor cursor = database.query(contract.tableName, projection, selection(uri, contract, selection),
                selectionArgs(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        ContractInfo contract = contractFor(uri);
        return (isItem(uri) ? "vnd.android.cursor.item/vnd." : "vnd.android.cursor.dir/vnd.")
                + contract.contentUri.getAuthority() + "." + contract.tableName;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContractInfo contract = contractFor(uri);
        long id = openHelper.getWritableDatabase().insert(contract.tableName, null, values);
        if (id == -1) {
            return null;
        }
        Uri rowUri = ContentUris.withAppendedId(contract.contentUri, id);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        ContractInfo contract = contractFor(uri);
        int count = openHelper.getWritableDatabase().delete(contract.tableName,
                selection(uri, contract, selection), selectionArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContractInfo contract = contractFor(uri);
        int count = openHelper.getWritableDatabase().update(contract.tableName, values,
                selection(uri, contract, selection), selectionArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
