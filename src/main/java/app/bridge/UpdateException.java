package app.bridge;

// Thrown when an update cannot be completed; carries a detail string.
public final class UpdateException extends Exception
  {

    public final String  detail;

    public UpdateException (String detail)
      {
        // The message is always the same; the specifics travel only in detail.
        super ("Update could not be completed.");
        this. detail = detail;
      }

  }
