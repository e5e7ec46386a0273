/*
 * Binds one MyLogoEnt to the 18 placeholders of an insert into my_logos that uses OR ABORT. If the
 * new row breaks a key or constraint, SQLite aborts the statement and the insert fails instead of
 * changing existing rows. The id placeholder is wrapped in nullif(?, 0), so an id of 0 is stored
 * as NULL while any other id is written as given. Nullable name, image and imageHash become SQL
 * NULL, and logoCoords is stored as CSV text made by the owning DAO's converters.
 */
package com.dradario.relaxoplayer.logoroomdb;

import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

class MyLogoDao_Impl$1 extends EntityInsertionAdapter<MyLogoEnt> {
    public final MyLogoDao_Impl daoImpl;

    public MyLogoDao_Impl$1(final MyLogoDao_Impl daoImpl, final MyLogoDatabase database) {
        super(database);
        this.daoImpl = daoImpl;
    }

    @Override
    public String createQuery() {
        // The column order here fixes the placeholder numbers used in bind. Adding or moving a
        // column shifts every later index.
        return "INSERT OR ABORT INTO `my_logos` (`id`,`name`,`corner`,`otherCorners`,`primaryGrab`,`satisfiedCount`,`shakinessCount`,`dateCreated`,`lastAccessed`,`expiry`,`threshhold`,`width`,`qualityBps`,`image`,`imageHash`,`logoCoords`,`scaleX`,`scaleY`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public void bind(final SupportSQLiteStatement stmt, final MyLogoEnt value) {
        // The entity's id is passed as is; the nullif in the query turns 0 into NULL.
        stmt.bindLong(1, value.id);
        if (value.name == null) {
            stmt.bindNull(2);
        }
        else {
            stmt.bindString(2, value.name);
        }
        stmt.bindLong(3, value.corner);
        stmt.bindLong(4, value.otherCorners);
        stmt.bindLong(5, value.primaryGrab);
        stmt.bindLong(6, value.satisfiedCount);
        stmt.bindLong(7, value.shakinessCount);
        stmt.bindLong(8, value.dateCreated);
        stmt.bindLong(9, value.lastAccessed);
        stmt.bindLong(10, value.expiry);
        stmt.bindLong(11, value.threshhold);
        stmt.bindLong(12, value.width);
        stmt.bindLong(13, value.qualityBps);
        if (value.image == null) {
            stmt.bindNull(14);
        }
        else {
            stmt.bindBlob(14, value.image);
        }
        if (value.imageHash == null) {
            stmt.bindNull(15);
        }
        else {
            stmt.bindString(15, value.imageHash);
        }
        final String tmp;
        // The converter is reached through the DAO passed to the constructor, so that DAO must not
        // be null. A null result is stored as NULL.
        tmp = this.daoImpl.converters.toCsvString(value.logoCoords);
        if (tmp == null) {
            stmt.bindNull(16);
        }
        else {
            stmt.bindString(16, tmp);
        }
        // The float scales are widened to double for binding.
        stmt.bindDouble(17, value.scaleX);
        stmt.bindDouble(18, value.scaleY);

    }
}
