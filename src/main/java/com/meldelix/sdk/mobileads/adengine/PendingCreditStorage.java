/*
 * Holds one process-wide list of pending credits and mirrors it into private shared preferences as
 * a JSON array. The singleton reads the stored array once, on first use. Each add or removal
 * changes the in-memory list under the object's lock and then rewrites the whole array. Credits
 * are keyed by impression id. Adding a credit replaces any credit with the same id, and a credit
 * without an id is ignored. Callers get a copy of the list, so later changes don't affect their
 * iteration.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Credits granted on this device that the server has not yet confirmed. They are sent with
 * every ad request ({@code incentivized.grantPending}) until validation succeeds.
 */
public class PendingCreditStorage {
    private static final String LOG_TAG = PendingCreditStorage.class.getSimpleName();
    private static final String PREFS = "com.meldelix.sdk.mobileads.PendingCreditStorage";
    private static final String KEY_CREDITS = "credits";
    /**
     * Created on the first getSharedStorage call and guarded by the class lock.
     */
    private static PendingCreditStorage sStorage;

    private final SharedPreferences mPreferences;
    private final List<IncentivizedCredit> mCredits = new ArrayList<>();

    /**
     * If the JSON is unreadable, the credits already read before the failing entry stay in the
     * list. Nothing is written back until the next add or removal.
     */
    private PendingCreditStorage(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = mPreferences.getString(KEY_CREDITS, null);
        if (stored != null) {
            try {
                JSONArray credits = new JSONArray(stored);
                for (int i = 0; i < credits.length(); i++) {
                    mCredits.add(new IncentivizedCredit(credits.getJSONObject(i).toString()));
                }
            } catch (JSONException e) {
                AdLog.e(LOG_TAG, "Unreadable pending credits, dropped", e);
            }
        }
    }

    /**
     * The context is used only on the first call. Later calls return the existing instance and
     * ignore their argument.
     */
    public static synchronized PendingCreditStorage getSharedStorage(Context context) {
        if (sStorage == null) {
            sStorage = new PendingCreditStorage(context);
        }
        return sStorage;
    }

    public synchronized List<IncentivizedCredit> getPendingCredits() {
        return new ArrayList<>(mCredits);
    }

    public synchronized void addPendingCredit(IncentivizedCredit credit) {
        if (credit == null || credit.getImpressionId() == null) {
            return;
        }
        // Removing first keeps at most one credit per impression id. The newer credit goes to the
        // end of the list.
        removeByImpressionId(credit.getImpressionId());
        mCredits.add(credit);
        save();
    }

    public synchronized void removePendingCredit(IncentivizedCredit credit) {
        // Preferences are rewritten only when a matching credit was actually removed.
        if (credit != null && credit.getImpressionId() != null && removeByImpressionId(credit.getImpressionId())) {
            save();
        }
    }

    /**
     * Removes every credit with this id, not just the first, and reports whether any was found.
     */
    private boolean removeByImpressionId(String impressionId) {
        boolean removed = false;
        for (Iterator<IncentivizedCredit> it = mCredits.iterator(); it.hasNext(); ) {
            if (impressionId.equals(it.next().getImpressionId())) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    private void save() {
        JSONArray credits = new JSONArray();
        for (IncentivizedCredit credit : mCredits) {
            credits.put(credit.toJson());
        }
        // The whole list replaces the stored value. apply() updates the preferences in memory at
        // once and writes to disk in the background.
        mPreferences.edit().putString(KEY_CREDITS, credits.toString()).apply();
    }
}
