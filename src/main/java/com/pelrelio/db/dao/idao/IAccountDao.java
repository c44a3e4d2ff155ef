/*
 * Contract for listing stored accounts, looking one up by user name, and inserting, updating and
 * deleting them.
 */
package com.pelrelio.db.dao.idao;

import com.pelrelio.db.model.DbXmAccount;

import java.util.List;

public interface IAccountDao {
    List<DbXmAccount> queryForAllAccount();

    DbXmAccount queryByName(String userName);

    void insertAccount(DbXmAccount account);

    void updateAccount(DbXmAccount account);

    void deleteAccount(DbXmAccount account);
}
