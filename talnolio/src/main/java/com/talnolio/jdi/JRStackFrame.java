/*
 * Wraps a JDI StackFrame so that callers receive wrapper objects for values, variables, locations
 * and threads, while each call goes to an underlying frame that may be re-fetched. Each frame
 * remembers its thread, its index and the debugger integration's invoke count at creation. When
 * that count later grows, underlying() replaces the stored frame with thread.frame(index). An
 * optional proxy frame is kept apart from the real frame and is preferred by getTargetFrame, which
 * JRThreadReference.popFrames uses. Arguments passed down are unwrapped first, and results are
 * wrapped again.
 */
package com.talnolio.jdi;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.DebuggerIntegration;
import com.talnolio.jdi.util.StackFrameUtil;
import com.talnolio.jdi.util.log.Logger;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JRStackFrame extends JRMirror implements StackFrame {
  private static final Logger log = Logger.getLogger("StackFrame");
 
  /**
   * Read by reflection from the JDI implementation's "id" field; it stays -1 when that field is
   * missing or unreadable.
   */
  private final long id;
  private final int index;
  private final ThreadReference thread;
  private volatile StackFrame proxyFrame;

  private volatile StackFrame underlying;
  /**
   * -1 when there is no debugger integration; underlying() compares the current count against this
   * to decide whether to refetch.
   */
  private volatile int invokeCount;

  public JRStackFrame(JRVirtualMachine virtualMachine, StackFrame underlying, int index) {
    super(virtualMachine, underlying);
    
    if (log.isEnabled()) {
      log.log("AAA JRStackFrame() index=" + index);
    }

    this.index = index;
    this.thread = underlying.thread();
    this.underlying = underlying;

    DebuggerIntegration di = virtualMachine.getDebuggerIntegration();
    this.invokeCount = di != null ? di.getInvokeCount() : -1;

    long idvalue = -1L;
    try {
      // getDeclaredField sees only fields declared directly on the runtime class, not inherited
      // ones, so any other layout throws and id remains -1.
      Field idField = underlying.getClass().getDeclaredField("id");
      idField.setAccessible(true);
      idvalue = idField.getLong(underlying);
    } catch (Exception ex) {
      // not logged for IDE types 2 and 5
      if (Configuration.getInstance().getIDEType() != 2
              && Configuration.getInstance().getIDEType() != 5) {
        log.error(ex);
      }
    }
    this.id = idvalue;
  }

  // separate "real" frame and "context" frame
  public JRStackFrame(JRVirtualMachine virtualMachine, StackFrame underlying, int index, StackFrame proxyFrame) {
    this(virtualMachine, underlying, index);
    // Assigned after the delegated constructor has run, so that constructor always sees proxyFrame
    // as null.
    this.proxyFrame = proxyFrame;
  }

  public StackFrame getTargetFrame() {
    if (log.isEnabled()) {
      log.log("AAA getTargetFrame()");
    }

    // Falls back to the possibly refreshed real frame when no proxy frame was given.
    return proxyFrame != null ? proxyFrame : underlying();
  }

  /**
   * @return underlying instance of the {@link StackFrame} according to debugger context
   */
  @Override
  public StackFrame underlying() {
    // The lock makes the count check, the refetch and the count update one step, so concurrent
    // callers cannot both refetch or see a new frame paired with an old count.
    synchronized (this) { // block access to underlying context and frame
      DebuggerIntegration di = jrVirtualMachine().getDebuggerIntegration();
      // Example: created at count 3, the count is now 5 and index is 2, so frame 2 is fetched
      // again and invokeCount becomes 5; an index of -1 never triggers a refetch.
      if (di != null && di.getInvokeCount() > invokeCount && index > -1) {
        try {
          this.underlying = thread.frame(index);
        } catch (IncompatibleThreadStateException e) {
          // ignore, keep the previous frame
        }
        // Updated even when the refetch failed, so the previous frame is kept and no retry happens
        // until the count rises again.
        invokeCount = di.getInvokeCount();
      }

      return underlying;
    }
  }

  @Override
  public List<Value> getArgumentValues() {    
    return JRWrapper.wrapValues(jrVirtualMachine(), underlying().getArgumentValues());
  }

  @Override
  public Value getValue(LocalVariable variable) {
    if (log.isEnabled()) {
      log.log("AAA getValue() " + variable);
    }

    return JRWrapper.wrap(jrVirtualMachine(), underlying().getValue(JRWrapper.unwrap(variable)));
  }

  @Override
  public Map<LocalVariable, Value> getValues(List<? extends LocalVariable> variables) {
    List<? extends LocalVariable> unwrapped = JRWrapper.unwrapLocalVariables(variables);
    Map<LocalVariable, Value> map = underlying().getValues(unwrapped);
    // A new map is filled with wrapped keys and values instead of returning the underlying map.
    Map<LocalVariable, Value> result = new HashMap<LocalVariable, Value>();
    for (Map.Entry<LocalVariable, Value> e : map.entrySet()) {
      result.put(
        JRWrapper.wrap(jrVirtualMachine(), e.getKey()),
        JRWrapper.wrap(jrVirtualMachine(), e.getValue())
      );
    }
    return result;
  }


  @Override
  public Location location() {

    // The raw location is passed through StackFrameUtil.findFirstNonGeneratedLocation before
    // wrapping, so the result may differ from the underlying frame's own location.
    return JRWrapper.wrap(jrVirtualMachine(),
            StackFrameUtil.findFirstNonGeneratedLocation(underlying().location()));
  }

  @Override
  public void setValue(LocalVariable variable, Value value) throws InvalidTypeException, ClassNotLoadedException {
    underlying().setValue(JRWrapper.unwrap(variable), JRWrapper.unwrap(value));
  }
  
  @Override
  public ObjectReference thisObject() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().thisObject());
  }

  @Override
  public ThreadReference thread() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().thread());
  }

  @Override
  public LocalVariable visibleVariableByName(String name) throws AbsentInformationException {
    if (log.isEnabled()) {
      log.log("AAA visibleVariableByName() index=" + index + " name=" + name);
      // The Throwable is never thrown; logging it records the current call stack.
      log.error(new Throwable("AAA mock visibleVariableByName"));
    }

    LocalVariable w = JRWrapper.wrap(jrVirtualMachine(), underlying().visibleVariableByName(name));

    if (log.isEnabled()) {
      log.log("AAA vvbn returning " + w); 
    }

    return w;
  }

  @Override
  public List<LocalVariable> visibleVariables() throws AbsentInformationException {
    return JRWrapper.wrapLocalVariables(jrVirtualMachine(), underlying().visibleVariables());
  }
}
