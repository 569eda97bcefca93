/*
 * Subscription states, each with its hyphenated event name and a canReport flag that is true only
 * for SUBSCRIBE_SUCCESS and UNSUBSCRIBE_PENDING; toString gives the event name.
 */
package com.zentera.webload.reporter.services.aws;

public enum SubscriptionEvent {
  INITIALIZED("initialized", false),
  SUBSCRIBE_SUCCESS("subscribe-success", true),
  UNSUBSCRIBE_PENDING("unsubscribe-pending", true),
  UNSUBSCRIBE_SUCCESS("unsubscribe-success", false),
  SUBSCRIBE_FAIL("subscribe-fail", false);

  private final String eventName;
  private final boolean canReport;

  public boolean canReport() {
    return canReport;
  }

  SubscriptionEvent(String eventName, boolean canReport) {
    this.eventName = eventName;
    this.canReport = canReport;
  }

  /**
   * "unsubscribe-pending" maps to UNSUBSCRIBE_PENDING; unknown text makes valueOf throw
   * IllegalArgumentException.
   */
  public static SubscriptionEvent fromStatus(String status) {
    // Convert incoming string to uppercase and replace hyphens with underscores
    return SubscriptionEvent.valueOf(status.toUpperCase().replace("-", "_"));
  }

  public String getEventName() {
    return eventName;
  }

  @Override
  public String toString() {
    return eventName; // Return the actual event name when printing
  }
}
