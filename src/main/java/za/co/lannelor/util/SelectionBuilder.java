/*
 * Accumulates a table with its own arguments and a list of AND-joined selection clauses, then runs
 * query, update or delete on an SQLiteDatabase with them. Each final call rebuilds the selection
 * string and the merged argument array from the current state without clearing it. A builder used
 * twice therefore carries its earlier clauses into the next statement.
 */
package za.co.lannelor.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Builds the table, selection and arguments of a query, update or delete step by step. The table
 * may be a join with ? placeholders of its own: its arguments are bound before the selection's,
 * in the order the placeholders appear in the statement.
 */
public class SelectionBuilder {
    private String table = null;
    private final ArrayList<String> tableArgs = new ArrayList<>();
    private final StringBuilder selection = new StringBuilder();
    private final ArrayList<String> selectionArgs = new ArrayList<>();

    /**
     * Sets the table, or join, to work on.
     *
     * @param table     the table name or join clause
     * @param tableArgs values for the ? placeholders of the join clause
     * @return this builder
     */
    public SelectionBuilder table(String table, String... tableArgs) {
        this.table = table;
        // Clearing first means that calling table again replaces the earlier join's arguments
        // instead of adding to them; clauses added by where are kept.
        this.tableArgs.clear();
        if (tableArgs != null) {
            this.tableArgs.addAll(Arrays.asList(tableArgs));
        }
        return this;
    }

    /**
     * Adds a selection clause, joined to earlier ones with AND. An empty clause adds nothing.
     *
     * @param selection     the clause, with ? placeholders
     * @param selectionArgs values for the placeholders
     * @return this builder
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        // An empty clause returns early, and any arguments passed with it are dropped too, which
        // keeps the argument count equal to the number of placeholders.
        if (TextUtils.isEmpty(selection)) {
            return this;
        }
        if (this.selection.length() > 0) {
            this.selection.append(" AND ");
        }
        // Each clause is wrapped in parentheses so an OR inside it stays inside: where("a = ? OR b
        // = ?") followed by where("c = ?") gives (a = ? OR b = ?) AND (c = ?).
        this.selection.append('(').append(selection).append(')');
        if (selectionArgs != null) {
            this.selectionArgs.addAll(Arrays.asList(selectionArgs));
        }
        return this;
    }

    private String getSelection() {
        // Returns null rather than an empty string, so the statement has no WHERE and acts on
        // every row.
        return selection.length() > 0 ? selection.toString() : null;
    }

    private String[] getArgs() {
        ArrayList<String> args = new ArrayList<>(tableArgs);
        args.addAll(selectionArgs);
        return args.toArray(new String[args.size()]);
    }

    private void assertTable() {
        if (table == null) {
            throw new IllegalStateException("Table not specified");
        }
    }

    /**
     * Runs a query over the table with the selection built so far.
     */
    public Cursor query(SQLiteDatabase db, String[] projection, String sortOrder) {
        assertTable();
        return db.query(table, projection, getSelection(), getArgs(), null, null, sortOrder);
    }

    /**
     * Updates the selected rows of the table.
     *
     * @return the number of rows updated
     */
    public int update(SQLiteDatabase db, ContentValues values) {
        assertTable();
        return db.update(table, values, getSelection(), getArgs());
    }

    /**
     * Deletes the selected rows of the table.
     *
     * @return the number of rows deleted
     */
    public int delete(SQLiteDatabase db) {
        assertTable();
        return db.delete(table, getSelection(), getArgs());
    }
}
