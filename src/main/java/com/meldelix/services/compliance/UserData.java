package com.meldelix.services.compliance;

/**
 * One answer of the Amazon Appstore's GetUserAgeData: the response status, the user's status and,
 * where given, the bounds of the user's age range (null when absent).
 */
public class UserData {
    private final String mResponseStatus;
    private final String mUserStatus;
    private final Integer mAgeLower;
    private final Integer mAgeUpper;

    public UserData(String responseStatus, String userStatus, Integer ageLower, Integer ageUpper) {
        mResponseStatus = responseStatus;
        mUserStatus = userStatus;
        mAgeLower = ageLower;
        mAgeUpper = ageUpper;
    }

    public String getResponseStatus() {
        return mResponseStatus;
    }

    public String getUserStatus() {
        return mUserStatus;
    }

    public Integer getAgeLower() {
        return mAgeLower;
    }

    public Integer getAgeUpper() {
        return mAgeUpper;
    }
}
