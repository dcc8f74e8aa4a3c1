// Stand-in for com.activeandroid.sebbia.query.Select (ActiveAndroid, Sebbia fork), which can't be had here.
// new Select().from(Type.class)... reads whole rows (SELECT *) of the model's table.
package com.activeandroid.sebbia.query;

import com.activeandroid.sebbia.Model;

public final class Select {
    public Select() {
    }

    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
