// Stand-in for com.activeandroid.sebbia.query.Delete (ActiveAndroid, Sebbia fork), which can't be had here.
// new Delete().from(Type.class)[.where(...)].execute() deletes rows of the model's table.
package com.activeandroid.sebbia.query;

import com.activeandroid.sebbia.Model;

public final class Delete {
    public Delete() {
    }

    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
