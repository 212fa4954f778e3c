package com.meldelix.sdk.mobileads.eos;

import java.util.Map;

public interface FetchAssignmentsListener {
    /** The assignments by experiment name; null when they could not be fetched. */
    void onFetchAssignmentsComplete(Map<String, EOSAssignment> assignments);
}
