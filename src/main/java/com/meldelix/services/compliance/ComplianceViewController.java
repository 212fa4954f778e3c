/*
 * Connects a host activity to the separate activity that shows the compliance gate, and relays
 * dismiss and native-to-page calls into the dialog fragment that activity displays. DisplayWebView
 * must run first. It stores the listener statically and starts the activity, and that activity's
 * creation registers itself in mWebViewActivity. The other two methods reach the fragment through
 * mWebViewActivity. Failures inside their UI-thread tasks are reported to the listener as a failed
 * gate result with code -1.
 */
package com.meldelix.services.compliance;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class ComplianceViewController {
  private static final String TAG = "ComplianceViewControl";
  private IComplianceActivityDelegate mDelegate;
  private IComplianceGateListener mListener;
  private ComplianceViewController mComplianceViewController;
  /**
   * Static and shared with ComplianceWebViewActivity, which sets it from its onCreate; it stays
   * null until that activity has been created.
   */
  public static ComplianceWebViewActivity mWebViewActivity;

  public ComplianceViewController(IComplianceActivityDelegate theDelegate,  IComplianceGateListener theListener) {
    mDelegate = theDelegate;
    mListener = theListener;
  }

  public static void SetComplianceWebViewActivity(ComplianceWebViewActivity webViewActivity) {
    mWebViewActivity=webViewActivity;
  }

  public void DisplayWebView(String aGateAnswerUrl, String aPayload) {
    // Set the static listener in the WebView activity
    ComplianceWebViewActivity.setComplianceGateListener(mListener);
    // Create intent for the separate activity
    Intent intent = new Intent(mDelegate.getActivity(), ComplianceWebViewActivity.class);
    intent.putExtra(ComplianceWebViewActivity.EXTRA_URL, aGateAnswerUrl);
    intent.putExtra(ComplianceWebViewActivity.EXTRA_PAYLOAD, aPayload);
    // Start the separate activity
    mDelegate.getActivity().startActivity(intent);
  }

  public void DismissWebViewFragment() {
    // The fragment lookup and dismissal are posted to the host activity's UI thread, so this
    // method can be called from any thread.
    mDelegate.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          FragmentManager fragmentManager = mWebViewActivity.getSupportFragmentManager();
          Fragment fragment = fragmentManager.findFragmentByTag(ComplianceWebViewFragment.WEBVIEW_TAG);
          // When no fragment is found under the tag there is nothing to dismiss, but the finally
          // block still closes the activity.
          if (fragment != null) {
            ComplianceWebViewFragment webViewFragment = (ComplianceWebViewFragment) fragment;
            Log.w(TAG, "Dismiss the fragment");
            webViewFragment.dismiss();
          }
        } catch (Exception ex) {
          ComplianceGateResult gateResult = ComplianceGateResult.CreateFailedComplianceGateResult(-1, "Exception in RemoveComplianceWebView: " + ex.getMessage());
          mListener.onResponseReceived(gateResult);
        } finally {
          // Close the Activity that contains the Fragment
          mWebViewActivity.finish();
        }
      }
    });
  }

  public void NativeToJavascript(String payload) {
    mDelegate.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          FragmentManager fragmentManager = mWebViewActivity.getSupportFragmentManager();
          Fragment fragment = fragmentManager.findFragmentByTag(ComplianceWebViewFragment.WEBVIEW_TAG);
          // If the fragment is not showing, the payload is dropped without any report to the
          // listener.
          if (fragment != null) {
            ComplianceWebViewFragment webViewFragment = (ComplianceWebViewFragment) fragment;
            Log.w(TAG, "Handle A JS callback");
            webViewFragment.nativeToJavascript(mListener, payload);
          }
        } catch (Exception ex) {
          ComplianceGateResult gateResult = ComplianceGateResult.CreateFailedComplianceGateResult(-1, "Exception in NativeToJavascript: " + ex.getMessage());
          mListener.onResponseReceived(gateResult);
        }
      }
    });
  }

  /**
   * Supplies the host activity, which is used both to start the web view activity and to run work
   * on its UI thread.
   */
  public interface IComplianceActivityDelegate {
    Activity getActivity();
  }
  
}
