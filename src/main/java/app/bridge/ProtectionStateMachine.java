/*
 * Combines an enabled switch with pending and requested flags to decide whether protection should
 * hold. Each call takes the caller's paused or protect input and returns that decision; while
 * disabled, the input passes straight through.
 */
package app.bridge;

public final class ProtectionStateMachine {
  public boolean active;
  public boolean enabled;
  public boolean pending;
  public boolean requested;

  public final boolean setEnabled(boolean nextEnabled, boolean paused) {
    final boolean result;
    if (nextEnabled) {
      if (!enabled) pending = paused;
      enabled = true;
      result = resolve(paused);
    } else if (enabled) {
      if (!active && paused) pending = true;
      enabled = false;
      // Disabling returns pending once and then clears it. A pause seen while inactive therefore
      // still yields true on this call.
      result = pending;
      pending = false;
      active = false;
    } else {
      result = paused;
    }
    return result;
  }

  public final boolean resolve(boolean protect) {
    final boolean result;
    if (!enabled) {
      result = protect;
    } else {
      if (!active && protect) {
        pending = true;
      }
      // Protection holds while a request is pending or none is requested.
      result = pending || !requested;
      // active is set only when protection comes from no request rather than from a pending one.
      // With requested=false and pending=false, the result is true and active becomes true.
      active = result && !pending;
    }
    return result;
  }
}
