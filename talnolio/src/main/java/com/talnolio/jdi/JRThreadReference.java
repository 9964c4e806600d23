/*
 * Wraps a JDI ThreadReference and, when Rebel stack frames are to be hidden and Rebel is present
 * in the target VM, serves a filtered view of the call stack. The filtered list comes from
 * StackFrameUtil.filter over underlying().frames() and is cached in cachedFrames. Suspend, resume,
 * stop, forceEarlyReturn and popFrames clear that cache before acting, and the instance registers
 * itself with the virtual machine as a thread-state listener so the cache can also be cleared from
 * outside. In filtered mode, frame, frameCount and frames(start, length) all index into the same
 * filtered list, so their indices agree; otherwise they delegate directly.
 */
package com.talnolio.jdi;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.MonitorInfo;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.StackFrameUtil;
import com.talnolio.jdi.util.StopWatch;
import com.talnolio.jdi.util.StopWatchImpl;
import com.talnolio.jdi.util.VmUtil;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class JRThreadReference extends JRObjectReference implements ThreadReference,  JRThreadStateListener {
  private static final Logger log = Logger.getLogger("tr");

  /**
   * Filtered frames from the last computation; null means the cache must be rebuilt. Volatile so
   * that a clear on one thread is seen by readers on another.
   */
  private volatile List<StackFrame> cachedFrames;

  public JRThreadReference(JRVirtualMachine virtualMachine, ThreadReference reference) {
    super(virtualMachine, reference);

    log.log("AAA JRThreadReference()");

    // Registered during construction so that threadStateMayHaveChanged can clear cachedFrames from
    // outside this class.
    virtualMachine.registerThreadStateListener(this);
  }

  @Override
  public void threadStateMayHaveChanged() {
    cachedFrames = null;
  }

  @Override
  public ThreadReference underlying() {
    return (ThreadReference) super.underlying();
  }

  /////////////////////////////////////// delegate //////////////////////////////////////

  @Override
  public ObjectReference currentContendedMonitor() throws IncompatibleThreadStateException {
    return JRWrapper.wrap(jrVirtualMachine(),
            underlying().currentContendedMonitor());
  }

  @Override
  public void forceEarlyReturn(Value value) throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException {
    threadStateMayHaveChanged();
    underlying().forceEarlyReturn(JRWrapper.unwrap(value));
  }

  @Override
  public StackFrame frame(int index) throws IncompatibleThreadStateException {
    if (log.isEnabled()) {
      log.log("AAA frame() index=" + index);
    }

    StopWatch sw = StopWatchImpl.create("JRThreadReference#frame");
    try {
      // In filtered mode the index refers to the filtered list, so frame(i) matches element i of
      // frames(); frames(index, 1) itself falls back to the raw stack when showUnfilteredFrames is
      // set.
      if (Configuration.getInstance().hideRebelStackFrames() && jrVirtualMachine().isRebelPresent()) {
        // Throws IndexOutOfBoundsException when index lies outside the filtered list.
        return frames(index, 1).get(0);
      } else {
        return JRWrapper.wrap(jrVirtualMachine(), underlying().frame(index), index);
      }
    } finally {
      sw.stop();
    }
  }

  @Override
  public int frameCount() throws IncompatibleThreadStateException {
    if (log.isEnabled()) {
      log.log("AAA frameCount()");
      log.error(new Throwable("AAA mock frameCount"));
    }

    StopWatch sw = StopWatchImpl.create("JRThreadReference#frameCount");
    try {
      if (shouldFilterFrameCount()) {
        // The count is the size of the filtered list, so it equals frames().size() in the same
        // mode.
        List<StackFrame> unwrappedStackFrames = frameCountInternal();
        if (unwrappedStackFrames != null) {
          int ret = unwrappedStackFrames.size();
          if (log.isEnabled()) {
            log.log("AAA frameCount A returning " + ret);
          }
          return ret;
        }
      }

      int ret = underlying().frameCount();
      if (log.isEnabled()) {
        log.log("AAA frameCount B returning " + ret);
      }

      return ret;
    } finally {
      sw.stop();
    }
  }

  private boolean shouldFilterFrameCount() {
    return Configuration.getInstance().hideRebelStackFrames()
            && jrVirtualMachine().isRebelPresent()
            && !StackFrameUtil.showUnfilteredFrames.get();
  }

  private List<StackFrame> frameCountInternal() throws IncompatibleThreadStateException {
    // an InternalError here yields null, so the caller falls back to the unfiltered count
    try {
      // Passes false because only the size is needed, so the returned frames are not wrapped.
      return framesInternal(false);
    } catch (InternalError e) {
      log.log("failed to get stack frame count:");
      log.error(e);
      return null;
    } finally {
      // Clearing in finally ensures the unwrapped list cached by this call is never served to
      // frames(), which expects wrapped frames.
      threadStateMayHaveChanged();
    }
  }

  @Override
  public List<StackFrame> frames() throws IncompatibleThreadStateException {
  
    if (log.isEnabled()) {
      log.log("AAA frames()");
    }

    StopWatch sw = StopWatchImpl.create("JRThreadReference#frames");
    try {
      if (Configuration.getInstance().hideRebelStackFrames() && jrVirtualMachine().isRebelPresent()
              && !StackFrameUtil.showUnfilteredFrames.get()) {
        return framesInternal(true);
      } else {
        return JRWrapper.wrapFrames(jrVirtualMachine(), underlying().frames(), 0);
      }
    } finally {
      sw.stop();
    }
  }

  private List<StackFrame> framesInternal(boolean wrapReturnedFrames) throws IncompatibleThreadStateException {
    // The volatile field is read once into a local, so a concurrent clear cannot make it null
    // between the check and the return.
    List<StackFrame> result = cachedFrames;

    if (result == null) {
      // Only the first call after a clear pays for fetching and filtering the stack.
      List<StackFrame> frames = underlying().frames();

      result = StackFrameUtil.filter(jrVirtualMachine(), frames, wrapReturnedFrames);
      cachedFrames = result;
    }

    // Returns a copy so that callers can change their list without altering the cache.
    return new ArrayList<StackFrame>(result);
  }

  @Override
  public List<StackFrame> frames(int start, int length) throws IncompatibleThreadStateException {
    if (log.isEnabled()) {
      log.log("AAA frames() start=" + start + " length=" + length);
    }

    if (StackFrameUtil.showUnfilteredFrames.get()
            || !Configuration.getInstance().hideRebelStackFrames()
            || !jrVirtualMachine().isRebelPresent()) {
      // start is passed on as the base index for the wrapped frames.
      return JRWrapper.wrapFrames(jrVirtualMachine(), underlying().frames(start, length), start);
    }

    List<StackFrame> allFrames = frames();
    // An empty filtered list rejects every start, including 0.
    if (start < 0 || start >= allFrames.size()) {
      throw new IndexOutOfBoundsException("Invalid index of stack frames given");
    }
    
    if (length < 0) {
      // A negative length means "to the end": with 10 frames, start 3 and length -1, length
      // becomes 7 and end becomes 10.
      length = allFrames.size() - start;
    }

    int end = start + length;

    // Example: with 10 frames, start 8 and length 5, end is 13, so this throws rather than
    // returning a shorter list.
    if (end > allFrames.size()) {
      throw new IndexOutOfBoundsException("Invalid index of stack frames given");
    }

    // The subList view is copied so that the result does not share storage with the list it was
    // cut from.
    return new ArrayList<StackFrame>(allFrames.subList(start, end));
  }

  @Override
  public void interrupt() {
    underlying().interrupt();
  }

  @Override
  public boolean isAtBreakpoint() {
    return underlying().isAtBreakpoint();
  }

  @Override
  public boolean isSuspended() {
    return underlying().isSuspended();
  }

  @Override
  public String name() {
    StopWatch sw = StopWatchImpl.create("JRThreadReference#name");
    try {
      return underlying().name();
    } finally {
      sw.stop();
    }
  }

  @Override
  public List<ObjectReference> ownedMonitors() throws IncompatibleThreadStateException {
    return JRWrapper.wrapObjectReferences(jrVirtualMachine(), underlying().ownedMonitors());
  }

  @Override
  public List<MonitorInfo> ownedMonitorsAndFrames() throws IncompatibleThreadStateException {
    return JRWrapper.wrapMonitorInfos(jrVirtualMachine(), underlying().ownedMonitorsAndFrames());
  }

  @Override
  public void popFrames(StackFrame frame) throws IncompatibleThreadStateException {
    threadStateMayHaveChanged();

    StackFrame target = null;
    // When popToProxyFrame() is true and the frame resolves to a JRStackFrame, the pop targets
    // that frame's proxy frame if one is set, otherwise its current real frame.
    if (VmUtil.popToProxyFrame()) {
      StackFrame sf = JRWrapperProxy.up(frame);
      if (sf instanceof JRStackFrame) {
        target = ((JRStackFrame) sf).getTargetFrame();
      }
    }

    if (target == null) {
      // Used when proxy popping is off or no JRStackFrame was found; the frame is unwrapped to its
      // JDI frame.
      target = JRWrapper.unwrap(frame);
    }

    underlying().popFrames(target);
  }

  @Override
  public void resume() {
    threadStateMayHaveChanged();

    if (log.isEnabled()) {
      // name() and suspendCount() run before the resume, so the logged count is the one held
      // before resuming.
      log.log("resume thread " + name() + " " + suspendCount());
    }

    underlying().resume();
  }

  @Override
  public int status() {
    return underlying().status();
  }

  @Override
  public void stop(ObjectReference throwable) throws InvalidTypeException {
    threadStateMayHaveChanged();
    underlying().stop(JRWrapper.unwrap(throwable));
  }

  @Override
  public void suspend() {
    if (log.isEnabled()) {
      log.log("AAA suspend()");
    }

    // The cache is cleared before suspending, so the next frames() call rebuilds the list from the
    // newly suspended stack.
    threadStateMayHaveChanged();
    underlying().suspend();
  }

  @Override
  public int suspendCount() {
    return underlying().suspendCount();
  }

  @Override
  public ThreadGroupReference threadGroup() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().threadGroup());
  }

}
