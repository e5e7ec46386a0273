/*
 * Binds one MyLogoEnt to an insert into my_logos that uses OR REPLACE. When the new row collides
 * with an existing row on the primary key or a unique constraint, SQLite deletes the old row and
 * stores the new one in its place. An id of 0 passes through nullif(?, 0) and is stored as NULL.
 * Null name, image and imageHash are bound as SQL NULL, and int[] logoCoords is turned into CSV
 * text by the DAO's converters before binding.
 */
package com.dradario.relaxoplayer.logoroomdb;

import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

class MyLogoDao_Impl$2 extends EntityInsertionAdapter<MyLogoEnt> {
    public final MyLogoDao_Impl daoImpl;

    public MyLogoDao_Impl$2(final MyLogoDao_Impl daoImpl, final MyLogoDatabase database) {
        super(database);
        this.daoImpl = daoImpl;
    }

    @Override
    public String createQuery() {
        // Placeholder numbers in bind follow this column list one for one, so the two must change
        // together.
        return "INSERT OR REPLACE INTO `my_logos` (`id`,`name`,`corner`,`otherCorners`,`primaryGrab`,`satisfiedCount`,`shakinessCount`,`dateCreated`,`lastAccessed`,`expiry`,`threshhold`,`width`,`qualityBps`,`image`,`imageHash`,`logoCoords`,`scaleX`,`scaleY`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public void bind(final SupportSQLiteStatement stmt, final MyLogoEnt value) {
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
        // Uses the owning DAO's converters, so the daoImpl passed in must not be null. A null CSV
        // string is stored as NULL.
        tmp = this.daoImpl.converters.toCsvString(value.logoCoords);
        if (tmp == null) {
            stmt.bindNull(16);
        }
        else {
            stmt.bindString(16, tmp);
        }
        // The scales are widened from float to double, just as the delete-by-scale statement binds
        // them.
        stmt.bindDouble(17, value.scaleX);
        stmt.bindDouble(18, value.scaleY);
    }
}
