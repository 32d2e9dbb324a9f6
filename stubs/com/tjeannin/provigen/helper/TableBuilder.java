/*
 * Stand-in for ProviGen's TableBuilder (the maker's library is not used here): creates a
 * contract's table from its TABLE_NAME and @Column fields, the @Id column as the primary key.
 */
package com.tjeannin.provigen.helper;

import android.database.sqlite.SQLiteDatabase;

import com.tjeannin.provigen.ContractInfo;

public class TableBuilder {

    private final ContractInfo contract;

    public TableBuilder(Class contractClass) {
        contract = new ContractInfo(contractClass);
    }

    public void createTable(SQLiteDatabase database) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(contract.tableName).append(" (");
        String separator = "";
        for (String column : contract.columns.keySet()) {
            sql.append(separator).append(column).append(' ').append(contract.columns.get(column));
            if (column.equals(contract.idColumn)) {
                sql.append(" PRIMARY KEY AUTOINCREMENT");
            }
            separator = ", ";
        }
        database.execSQL(sql.append(')').toString());
    }
}
