/*
 * Creates and reads Templates rows through one shared TemplateUtil instance. New templates are
 * built as Template objects and saved with insert(). Reads wrap each cursor row in a Template or
 * take only its Message. The use count is raised by a single SQL UPDATE, and every query runs
 * while holding db.getLock().
 */
package com.belvivan.belvivan.data;

import android.database.Cursor;

import com.belvivan.belvivan.sql.Query;
import com.belvivan.belvivan.sql.SqlDb;

import java.util.ArrayList;

public class TemplateUtil {
    private static TemplateUtil util;
    private TemplateUtil(){}
    public static TemplateUtil getInstance(){
        if(util == null)util = new TemplateUtil();
        return util;
    }

    public long addNewTemplate(SqlDb db, String message){
        Template t = new Template();
        t.setMessage(message);
        // On a new Template the count is already 0, so this records no change; insert() writes the
        // column anyway.
        t.setTimesUsed(0);
        return t.insert(db);
    }

    /**
     * Does the same as addNewTemplate but returns the Template itself, whose id insert() has set.
     */
    public Template addAndGetNewTemplate(SqlDb db, String message){
        Template t = new Template();
        t.setMessage(message);
        t.setTimesUsed(0);
        t.insert(db);
        return t;
    }

    public void increaseTimesUsed(SqlDb db, long id){
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ");
        sql.append("Templates");
        sql.append(" SET ");
        sql.append("Times_Used");
        sql.append("= ");
        sql.append("Times_Used");
        // The id is bound as the ? argument rather than joined into the SQL text.
        sql.append(" + 1 WHERE _id=?");
        synchronized (db.getLock()){
            Cursor c = db.rawQuery(sql.toString(), new String[]{String.valueOf(id)});
            if(c != null){
                // rawQuery only prepares the statement; stepping the cursor with moveToFirst is
                // what runs the UPDATE, and close releases it.
                c.moveToFirst();
                c.close();
            }
        }
    }

    public Template getTemplate(SqlDb db, long id){
        Template t = null;
        Query q = new Query().select().from("Templates").where("_id").equalTo(id);
        synchronized (db.getLock()){
            Cursor c = q.executeQuery(db);
            if(c != null){
                if(c.moveToFirst()){
                    t = new Template(c);
                }
                c.close();
            }
        }
        return t;
    }

    public ArrayList<Template> getTemplates(SqlDb db){
        ArrayList<Template> templates = new ArrayList<Template>();
        // Newest creation date first; templates with the same Creation_Date fall back to the
        // higher _id first.
        Query q = new Query().select().from("Templates").orderBy("Creation_Date DESC, _id DESC");
        synchronized (db.getLock()){
            Cursor c = q.executeQuery(db);
            if(c != null){
                if(c.moveToFirst()){
                    do{
                        Template t = new Template(c);
                        templates.add(t);
                    }while(c.moveToNext());
                }
                c.close();
            }
        }
        return templates;
    }

    public ArrayList<String> getSavedTemplateMessages(SqlDb db){
        ArrayList<String> templates = new ArrayList<String>();
        // Uses the same order as getTemplates but returns only the text; the list is empty when
        // there are no rows.
        Query q = new Query().select("Message").from("Templates").orderBy("Creation_Date DESC, _id DESC");
        synchronized (db.getLock()){
            Cursor c = q.executeQuery(db);
            if(c != null){
                if(c.moveToFirst()){
                    do{
                        templates.add(c.getString(0));
                    }while(c.moveToNext());
                }
                c.close();
            }
        }
        return templates;
    }
}
