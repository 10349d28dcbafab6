package app.bridge;

import android.webkit.SafeBrowsingResponse;

// Sends the user back to safety after a Safe Browsing hit.
public abstract class SafeBrowsingHelper
{

  public static
  void returnToSafety(SafeBrowsingResponse response)
    {
      // Passing true also sends a report, besides leaving the page.
      response.backToSafety(true);
    }

}
