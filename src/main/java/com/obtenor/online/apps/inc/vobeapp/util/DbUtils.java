/*
 * Routes every database access through one reentrant lock and uses a stack to record whether each
 * nesting level runs inside a transaction. doInTransaction opens a SQLite transaction only at the
 * outermost transactional level and ends it when that level unwinds, committing only if the
 * runnable returned normally. doWithoutTransaction runs code under the lock and inherits the
 * enclosing transaction state. The check methods log errors for unwrapped access or leftover stack
 * entries. Genson handles the JSON helpers.
 */
package com.obtenor.online.apps.inc.vobeapp.util;

import android.database.sqlite.SQLiteDatabase;

import com.owlike.genson.Genson;
import com.obtenor.online.apps.inc.vobeapp.BubblesApp;

import java.util.Stack;
import java.util.concurrent.locks.ReentrantLock;

public class DbUtils {

    private static final Logger LOGGER = Logger.getLogger(DbUtils.class);

    private static final Genson GENSON = MapperUtils.getGenson();

    /**
     * Reentrant, so a wrapped runnable can call either wrapper again on the same thread without
     * deadlocking; the stack is only touched while this lock is held.
     */
    private static final ReentrantLock DB_SERIALIZATION_LOCK = new ReentrantLock();
    /**
     * One entry per active wrapper; a true on top means the innermost level runs in a transaction.
     */
    private static final Stack<Boolean> WITH_TX_STACK = new Stack<Boolean>();

    public static void checkIfDbAccessWrapped(boolean txRequired) {
        if (!DB_SERIALIZATION_LOCK.isHeldByCurrentThread()) {
            // Logs with a fresh exception to record the stack trace but does not throw, so
            // execution continues.
            LOGGER.e("db access not wrapped, txRequired=" + txRequired, new IllegalStateException());
        } else if (txRequired && !isWithTransaction()) {
            LOGGER.e("db access is wrapped but TX is missing", new IllegalStateException());
        }
    }

    private static boolean isWithTransaction() {
        // An empty stack counts as no transaction.
        return !WITH_TX_STACK.isEmpty() && WITH_TX_STACK.peek() != null && WITH_TX_STACK.peek();
    }

    public static void doInTransaction(final Runnable r) {
        DB_SERIALIZATION_LOCK.lock();
        try {
            SQLiteDatabase database = BubblesApp.getSQLiteDatabase();
            // A nested call sees true on top and skips beginTransaction, so there is only one
            // SQLite transaction per outermost call.
            if (!isWithTransaction()) {
                database.beginTransaction();
            }
            boolean success = false;
            try {
                WITH_TX_STACK.push(true);
                r.run();
                success = true;
            } finally {
                // Popping first lets the check below see the enclosing level. For example: the
                // outer call pushes true, the inner pushes true, the inner pops and still sees
                // true, so it does not end the transaction; the outer then pops, finds the stack
                // empty and ends it.
                WITH_TX_STACK.pop();

                if (!isWithTransaction()) {
                    try {
                        if (success) {
                            // If the runnable threw, success stays false and endTransaction rolls
                            // back; an inner exception propagates, so the outer level also rolls
                            // back.
                            database.setTransactionSuccessful();
                        }
                    } finally {
                        database.endTransaction();
                    }
                }
            }
        } finally {
            DB_SERIALIZATION_LOCK.unlock();
        }
    }

    public static void doWithoutTransaction(Runnable r) {
        DB_SERIALIZATION_LOCK.lock();
        try {
            doWithoutTransactionInternal(r);
        } finally {
            DB_SERIALIZATION_LOCK.unlock();
        }
    }

    private static void doWithoutTransactionInternal(final Runnable r) {
        // Pushes the current state, so code nested in a transaction still reports one, and a
        // doInTransaction inside it will not begin a second transaction.
        WITH_TX_STACK.push(isWithTransaction());
        try {
            r.run();
        } finally {
            WITH_TX_STACK.pop();
        }
    }

    public static String writeToJson(Object object) {
        return GENSON.serialize(object);
    }

    public static <T> T readFromJson(String jsonString, Class<T> resultClass) {
        return GENSON.deserialize(jsonString, resultClass);
    }

    public static void verifyStackEmpty() {
        boolean stackEmpty;
        DB_SERIALIZATION_LOCK.lock();
        try {
            // Reads under the lock, but logs after releasing it.
            stackEmpty = WITH_TX_STACK.isEmpty();
        } finally {
            DB_SERIALIZATION_LOCK.unlock();
        }
        if (!stackEmpty) {
            LOGGER.e("WITH_TX_STACK is not empty");
        }
    }
}
