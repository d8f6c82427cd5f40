/*
 * Per-frame latch that lets a transport button fire once per press. beginFrame must be called each
 * frame before consumePressed. A first press returns true. If the mouse is still down, the id
 * becomes the active press, and later calls return false until release. The release frame is then
 * owned, which swallows every other press that frame. Any id still reported pressed is suppressed
 * until it reports not pressed.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import java.util.Objects;

final class TimelineTransportClickLatch {
  private String activePressId;
  private boolean releaseFrameOwned;
  private boolean suppressPressedUntilClear;
  private String suppressedPressId;

  void beginFrame() {
    releaseFrameOwned = false;
  }

  boolean consumePressed(String id, boolean pressed, boolean anyMouseDown) {
    // While suppressed, calls return false; the suppression clears only when the same id reports
    // not pressed.
    if (suppressPressedUntilClear) {
      if (!pressed && Objects.equals(id, suppressedPressId)) {
        suppressPressedUntilClear = false;
      }
      return false;
    }
    if (releaseFrameOwned) {
      if (pressed) {
        suppressPressedUntilClear = true;
        suppressedPressId = id;
      }
      return false;
    }
    // While one button holds the press, other ids are ignored. The owner ends the press once no
    // mouse button is down.
    if (activePressId != null) {
      if (!activePressId.equals(id)) {
        return false;
      }
      if (!anyMouseDown) {
        activePressId = null;
        releaseFrameOwned = true;
        if (pressed) {
          suppressPressedUntilClear = true;
          suppressedPressId = id;
        }
      }
      return false;
    }
    if (!pressed) {
      return false;
    }
    // A press seen with no mouse button down fires once, then stays suppressed until that id
    // reports released.
    if (anyMouseDown) {
      activePressId = id;
    } else {
      suppressPressedUntilClear = true;
      suppressedPressId = id;
    }
    return true;
  }

  void releaseIfNoMouseDown(boolean anyMouseDown) {
    if (!anyMouseDown) {
      activePressId = null;
    }
  }

  void reset() {
    activePressId = null;
    releaseFrameOwned = false;
    suppressPressedUntilClear = false;
  }

  boolean hasActivePress() {
    return activePressId != null || releaseFrameOwned;
  }

  String activePressIdForDiagnostics() {
    return activePressId;
  }
}
