/*
 * Stand-in for ProviGen's base contract (the maker's library is not used here): the _id column
 * that a contract extending it gets as its primary key.
 */
package com.tjeannin.provigen;

import com.tjeannin.provigen.annotation.Column;
import com.tjeannin.provigen.annotation.Id;

public interface ProviGenBaseContract {

    @Id
    @Column("INTEGER")
    String _ID = "_id";
}
