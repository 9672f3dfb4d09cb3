package com.welmevel.sup.android;

/**
 * The user data the page returns after client ready, read by Gson. Each field name is the key the
 * page's object uses.
 */
public final class UserData {
    public static final String USER_ID_FIELD_NAME = "userID";
    public static final String USER_NAME_FIELD_NAME = "userName";
    public static final String USER_EMAIL_FIELD_NAME = "userEmail";
    public static final String TOTAL_GOLD_FIELD_NAME = "totalGold";
    public static final String USER_RANK_FIELD_NAME = "playerRank";
    public static final String USER_REGISTRATION_FIELD_NAME = "registrationDate";

    private long userID;
    private String userName;
    private String userEmail;
    private int playerRank;
    private String registrationDate;

    public long getUserID() {
        return userID;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public int getPlayerRank() {
        return playerRank;
    }

    public String getRegistrationDate() {
        return registrationDate;
    }
}
