package com.belvivan.belvivan.sql;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * The tables of one database, each a list of column names with optional SQLite types. Every table
 * also gets "_id INTEGER PRIMARY KEY AUTOINCREMENT", which the column lists leave out. A column
 * without a type is TEXT, except the ones the app's SQL compares by size (Priority > n,
 * MAX(Priority), FollowUpSent >= n), which are INTEGER so that 10 sorts after 9.
 */
public class DBSchema {
    private static final List<String> NUMBERS = Arrays.asList(DBConst.PRIORITY, DBConst.FUP_SENT);
    private final LinkedHashMap<String, String[]> columns = new LinkedHashMap<String, String[]>();
    private final HashMap<String, String[]> types = new HashMap<String, String[]>();

    public void addTable(String table, String[] cols) {
        addTable(table, cols, null);
    }

    /**
     * colTypes is index-aligned with cols, e.g. DBConst.CONTACTS_COLUMNS with CONTACTS_DATATYPES.
     * Adding a table name again replaces its columns.
     */
    public void addTable(String table, String[] cols, String[] colTypes) {
        columns.put(table, cols);
        types.put(table, colTypes);
    }

    public int tableCount() {
        return columns.size();
    }

    Set<String> getTables() {
        return columns.keySet();
    }

    String[] getColumns(String table) {
        return columns.get(table);
    }

    /**
     * For example "Templates" with {"Message"} gives CREATE TABLE IF NOT EXISTS "Templates" (_id
     * INTEGER PRIMARY KEY AUTOINCREMENT, "Message" TEXT).
     */
    String getCreateStatement(String table) {
        String[] cols = columns.get(table);
        String[] colTypes = types.get(table);
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(SqlDb.checkTableName(table))
                .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (int i = 0; i < cols.length; i++) {
            sb.append(", ").append(SqlDb.checkColumnName(cols[i])).append(' ')
                    .append(colTypes != null && i < colTypes.length && colTypes[i] != null ? colTypes[i]
                            : NUMBERS.contains(cols[i]) ? "INTEGER" : "TEXT");
        }
        return sb.append(')').toString();
    }
}
