/*
 * Holds a reusable statement that deletes every my_logos row whose name equals the one bound
 * argument.
 */
package com.dradario.relaxoplayer.logoroomdb;

import androidx.room.SharedSQLiteStatement;

class MyLogoDao_Impl$4 extends SharedSQLiteStatement {
    public MyLogoDao_Impl$4(final MyLogoDatabase database) {
        super(database);
    }

    @Override
    public String createQuery() {
        return "DELETE FROM my_logos WHERE name = ?";
    }
}
