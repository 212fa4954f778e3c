package com.meldelix.sdk.mobileads;

import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Wraps one InterstitialController per slot name, requests ads for all of them in parallel, and on
 * show displays the best loaded one by revenue, then priority.
 */
class ParallelInterstitialController implements InterstitialAd {

  private static final String LOG_TAG = "ParallelInterstitialController";
  private InterstitialAdDelegate delegate;

  private AdRemoteService adRemoteService;
  private AdReportService adReportService;
  private String previousRequestId;
  private String requestId;

  private AdConfiguration adConfiguration;
  private AdTargetingParameters adTargetingParameters;
  private Map<String, InterstitialController> interstitialControllersMap;
  private PALInterstitialControllersTracker interstitialControllersTracker;
  private PALSelectAdsListener selectAdsListener = new PALSelectAdsListener();

  ParallelInterstitialController(List<InterstitialController> interstitialControllers,
      AdRemoteService adRemoteService,
      AdReportService adReportService, AdConfiguration adConfiguration) {
    // The tracker's queue capacity is the controller count. PriorityBlockingQueue rejects a
    // capacity below 1, so an empty controller list throws IllegalArgumentException here.
    this(interstitialControllers, adRemoteService, adReportService, adConfiguration,
        new AdTargetingParameters(),
        new PALInterstitialControllersTracker(interstitialControllers.size()));
  }

  ParallelInterstitialController(List<InterstitialController> interstitialControllers,
      AdRemoteService adRemoteService, AdReportService adReportService,
      AdConfiguration adConfiguration,
      AdTargetingParameters adTargetingParameters,
      PALInterstitialControllersTracker interstitialControllersTracker) {
    this.adRemoteService = adRemoteService;
    this.adReportService = adReportService;

    this.adConfiguration = adConfiguration;
    // The map is keyed by slot name. If two controllers share a slot name, the later one replaces
    // the earlier in the map, but both still receive a lifecycle listener.
    this.interstitialControllersMap = createMapForControllersAndAddListeners(
        interstitialControllers);
    this.adTargetingParameters = adTargetingParameters;

    this.interstitialControllersTracker = interstitialControllersTracker;
  }

  /**
   * Adds the delegate given to all of the interstitial controllers internal listeners passing
   * lifecycle events to the delegate
   */
  private void addDelegateToInterstitialControllerListeners() {
    for (InterstitialController controller : getInterstitialControllers()) {
      updateBadControllerListenerJustInCase(controller);
      if (!isAdDelegatesNullOrEmpty(controller.getDelegates())) {
        // The cast relies on the first delegate being a PALInterstitialListener, which the call
        // above is there to ensure. Each listener forwards events to the current outer delegate.
        PALInterstitialListener
            interstitialListener = (PALInterstitialListener) controller.getDelegates().toArray()[0];
        interstitialListener.setDelegate(delegate);
      }
    }
  }

  private void addLifeCycleListenersToController(InterstitialController controller) {
    // The delegate stays null until setDelegate runs, so events before that only update the
    // tracker and the report.
    controller.addDelegate(new PALInterstitialListener(controller));
  }

  /**
   * Add all their listeners (not delegates) and returns a map of the slots and controllers in is
   * for fast access.
   *
   * @param interstitialControllers the collections of internal interstitial controllers
   * @return a map of the controllers for fast usage.
   */
  private Map<String, InterstitialController> createMapForControllersAndAddListeners(
      List<InterstitialController> interstitialControllers) {
    Map<String, InterstitialController> map = new HashMap<String, InterstitialController>();
    for (InterstitialController controller : interstitialControllers) {
      addLifeCycleListenersToController(controller);
      map.put(controller.getAdSlotName(), controller);
    }
    return map;
  }

  /**
   * If we ended up with a Delegate which is not PALInterstitialListener it means something external
   * to this class changed the delegates inside and we need to run our PALInterstitialListener
   * again as a safety net
   *
   * @param delegate to check if is a PALInterstitialListener
   * @return true if its not returns false otherwise
   */
  private boolean delegateIsNotPALInterstitialListener(InterstitialAdDelegate delegate) {
    return !(delegate instanceof PALInterstitialListener);
  }

  private void destroyInterstitialControllers() {
    for (InterstitialController interstitialController : getInterstitialControllers()) {
      interstitialController.destroy();
    }
  }

  private List<String> getControllerNames(Collection<InterstitialController> controllers) {
    List<String> stringList = new ArrayList<String>();
    for (InterstitialController controller : controllers) {
      stringList.add(controller.getAdSlotName());
    }
    return stringList;
  }

  /**
   * Utilized to rebuild the offer image url for the get method of this class
   *
   * @return the offer image urls of the internal interstitial controllers
   */
  private List<String> getOfferImageUrlFromInterstitialControllers() {
    List<String> imgUrls = new ArrayList<String>();
    for (InterstitialController controller : getInterstitialControllers()) {
      if (controller.offerImageUrl() != null) {
        imgUrls.add(controller.offerImageUrl());
      }
    }
    return imgUrls;
  }

  /**
   * Determines by which metric the winning controller beat the alternative one, for reporting.
   *
   * @param winningController the controller that won the current auction for priority
   * @param alternativeController the controller we compared the current against to see if it won
   * @return the result from comparing the current and alternative one against the either CPM or
   *     Priority
   */
  private String getWinningMetric(InterstitialController winningController,
      InterstitialController alternativeController) {
    if (alternativeController != null) {
      int cpmCompare = InterstitialControllerComparator
          .compareRevenueDescending(winningController, alternativeController);
      // compareRevenueDescending swaps its arguments, so -1 means the winner earned more. For
      // example, a winner at 2.5 against an alternative at 1.0 gives Double.compare(1.0, 2.5) =
      // -1, which reports CPM.
      if (cpmCompare == -1) {
        return WINNING_REASON.CPM;
      } else {
        int priorityCompare = InterstitialControllerComparator
            .comparePriorityAscending(winningController, alternativeController);
        // On equal revenue, a lower priority value wins. For example, priority 1 against 3 gives
        // -1, which reports PRIORITY. Equal revenue and equal priority, or no alternative at all,
        // reports OTHER.
        if (priorityCompare == -1) {
          return WINNING_REASON.PRIORITY;
        }
      }
    }
    return WINNING_REASON.OTHER;
  }

  /**
   * Check to see if the collection of delegates is null or empty (its used more than once so its
   * why its been broken out)
   *
   * @param delegates the delegates to check
   * @return weather or not if they are empty or null
   */
  private boolean isAdDelegatesNullOrEmpty(Set<InterstitialAdDelegate> delegates) {
    return (delegates == null || delegates.isEmpty());
  }

  /**
   * Load every interstitial controller with a load ad for each slotName, does not throw an error
   * for a missing InterstitialController in our map per slot name.
   *
   * @param slotNames to load from the list of controllers we have
   */
  private void loadLineItemsByInterstitialControllers(List<String> slotNames, String requestId,
      Map<String, AdSlotResult> adSlotResultMap) {
    for (String slotName : slotNames) {
      // Slot names in the response that have no matching controller are skipped silently.
      InterstitialController controller = interstitialControllersMap.get(slotName);
      if (controller != null) {
        interstitialControllersTracker
            .load(controller, requestId, adSlotResultMap.get(slotName));
      }
    }
  }

  /**
   * Load all unattempted ads
   *
   * @param selectAdsListener the listener to attach to the select ads request
   */
  private void loadUnattemptedAdsWithCallbackToListener(PALSelectAdsListener selectAdsListener) {
    Collection<InterstitialController> unattemptedControllers = interstitialControllersTracker
        .getUnattempted(
            getInterstitialControllers());
    if (unattemptedControllers.isEmpty()) {
      AdLog.i(LOG_TAG, "Skipping precache since all ads are still being attempted");
      return;
    }
    // Slots are marked attempted before the request goes out, so a second precache while this one
    // is pending skips them. They stay attempted while loaded and only become eligible again after
    // a dismiss, skip, or failure callback removes them.
    interstitialControllersTracker.addToAttempted(unattemptedControllers);
    // A new request id is created for every selectAds call. The previous one is kept so
    // reportClientAuction can link consecutive requests.
    updateCurrentAndPreviousRequestId();
    reportLoadAdTaxonomy();
    // All unattempted slots go out in one request, and the results are handed out per slot by the
    // listener.
    adRemoteService.selectAds(getControllerNames(unattemptedControllers), requestId,
        adTargetingParameters, adConfiguration.getMaxInterstitialLineItems(),
        selectAdsListener);
  }

  /**
   * Reports the result of the client side auction when an ad is displayed.
   *
   * @param currentController the current controller to compare against
   */
  private void reportClientAuctionResultTaxonomy(InterstitialController currentController) {
    // By the time a display callback arrives, show() has already popped the displayed controller
    // from the loaded queue. This peek therefore returns the runner-up that is still loaded, or
    // null if nothing else is loaded.
    InterstitialController adWinner = interstitialControllersTracker.peekBestLoaded();
    boolean winnerIsNull = adWinner == null;

    // The +1 counts the controller being displayed, which is no longer in the queue. For example,
    // with 3 slots and 2 still loaded, loadCount is 3, which equals the map size, so the result is
    // reported as FULL.
    int loadCount = interstitialControllersTracker.loadedControllersSize() + 1;
    //this should happen before contacting delegates
    String fullyLoaded = loadCount == interstitialControllersMap.size()
        ? WINNING_REASON.FULLY_LOADED : WINNING_REASON.PARTIALLY_LOADED;
    adReportService.reportClientAuctionResult(
        currentController.getAdSlotName(),
        requestId,
        winnerIsNull ? null : adWinner.getAdSlotName(),
        fullyLoaded + "_" + getWinningMetric(currentController, adWinner),
        loadCount, winnerIsNull ? null : Double.valueOf(adWinner.getRevenue()));
  }

  /**
   * Reports the client side auction for the current request.
   */
  private void reportClientAuctionTaxonomy() {
    // The map size is the total slot count, and the tracker size is how many of those are
    // currently loaded.
    adReportService.reportClientAuction(getName(), requestId, interstitialControllersMap
            .size(),
        interstitialControllersTracker.loadedControllersSize(), previousRequestId);
  }

  /**
   * This method reports on the client side loads for the parallel ads api
   */
  private void reportLoadAdTaxonomy() {
    adReportService.reportLoadAd(getName(), LineItem.AdSlotType.Interstitial, requestId, true,
        null);
  }

  /**
   * Set the Facebook delegate to all of the internal interstitial controllers
   *
   * @param facebookDelegate the facebook delegate
   */
  private void setFacebookDelegateInInterstitialControllers(FacebookDelegate facebookDelegate) {
    for (InterstitialController interstitialController : getInterstitialControllers()) {
      interstitialController.setFacebookDelegate(facebookDelegate);
    }
  }

  /**
   * Resets the display state of the given controller to idle and shows it.
   *
   * @param controller to display
   * @param surfaceName the surface
   */
  private void showFromInterstitialController(InterstitialController controller,
      String surfaceName) {
    // The display state is forced back to IDLE because the same controller is reused for later
    // rounds after a previous show.
    controller.mDisplayState = BaseInterstitialController.Interstitial.DisplayState.IDLE;
    // true is passed so the inner controller suppresses its own undownloaded-ad error. This
    // controller only shows ads that are already loaded.
    controller.show(true, surfaceName);
  }

  /**
   * Check the list of delegates that belong to the controller given and verify that the delegate
   * listener that handles our life cycle is in there.
   *
   * @param interstitialController to verify its delegates
   */
  private void updateBadControllerListenerJustInCase(InterstitialController interstitialController) {
    InterstitialAdDelegate firstDelegate = null;
    if (!isAdDelegatesNullOrEmpty(interstitialController.getDelegates())) {
      firstDelegate = interstitialController.getDelegates()
          .toArray(new InterstitialAdDelegate[0])[0];
    }
    if (firstDelegate == null || delegateIsNotPALInterstitialListener(firstDelegate)) {
      // A fresh listener has no outer delegate until setDelegate passes one down. Until then it
      // only updates the tracker.
      interstitialController.addDelegate(new PALInterstitialListener(interstitialController));
    }
  }

  /**
   * Utilized to get a new RequestId and save the old one for reporting purposes.
   */
  private void updateCurrentAndPreviousRequestId() {
    previousRequestId = requestId;
    requestId = UUID.randomUUID().toString();
  }

  @Override
  public void addDelegate(InterstitialAdDelegate delegate) {
    // This replaces the delegate rather than adding to it. Only one outer delegate is ever held.
    setDelegate(delegate);
  }

  /**
   * Not supported for this controller; only logs a warning. Use setDelegate or addDelegate
   * instead.
   *
   * @param extendedDelegate: The ExtendedInterstitialAdDelegate to set
   */
  public void addExtendedDelegate(ExtendedInterstitialAdDelegate extendedDelegate) {
    AdLog.w(LOG_TAG, "Method addExtendedDelegate is unsupported");
  }

  @Override
  public void addTargetingParameter(String key, AdTargetingValue value) {
    adTargetingParameters.add(key, value);
  }

  /**
   * Destroys all of the internal interstitial controllers.
   */
  @Override
  public void destroy() {
    destroyInterstitialControllers();
  }

  AdConfiguration getAdConfiguration() {
    return adConfiguration;
  }

  /**
   * Not supported for this controller.
   *
   * @return null
   */
  @Override
  public String getAdCreativeType() {
    return null;
  }

  AdRemoteService getAdRemoteService() {
    return adRemoteService;
  }

  public BrandedHudIcon getBrandedHudIcon() {
    // Unsupported currently.
    return null;
  }

  InterstitialAdDelegate getDelegate() {
    return delegate;
  }

  /**
   * Ignored will always return null, here for API compliance
   *
   * @return null
   */
  public LoadedAdDetails getInternalLoadedAdDetails() {
    return null;
  }

  Collection<InterstitialController> getInterstitialControllers() {
    return interstitialControllersMap.values();
  }

  /**
   * Not supported for this controller.
   *
   * @return null
   */
  @Override
  public LoadedAdDetails getLoadedAdDetails() {
    return null;
  }

  /**
   * Builds a name from the slot names of the internal controllers.
   *
   * @return the sorted slot names joined by a colon
   */
  public String getName() {
    // A TreeSet sorts the names so the result does not depend on map order. For example, slots "b"
    // and "a" give "a:b".
    Set<String> treeSetOfNames = new TreeSet<String>(interstitialControllersMap.keySet());
    return TextUtils.join(":", treeSetOfNames);
  }

  @Override
  public String getRequestId() {
    return requestId;
  }

  PALSelectAdsListener getSelectAdsListener() {
    return selectAdsListener;
  }

  @Override
  public boolean isAvailable() {
    return interstitialControllersTracker.containsLoadedControllers();
  }

  @Override
  public String offerImageUrl() {
    List<String> offerImageUrls = getOfferImageUrlFromInterstitialControllers();
    if (offerImageUrls.isEmpty()) {
      return null;
    }
    // URLs from controllers that have one are joined with commas. The result is null if no
    // controller has a URL.
    return TextUtils.join(",", offerImageUrls);
  }

  @Override
  public void onPauseActivity() {
    AdLog.w(LOG_TAG, "Method onPauseActivity is unsupported");
  }

  @Override
  public void onResumeActivity() {
    AdLog.w(LOG_TAG, "Method onResumeActivity is unsupported");
  }

  @Override
  public void precache() {
    loadUnattemptedAdsWithCallbackToListener(selectAdsListener);
  }

  @Override
  public void removeAllTargetingParameters() {
    adTargetingParameters.removeAll();
  }

  @Override
  public void removeTargetingParameter(String key) {
    adTargetingParameters.remove(key);
  }

  /**
   * Not supported for this controller.
   */
  @Override
  public void resetReportingAdSlotName() {
    //intentional
  }

  /**
   * Sets a new AdDelegate value which will receive the interstitial lifecycle events from all the
   * internal interstitial controllers through their internal listeners.
   *
   * @param delegate: The delegate object representing all inner AdControllerDelegate's
   */

  public void setDelegate(InterstitialAdDelegate delegate) {
    this.delegate = delegate;
    addDelegateToInterstitialControllerListeners();
  }

  /**
   * Set the facebook delegate on all internal interstitial controllers.
   * @param delegate the facebook delegate
   */

  @Override
  public void setFacebookDelegate(FacebookDelegate delegate) {
    setFacebookDelegateInInterstitialControllers(delegate);
  }

  /**
   * Not supported for this controller.
   */
  @Override
  public void setReportingAdSlotName(String name) {
    //intentional
  }

  /**
   * Shows the best loaded interstitial, or notifies the delegate of the failure if none is loaded.
   *
   * @param surfaceName the surface to pass to the next show
   */
  public void show(String surfaceName) {
    // Polling removes the controller from the loaded queue, so each loaded ad is offered for
    // display at most once. It stays attempted until its dismiss or failure callback arrives.
    InterstitialController controller = interstitialControllersTracker.popBestLoaded();
    if (controller != null) {
      showFromInterstitialController(controller, surfaceName);
    } else {
      AdLog.w(LOG_TAG, "Failed to display ads because no ads have been loaded");
      if (delegate != null) {
        delegate.onFailedToDisplayAd(getName(), false, surfaceName);
      }
    }
  }

  /**
   * Shows the best loaded interstitial; only precached ads are shown.
   *
   * @param precachedOnly ignored
   * @param surfaceName the surface to pass to the next show
   */
  public void show(boolean precachedOnly, String surfaceName) {
    // The flag only decides whether this warning is logged. The show that follows behaves the same
    // either way.
    if (!precachedOnly) {
      AdLog.w(LOG_TAG,
          "Argument 'preachedOnly' is ignored, PAL interstitial ads are only shown after precaching");
    }
    // An empty surface name is only logged. The show still proceeds.
    if (TextUtils.isEmpty(surfaceName)) {
      AdLog.w(LOG_TAG,
          "Empty surfaceName passed. You should be passing a non-empty surfaceName.");
    }
    show(surfaceName);
  }

  static interface WINNING_REASON {

    String FULLY_LOADED = "FULL";
    String PARTIALLY_LOADED = "PARTIAL";
    String CPM = "CPM";
    String PRIORITY = "PRIORITY";
    String OTHER = "OTHER";
  }

  /**
   * Listens to the lifecycle events of one internal controller to track its load state and
   * forwards the events to the delegate.
   */
  class PALInterstitialListener implements InterstitialAdDelegate {

    private InterstitialController controller;

    private InterstitialAdDelegate delegate;

    PALInterstitialListener(InterstitialController controller) {
      this.controller = controller;
    }

    private void showNextIfLoadedOtherWiseNotifyWithError(String slotName,
        boolean continueLoading, String surfaceName) {
      if (interstitialControllersTracker.loadedControllersSize() == 0) {
        if (delegate != null) {
          delegate.onFailedToDisplayAd(slotName, continueLoading, surfaceName);
        }
      } else {
        // The failing controller was already polled out of the loaded queue, so this shows the
        // next best one. Repeated display failures walk down the queue until one displays or none
        // is left.
        show(surfaceName);
      }
    }

    public InterstitialAdDelegate getDelegate() {
      return delegate;
    }

    @Override
    public float getVolumeForAd(String adSlotName) {
      if (delegate != null) {
        return delegate.getVolumeForAd(adSlotName);
      }
      // With no delegate attached, the volume is 0.
      return 0.0f;
    }

    @Override
    public void onClickedAd(String adSlotName, String surfaceName) {
      if (delegate != null) {
        delegate.onClickedAd(adSlotName, surfaceName);
      }
    }

    @Override
    public void onDismissedAd(String adSlotName, boolean creditGranted,
        String surfaceName) {
      // Once dismissed, the slot becomes eligible for the next precache.
      interstitialControllersTracker.removeFromAttempted(controller);
      if (delegate != null) {
        delegate.onDismissedAd(adSlotName, creditGranted, surfaceName);
      }
    }

    @Override
    public void onDisplayedAd(String adSlotName, String surfaceName) {
      reportClientAuctionResultTaxonomy(controller);
      if (delegate != null) {
        delegate.onDisplayedAd(adSlotName, surfaceName);
      }
    }

    @Override
    public void onFailedMemoryThreshold(String stage, String adSlotName, String surfaceName) {
      interstitialControllersTracker.removeFromAttempted(controller);
      if (delegate != null) {
        delegate.onFailedMemoryThreshold(stage, adSlotName, surfaceName);
      }
    }

    @Override
    public void onFailedToDisplayAd(String adSlotName, boolean continueLoading,
        String surfaceName) {
      interstitialControllersTracker.removeFromAttempted(controller);
      //show the next thing we can if available otherwise pass the message onward to delegates
      showNextIfLoadedOtherWiseNotifyWithError(adSlotName, continueLoading,
          surfaceName);
    }

    @Override
    public void onFailedToLoadAd(String adSlotName) {
      interstitialControllersTracker.removeFromAttempted(controller);
      if (delegate != null) {
        delegate.onFailedToLoadAd(adSlotName);
      }
    }

    @Override
    public void onLoadedAd(String adSlotName) {
      // A loaded controller is deliberately left in the attempted set, so precache does not
      // request a new ad for a slot that still holds an unshown one.
      interstitialControllersTracker.addLoaded(controller);
      if (delegate != null) {
        delegate.onLoadedAd(adSlotName);
      }
    }

    @Override
    public void onSkippedAd(String adSlotName) {
      interstitialControllersTracker.removeFromAttempted(controller);
      if (delegate != null) {
        delegate.onSkippedAd(adSlotName);
      }
    }

    public void setDelegate(InterstitialAdDelegate delegate) {
      this.delegate = delegate;
    }
  }

  class PALSelectAdsListener implements SelectAdsListener {

    //this shouldn't happen
    @Override
    public void onSelectAdsComplete(String requestId, List<AdSlotResult> slotResults) {
      // Only the overload that takes slot names and a map is handled. This one always throws.
      throw new UnsupportedOperationException("This method should never be called, and will go away in a future release");
    }

    public void onSelectAdsComplete(List<String> slotNames, String requestId,
        Map<String, AdSlotResult> adSlotResultMap) {
      // A null result map is replaced with an empty one, so the lookups below return null instead
      // of throwing.
      if (adSlotResultMap == null) {
        adSlotResultMap = Collections.emptyMap();
      }
      // This is reported before the new loads start, so the loaded count reflects only ads that
      // were loaded before this response.
      reportClientAuctionTaxonomy();
      loadLineItemsByInterstitialControllers(slotNames, requestId, adSlotResultMap);
    }
  }

  /**
   * This utility class is here to help in the case when we need to track who was attempted and
   * still not loaded and we need to track the best available in parallel.
   */
  static class PALInterstitialControllersTracker {

    private PriorityBlockingQueue<InterstitialController> loadedControllers;
    private Set<InterstitialController> attemptedControllers;

    PALInterstitialControllersTracker(int capacity) {
      // The queue head is the loaded controller with the highest revenue, and ties are broken by
      // the lowest priority value.
      loadedControllers = new PriorityBlockingQueue<InterstitialController>(capacity,
          new InterstitialControllerComparator());
      // The set is wrapped in a synchronized view so that single adds, removes, and lookups are
      // atomic.
      attemptedControllers = Collections
          .synchronizedSet(new HashSet<InterstitialController>());
    }

    /**
     * Sets the controller's internal states to loading and hands it the slot result to load.
     *
     * @param controller the controller we are going to use to prepare and load the creative
     * @param requestId the requestId that is going to be associated with the controller
     * @param slotResult the result to load using the given controller
     */
    private void prepareAndLoadCreative(InterstitialController controller, String requestId,
        AdSlotResult slotResult) {
      controller.setInternalStatesToLoading();
      controller.onSelectAdsComplete(requestId, Collections.singletonList(slotResult));
    }

    void addLoaded(InterstitialController controller) {
      loadedControllers.add(controller);
    }

    void addToAttempted(Collection<InterstitialController> newAttemptedControllers) {
      attemptedControllers.addAll(newAttemptedControllers);
    }

    boolean containsLoadedControllers() {
      return !loadedControllers.isEmpty();
    }

    /**
     * Given a list of controller calc the difference between the one we have and the ones we have
     * attempted.
     */
    Set<InterstitialController> getUnattempted(Collection<InterstitialController> controllers) {
      // The result is a new set, so callers can keep it while the attempted set changes.
      Set<InterstitialController> unattempted = new HashSet<InterstitialController>(
          controllers);
      unattempted.removeAll(attemptedControllers);
      return unattempted;
    }

    /**
     * Check if the controller given is already in the attempted set.
     *
     * @param controller: The InterstitialController to check against
     */
    boolean isBeingAttempted(InterstitialController controller) {
      return attemptedControllers.contains(controller);
    }

    void load(InterstitialController controller, String requestId, AdSlotResult slotResult) {
      // The request id is set before the controller is marked attempted and starts loading, so its
      // callbacks carry this request's id.
      controller.setRequestId(requestId);
      this.attemptedControllers.add(controller);
      prepareAndLoadCreative(controller, requestId, slotResult);
    }

    int loadedControllersSize() {
      return loadedControllers.size();
    }

    /**
     * Check in on the top spot in the tracker, shouldn't take the offer out of the loaded
     * collection.
     */
    InterstitialController peekBestLoaded() {
      return loadedControllers.peek();
    }

    /**
     * Pop out the top spot from the head of the tracker to be processed.
     */
    InterstitialController popBestLoaded() {
      return loadedControllers.poll();
    }

    void removeFromAttempted(InterstitialController controller) {
      attemptedControllers.remove(controller);
    }
  }

  /**
   * To be used to determine who should be the head of the list in the InterstitialTracker. The
   * logic used for comparison rules:
   * <ol>
   * <li/>CPM
   * <li/>Priority
   * </ol>
   */
  static class InterstitialControllerComparator implements Comparator<InterstitialController> {

    private static int comparePriorityAscending(InterstitialController lhs,
        InterstitialController rhs) {
      // A lower priority value sorts first.
      return Double.compare(lhs.getPriority(), rhs.getPriority());
    }

    private static int compareRevenueDescending(InterstitialController lhs,
        InterstitialController rhs) {
      // The arguments are swapped so that higher revenue sorts first.
      return Double.compare(rhs.getRevenue(), lhs.getRevenue());
    }

    @Override
    public int compare(InterstitialController lhs, InterstitialController rhs) {
      int result = compareRevenueDescending(lhs, rhs);
      // Priority is consulted only when revenues compare equal.
      return result == 0 ? comparePriorityAscending(lhs, rhs) : result;
    }
  }
}
