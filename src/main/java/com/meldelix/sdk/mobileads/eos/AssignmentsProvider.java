package com.meldelix.sdk.mobileads.eos;

import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdValidation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Gives the experiment assignments (EOS) the SDK runs with. */
public interface AssignmentsProvider {

    /** The validators of the JSON-valued variables, by experiment name. */
    Map<String, EOSJsonValidator> eosValidators = Collections.unmodifiableMap(new HashMap<String, EOSJsonValidator>() {{
        put("zade_mediator", new EOSMediatorContextValidator());
        put("zade_rad", new EOSZadeRadValidator());
        // zade_network_init: its "json" variable (the per-network settings) parsed for MeldelixAdsManager.
        put("zade_network_init", new EOSJsonValidator() {
            @Override
            public AdValidation validateAndProcessJsonVariable(EOSAssignment eosAssignment, AdReportService reportService) {
                AdValidation validation = new AdValidation();
                org.json.JSONObject json = EOSAssignment.getJsonFromKey(eosAssignment, "json", "{}", reportService, validation);
                if (json == null) {
                    // getJsonFromKey has reported the failure; the settings stay empty.
                    json = new org.json.JSONObject();
                }
                eosAssignment.setJSONObject("json", json);
                return validation;
            }
        });
    }});

    void start(AssignmentsProviderParameters parameters);

    Map<String, EOSAssignment> getAssignments();

    EOSAssignment getAssignment(String name);

    void validateEOSAssignments(AdReportService reportService);
}
