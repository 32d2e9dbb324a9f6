/*
 * Part of the ProviGen stand-in (the maker's library is not used here): what a contract interface
 * declares, read from its fields.
 */
package com.tjeannin.provigen;

import android.net.Uri;

import com.tjeannin.provigen.annotation.Column;
import com.tjeannin.provigen.annotation.ContentUri;
import com.tjeannin.provigen.annotation.Id;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

public class ContractInfo {

    public final String tableName;
    public final Uri contentUri;
    public final String idColumn;
    /** Column name to SQL type, in declaration order. */
    public final Map<String, String> columns = new LinkedHashMap<>();

    public ContractInfo(Class contractClass) {
        String table = null;
        Uri uri = null;
        String id = null;
        try {
            for (Field field : contractClass.getFields()) {
                Object value = field.get(null);
                if (field.getName().equals("TABLE_NAME")) {
                    table = (String) value;
                }
                if (field.isAnnotationPresent(ContentUri.class)) {
                    uri = (Uri) value;
                }
                if (field.isAnnotationPresent(Column.class)) {
                    columns.put((String) value, field.getAnnotation(Column.class).value());
                    if (field.isAnnotationPresent(Id.class)) {
                        id = (String) value;
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Unreadable contract " + contractClass.getName(), e);
        }
        tableName = table;
        contentUri = uri;
        idColumn = id;
    }
}
