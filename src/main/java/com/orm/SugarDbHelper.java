package com.orm;

/**
 * Lives in Sugar's package to reach the protected SugarContext.getSugarDb(), so the app can use the database
 * that Sugar opened (BubblesApp.getSQLiteDatabase).
 */
public final class SugarDbHelper {

    private SugarDbHelper() {
    }

    public static SugarDb getSugarDb() {
        return SugarContext.getSugarContext().getSugarDb();
    }
}
