/*
 * Looks up the Google Play advertising ID off the main thread and reports it to a callback. The
 * callback is kept in a shared field, and a background task queries AdvertisingIdClient and passes
 * the result back in onPostExecute.
 */
package com.meldelix.publishing.unity;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

public class MeldelixPublishingAdvertisingIdFetcher {

    private MeldelixPublishingAdvertisingIdCallback callback;

    public void requestAdvertisingId(MeldelixPublishingAdvertisingIdCallback cb) {
        // A null callback starts no lookup, so nothing is ever reported.
        if (cb == null) return;

        Context context = UnityPlayer.currentActivity.getApplicationContext();
        // Each request overwrites this field, so a running task reports to whichever callback was
        // stored last.
        callback = cb;

        new GetAdIdTask(context).execute();
    }
    private class GetAdIdTask extends AsyncTask<String, Integer, AdvertisingIdClient.Info> {
        private Context context;

        public GetAdIdTask(Context context){
            this.context = context;
        }

        @Override
        protected AdvertisingIdClient.Info doInBackground(String... strings) {
            try {
                return AdvertisingIdClient.getAdvertisingIdInfo(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(AdvertisingIdClient.Info info) {
            if (info != null) {
                callback.onResult(info.getId(), info.isLimitAdTrackingEnabled());
            } else {
                // A null result means the lookup threw, so the callback gets an empty ID and
                // false.
                callback.onResult("", false);
            }
        }
    }
}
