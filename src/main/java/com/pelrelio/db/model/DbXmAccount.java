/*
 * ORMLite mapping of the tb_account table, holding one saved login: user name, password, a flag
 * and a user id, of which only name and password have accessors.
 */
package com.pelrelio.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tb_account")
public class DbXmAccount {
    /**
     * Filled in by ORMLite when the row is created, so objects built in code keep 0 until then.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String userName;
    @DatabaseField
    private String password;
    @DatabaseField
    private int flag;
    @DatabaseField
    private int userId;

    /**
     * ORMLite needs this no-argument constructor to build objects when it reads rows.
     */
    public DbXmAccount() {
    }

    public DbXmAccount(String userName, String password, int flag, int userId) {
        this.userName = userName;
        this.password = password;
        this.flag = flag;
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
