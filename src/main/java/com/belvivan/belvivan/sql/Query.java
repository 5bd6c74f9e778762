package com.belvivan.belvivan.sql;

import android.database.Cursor;

import com.belvivan.belvivan.data.AutoReply;

import java.util.ArrayList;

/**
 * Builds one SQL statement left to right; every builder call appends to it and returns this
 * query. Names and SQL fragments are written as given, values become "?" parameters. For example
 * select("_id").from("Groups").where("Name").equalTo("Menu") gives "SELECT _id FROM Groups WHERE
 * Name=?" with the argument "Menu". opp() and andOpp() open a parenthesis and clp() closes it,
 * so a sub-select or an OR group can sit inside: where("_id").not().in().opp().select("_id")
 * .from("SMS").clp() gives "WHERE _id NOT IN (SELECT _id FROM SMS)".
 */
public class Query {

    /**
     * Where like() puts the % wildcard: AFTER gives "value%", _BEFORE_P gives "%value".
     */
    public enum WrapType {
        AFTER, _BEFORE_P
    }

    private final StringBuilder sql = new StringBuilder();
    private final ArrayList<String> args = new ArrayList<String>();

    /**
     * Appends a part, separated by a space unless the statement ends in a space or "(".
     */
    private Query add(String part) {
        int len = sql.length();
        if (len > 0 && sql.charAt(len - 1) != ' ' && sql.charAt(len - 1) != '(') {
            sql.append(' ');
        }
        sql.append(part);
        return this;
    }

    /**
     * Appends the operator right after the column, then the parameter: "Name" + "=" gives "Name=?".
     */
    private Query param(String operator, Object value) {
        sql.append(operator).append('?');
        args.add(String.valueOf(value));
        return this;
    }

    /**
     * No columns selects "*".
     */
    public Query select(String... columns) {
        if (columns.length == 0) {
            return add("SELECT *");
        }
        StringBuilder list = new StringBuilder();
        for (String column : columns) {
            if (list.length() > 0) {
                list.append(", ");
            }
            list.append(column);
        }
        return add("SELECT " + list);
    }

    /**
     * Same as select; used for expressions such as "COUNT(*)".
     */
    public Query selectRaw(String... columns) {
        return select(columns);
    }

    public Query selectCount() {
        return add("SELECT COUNT(*)");
    }

    public Query selectMax(String column) {
        return add("SELECT MAX(" + column + ")");
    }

    public Query from(String table) {
        return add("FROM " + table);
    }

    public Query as(String alias) {
        return add("AS " + alias);
    }

    public Query where(String column) {
        return add("WHERE " + column);
    }

    public Query and(String column) {
        return add("AND " + column);
    }

    public Query or(String column) {
        return add("OR " + column);
    }

    /**
     * " AND (column", closed later by clp().
     */
    public Query andOpp(String column) {
        return add("AND (" + column);
    }

    public Query opp() {
        return add("(");
    }

    public Query clp() {
        sql.append(')');
        return this;
    }

    public Query not() {
        return add("NOT");
    }

    public Query in() {
        return add("IN");
    }

    public Query equalTo(Object value) {
        return param("=", value);
    }

    public Query notEqualTo(Object value) {
        return param("<>", value);
    }

    public Query greaterThan(Object value) {
        return param(">", value);
    }

    public Query greaterThanEqual(Object value) {
        return param(">=", value);
    }

    public Query lessThan(Object value) {
        return param("<", value);
    }

    public Query lessThanEqual(Object value) {
        return param("<=", value);
    }

    /**
     * Matches the value anywhere: "%value%".
     */
    public Query like(String value) {
        return likeNoWild("%" + value + "%");
    }

    public Query like(String value, WrapType wrap) {
        return likeNoWild(wrap == WrapType.AFTER ? value + "%" : "%" + value);
    }

    /**
     * The value is the whole pattern, so its own % and _ wildcards apply.
     */
    public Query likeNoWild(String pattern) {
        add("LIKE ?");
        args.add(pattern);
        return this;
    }

    /**
     * Ordering is written as given, e.g. "date DESC" or "RANDOM()".
     */
    public Query orderBy(String order) {
        return add("ORDER BY " + order);
    }

    public Query AscOrder(String column) {
        return add("ORDER BY " + column + " ASC");
    }

    public Query descendingOrder(String column) {
        return add("ORDER BY " + column + " DESC");
    }

    public Query limit(int count) {
        add("LIMIT ?");
        args.add(String.valueOf(count));
        return this;
    }

    public Query unionAll() {
        return add("UNION ALL");
    }

    /**
     * Appends raw SQL as given, including its leading space.
     */
    public Query appendSubQuery(String subQuery) {
        sql.append(subQuery);
        return this;
    }

    /**
     * Replaces the whole statement with the given SQL.
     */
    public Query manualStatement(String statement) {
        sql.setLength(0);
        args.clear();
        sql.append(statement);
        return this;
    }

    public Cursor executeQuery(SqlDb db) {
        return db.rawQuery(sql.toString(), args.toArray(new String[args.size()]));
    }

    /**
     * Writes the in-memory keyword list of each reply to its Groups row.
     */
    public void deleteRecord(SqlDb db, ArrayList<AutoReply> replies) {
        for (AutoReply reply : replies) {
            reply.setKeywords(reply.getKeywords(), true);
            reply.update(db);
        }
    }
}
