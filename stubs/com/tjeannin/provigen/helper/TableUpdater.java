/*
 * Stand-in for ProviGen's TableUpdater (the maker's library is not used here): adds the columns a
 * contract declares and its table lacks, or creates the table when it does not exist yet.
 */
package com.tjeannin.provigen.helper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tjeannin.provigen.ContractInfo;

import java.util.HashSet;
import java.util.Set;

public class TableUpdater {

    public static void addMissingColumns(SQLiteDatabase database, Class contractClass) {
        ContractInfo contract = new ContractInfo(contractClass);
        Set<String> existing = new HashSet<>();
        Cursor cursor = database.rawQuery("PRAGMA table_info(" + contract.tableName + ")", null);
        while (cursor.moveToNext()) {
            existing.add(cursor.getString(cursor.getColumnIndex("name")));
        }
        cursor.close();

        if (existing.isEmpty()) {
            new TableBuilder(contractClass).createTable(database);
            return;
        }
        for (String column : contract.columns.keySet()) {
            if (!existing.contains(column)) {
                database.execSQL("ALTER TABLE " + contract.tableName + " ADD COLUMN " + column + " "
                        + contract.columns.get(column));
            }
        }
    }
}
