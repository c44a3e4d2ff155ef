/*
 * Reads and writes saved account rows through an ORMLite DAO obtained from the shared
 * AppDatabaseHelper. Every operation catches SQLException, prints it and carries on, so callers
 * see an empty list or null instead of an error, and writes fail without notice.
 */
package com.pelrelio.db.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.pelrelio.db.AppDatabaseHelper;
import com.pelrelio.db.dao.idao.IAccountDao;
import com.pelrelio.db.model.DbXmAccount;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AccountDao implements IAccountDao {
    private Dao<DbXmAccount, Integer> dao;

    @SuppressWarnings("unchecked")
    public AccountDao(Context context) {
        try {
            dao = AppDatabaseHelper.getInstance(context).getDao(DbXmAccount.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<DbXmAccount> queryForAllAccount() {
        try {
            return dao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    @Override
    public DbXmAccount queryByName(String userName) {
        try {
            // Matches the userName column exactly; when several rows share the name, only the
            // first returned is used, and no match gives null.
            List<DbXmAccount> list = dao.queryForEq("userName", userName);
            return list.isEmpty() ? null : list.get(0);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void insertAccount(DbXmAccount account) {
        try {
            dao.create(account);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateAccount(DbXmAccount account) {
        try {
            // ORMLite finds the row by the object's id field, so the account must have been loaded
            // or created first.
            dao.update(account);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteAccount(DbXmAccount account) {
        try {
            dao.delete(account);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
