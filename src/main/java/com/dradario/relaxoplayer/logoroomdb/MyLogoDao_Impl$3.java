/*
 * Holds a reusable statement that removes every row from my_logos and has no arguments to bind.
 */
package com.dradario.relaxoplayer.logoroomdb;

import androidx.room.SharedSQLiteStatement;

class MyLogoDao_Impl$3 extends SharedSQLiteStatement {
    public MyLogoDao_Impl$3(final MyLogoDatabase database) {
        super(database);
    }

    @Override
    public String createQuery() {
        return "DELETE FROM my_logos";
    }
}
