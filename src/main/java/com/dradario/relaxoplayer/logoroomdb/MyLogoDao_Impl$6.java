/*
 * Holds a reusable update that writes the first argument into lastAccessed for every row whose
 * name equals the second.
 */
package com.dradario.relaxoplayer.logoroomdb;

import androidx.room.SharedSQLiteStatement;

class MyLogoDao_Impl$6 extends SharedSQLiteStatement {
    public MyLogoDao_Impl$6(final MyLogoDatabase database) {
        super(database);
    }

    @Override
    public String createQuery() {
        return "UPDATE my_logos SET lastAccessed = ? WHERE name = ?";
    }
}
