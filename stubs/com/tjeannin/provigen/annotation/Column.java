/*
 * Stand-in for ProviGen's @Column annotation (the maker's library is not used here): marks a
 * contract field for ProviGenProvider, TableBuilder and TableUpdater.
 */
package com.tjeannin.provigen.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String value();
}
