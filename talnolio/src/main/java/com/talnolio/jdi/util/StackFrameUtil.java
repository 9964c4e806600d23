package com.talnolio.jdi.util;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.Location;
import com.sun.jdi.StackFrame;
import com.talnolio.jdi.JRStackFrame;
import com.talnolio.jdi.JRVirtualMachine;

import java.util.ArrayList;
import java.util.List;

/**
 * The one place that decides which frames are the tool's own: frames whose declaring type lies
 * in the tool's packages.
 */
public final class StackFrameUtil {
  private static final String[] REBEL_PACKAGES = {"com.talnolio.", "org.zeroturnaround."};

  /** Set on a thread to have its frames counted and listed without filtering. */
  public static final ThreadLocal<Boolean> showUnfilteredFrames = ThreadLocal.withInitial(() -> Boolean.FALSE);

  private StackFrameUtil() {
  }

  public static boolean isRebelType(String typeName) {
    for (String prefix : REBEL_PACKAGES) {
      if (typeName.startsWith(prefix)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The frames without the tool's own. When wrapping, each kept frame keeps its index in the
   * unfiltered stack, and a frame that the tool's frames called gets the outermost of them as its
   * proxy frame.
   */
  public static List<StackFrame> filter(JRVirtualMachine vm, List<StackFrame> frames, boolean wrap) {
    List<StackFrame> result = new ArrayList<>();
    for (int i = 0; i < frames.size(); i++) {
      StackFrame frame = frames.get(i);
      if (isRebelType(frame.location().declaringType().name())) {
        continue;
      }
      if (!wrap) {
        result.add(frame);
        continue;
      }
      int caller = i + 1;
      while (caller < frames.size() && isRebelType(frames.get(caller).location().declaringType().name())) {
        caller++;
      }
      StackFrame proxyFrame = caller > i + 1 ? frames.get(caller - 1) : null;
      result.add(new JRStackFrame(vm, frame, i, proxyFrame));
    }
    return result;
  }

  /**
   * Code that the tool generates into a method has no line numbers. For such a location this
   * gives the first location after it that has one, else the location itself.
   */
  public static Location findFirstNonGeneratedLocation(Location location) {
    if (location == null || location.lineNumber() >= 0) {
      return location;
    }
    try {
      for (Location candidate : location.method().allLineLocations()) {
        if (candidate.codeIndex() >= location.codeIndex() && candidate.lineNumber() >= 0) {
          return candidate;
        }
      }
    } catch (AbsentInformationException e) {
      // no line information at all
    }
    return location;
  }
}
