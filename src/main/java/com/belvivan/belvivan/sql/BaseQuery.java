package com.belvivan.belvivan.sql;

/**
 * A statement with its selection arguments, in the form SqlDb.rawQuery takes them.
 */
public abstract class BaseQuery {
    public abstract String getStatement();

    public abstract String[] getSelectionArgs();
}
