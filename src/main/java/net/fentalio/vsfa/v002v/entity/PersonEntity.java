/*
 * Plain holder for an account's ID and name and a person's ID and name, with a getter and a setter
 * for each field and no other logic.
 */
package net.fentalio.vsfa.v002v.entity;

public class PersonEntity {
    private String AccountID;
    private String AccountName;
    private String PersonID;
    private String PersonName;

    public String getAccountID() {
        return AccountID;
    }

    public void setAccountID(String accountID) {
        AccountID = accountID;
    }

    public String getAccountName() {
        return AccountName;
    }

    public void setAccountName(String accountName) {
        AccountName = accountName;
    }

    public String getPersonID() {
        return PersonID;
    }

    public void setPersonID(String personID) {
        PersonID = personID;
    }

    public String getPersonName() {
        return PersonName;
    }

    public void setPersonName(String personName) {
        PersonName = personName;
    }
}
