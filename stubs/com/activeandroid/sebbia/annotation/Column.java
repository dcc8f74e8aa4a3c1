// Stand-in for com.activeandroid.sebbia.annotation.Column (ActiveAndroid, Sebbia fork), which can't be had here.
// Only the attributes the app uses; RUNTIME retention because the stand-in ORM reads them by reflection.
package com.activeandroid.sebbia.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    enum ConflictAction {
        ROLLBACK, ABORT, FAIL, IGNORE, REPLACE
    }

    enum ForeignKeyAction {
        SET_NULL, SET_DEFAULT, CASCADE, RESTRICT, NO_ACTION
    }

    /** Column name; empty means the field name. */
    String name() default "";

    /** Creates an index on this column. */
    boolean index() default false;

    /** For a Model-typed column: what happens to this row when the referenced row is deleted. */
    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;

    /** Named groups of columns that are unique together (a table-level UNIQUE constraint per group). */
    String[] uniqueGroups() default {};

    /** The conflict action of each entry of uniqueGroups, by position (FAIL where missing). */
    ConflictAction[] onUniqueConflicts() default {};
}
