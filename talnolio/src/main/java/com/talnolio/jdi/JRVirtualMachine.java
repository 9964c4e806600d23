package com.talnolio.jdi;

import com.sun.jdi.ReferenceType;
import com.sun.jdi.VirtualMachine;
import com.talnolio.jdi.util.DebuggerIntegration;
import com.talnolio.jdi.util.StackFrameUtil;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps the debugger's connection to a target VM.
 */
public class JRVirtualMachine {
  private final VirtualMachine underlying;
  private final DebuggerIntegration debuggerIntegration = new DebuggerIntegration();
  private final List<WeakReference<JRThreadStateListener>> listeners = new CopyOnWriteArrayList<>();
  private volatile boolean rebelPresent;

  public JRVirtualMachine(VirtualMachine underlying) {
    this.underlying = underlying;
  }

  public VirtualMachine underlying() {
    return underlying;
  }

  public DebuggerIntegration getDebuggerIntegration() {
    return debuggerIntegration;
  }

  /**
   * Listeners are held weakly, so a wrapper that is no longer used is not kept alive.
   */
  public void registerThreadStateListener(JRThreadStateListener listener) {
    listeners.add(new WeakReference<>(listener));
  }

  /**
   * Tells every registered listener that threads may have run, for example after the debugger
   * resumed the whole VM.
   */
  public void threadStateMayHaveChanged() {
    for (WeakReference<JRThreadStateListener> reference : listeners) {
      JRThreadStateListener listener = reference.get();
      if (listener != null) {
        listener.threadStateMayHaveChanged();
      } else {
        listeners.remove(reference);
      }
    }
  }

  /**
   * Whether the target VM has loaded any of the tool's own classes. Once seen, the answer is kept.
   */
  public boolean isRebelPresent() {
    if (!rebelPresent) {
      for (ReferenceType type : underlying.allClasses()) {
        if (StackFrameUtil.isRebelType(type.name())) {
          rebelPresent = true;
          break;
        }
      }
    }
    return rebelPresent;
  }
}
