/*
 * Holds a reusable delete for rows that match name, scaleX and scaleY together. The scales are
 * compared by exact equality.
 */
package com.dradario.relaxoplayer.logoroomdb;

import androidx.room.SharedSQLiteStatement;

class MyLogoDao_Impl$5 extends SharedSQLiteStatement {

    public MyLogoDao_Impl$5(final MyLogoDatabase database) {
        super(database);
    }

    @Override
    public String createQuery() {
        return "DELETE FROM my_logos WHERE name = ? AND scaleX = ? AND scaleY = ?";
    }
}
