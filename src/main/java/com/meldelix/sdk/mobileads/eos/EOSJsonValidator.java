package com.meldelix.sdk.mobileads.eos;

import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdValidation;

/** Checks an assignment's JSON-valued variable and stores its parsed form on the assignment. */
public interface EOSJsonValidator {
    AdValidation validateAndProcessJsonVariable(EOSAssignment eosAssignment, AdReportService reportService);
}
