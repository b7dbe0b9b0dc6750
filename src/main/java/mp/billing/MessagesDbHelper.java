/*
 * Opens the message database at schema version 6 and creates its single messages table. Each row
 * holds the identifiers, shortcode and keyword, billing and opt-in status, timestamps, pricing and
 * pattern columns of one billing message. Any version change handled by onUpgrade drops the table
 * and builds it again, so stored rows do not survive an upgrade.
 */
package mp.billing;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class MessagesDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "fortumo.db";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on existing databases, which here
     * deletes all messages.
     */
    private static final int DATABASE_VERSION = 6;

    protected MessagesDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onCreate(SQLiteDatabase db) {
        // id is autoincremented. service_id, app_id, user_id, shortcode, keyword, billing_status,
        // optin_status, created_at and updated_at are NOT NULL, so inserts must supply them;
        // product_type defaults to 0.
        db.execSQL("CREATE TABLE messages (id INTEGER NOT NULL PRIMARY KEY ASC AUTOINCREMENT,service_id VARCHAR(32) NOT NULL,app_id VARCHAR(32) NOT NULL,user_id VARCHAR(256) NOT NULL,shortcode VARCHAR(64) NOT NULL,keyword VARCHAR(64) NOT NULL,pricecode VARCHAR(64),product VARCHAR(64),service_name VARCHAR(64),billing_status INTEGER NOT NULL,optin_status INTEGER NOT NULL,optin_keyword VARCHAR(256),optin_shortcode VARCHAR(64),created_at INTEGER NOT NULL,updated_at INTEGER NOT NULL,product_type INTEGER NOT NULL DEFAULT 0,credit_name VARCHAR(256),credit_amount VARCHAR(256),price_currency VARCHAR(256),price_amount VARCHAR(256),optin_mtpattern VARCHAR(256) DEFAULT NULL,optin_mopattern VARCHAR(256) DEFAULT NULL,confirm_pattern VARCHAR(256) DEFAULT NULL,failed_pattern VARCHAR(256) DEFAULT NULL,sku VARCHAR(256) DEFAULT NULL,request_id VARCHAR(128) DEFAULT NULL);");
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        new StringBuilder("Upgrading db from ").append(oldVersion).append(" to ").append(newVersion);
        // IF EXISTS keeps the drop from failing when the table is missing; onCreate then builds
        // the current schema.
        db.execSQL("DROP TABLE IF EXISTS messages");
        onCreate(db);
    }
}
