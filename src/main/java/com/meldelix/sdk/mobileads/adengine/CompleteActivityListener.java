package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;

/** The outcome of validating a credit with the server. */
public interface CompleteActivityListener {
    void onCompleteActivitySuccess(IncentivizedReward reward);

    void onCompleteActivityFailure(String errorCode, String errorMessage);
}
