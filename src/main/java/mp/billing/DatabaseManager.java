/*
 * Process-wide holder of one MessagesDbHelper that counts open connections. getDatabase raises the
 * count and returns the writable database; closeDatabase lowers it and closes the helper only when
 * the count reaches zero. One static lock guards both creating the singleton and the counter. Each
 * getDatabase must be matched by exactly one closeDatabase: too few leaves the helper open, and
 * too many closes it while another caller still uses it.
 */
package mp.billing;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class DatabaseManager {
    private static volatile DatabaseManager instance;
    private static Object lock = new Object();
    private MessagesDbHelper helper;
    private volatile int connectionCount;

    private DatabaseManager(Context context) {
        this.helper = new MessagesDbHelper(context);
        this.connectionCount = 0;
    }

    /**
     * Double-checked creation: the volatile field lets the unsynchronized first test see a fully
     * built instance, and the second test under the lock stops two racing threads from building
     * two managers. Only the first call's context is used; later calls get the existing instance
     * whatever context they pass.
     */
    public static DatabaseManager getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new DatabaseManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * The count changes under the same lock as the open, so the counter and the helper change
     * together.
     */
    public final SQLiteDatabase getDatabase() {
        SQLiteDatabase writableDatabase;
        synchronized (lock) {
            this.connectionCount++;
            new StringBuilder("openDatabase: dbConnections: ").append(this.connectionCount);
            writableDatabase = this.helper.getWritableDatabase();
        }
        return writableDatabase;
    }

    public final void closeDatabase() {
        if (this.helper == null) {
            return;
        }
        synchronized (lock) {
            // A close with the count already at zero is ignored, so the count never goes negative.
            // Example: two getDatabase calls give 2; the first close leaves 1 with the helper
            // open, the second reaches 0 and closes it, and a third does nothing.
            if (this.connectionCount > 0) {
                this.connectionCount--;
                new StringBuilder("closeDatabase: dbConnections: ").append(this.connectionCount);
                if (this.connectionCount == 0) {
                    this.helper.close();
                }
            }
        }
    }
}
