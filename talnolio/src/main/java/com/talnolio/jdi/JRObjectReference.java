/*
 * Forwards every ObjectReference call to the wrapped object of the target VM. Objects and threads
 * coming back go through JRWrapper.wrap, so they share this wrapper's JRVirtualMachine. Values and
 * threads going in go through JRWrapper.unwrap, so the VM receives its own mirrors. invokeMethod
 * also counts the invocation in the shared DebuggerIntegration and notifies the VM's thread-state
 * listeners.
 */
package com.talnolio.jdi;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.Field;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.InvocationException;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Type;
import com.sun.jdi.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps an object of the target VM, wrapping the values it hands out and unwrapping those it is
 * given.
 */
public class JRObjectReference extends JRMirror implements ObjectReference {

  public JRObjectReference(JRVirtualMachine virtualMachine, ObjectReference reference) {
    super(virtualMachine, reference);
  }

  @Override
  public ObjectReference underlying() {
    // The cast holds because the only constructor takes an ObjectReference.
    return (ObjectReference) super.underlying();
  }

  @Override
  public Type type() {
    return underlying().type();
  }

  @Override
  public ReferenceType referenceType() {
    return underlying().referenceType();
  }

  @Override
  public Value getValue(Field field) {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().getValue(field));
  }

  @Override
  public Map<Field, Value> getValues(List<? extends Field> fields) {
    // Only the values are wrapped; the Field keys go back as the VM gave them, in a fresh HashMap.
    Map<Field, Value> result = new HashMap<>();
    for (Map.Entry<Field, Value> e : underlying().getValues(fields).entrySet()) {
      result.put(e.getKey(), JRWrapper.wrap(jrVirtualMachine(), e.getValue()));
    }
    return result;
  }

  @Override
  public void setValue(Field field, Value value) throws InvalidTypeException, ClassNotLoadedException {
    // A wrapper given back as the new value is unwrapped, so the VM receives its own mirror.
    underlying().setValue(field, JRWrapper.unwrap(value));
  }

  /**
   * The invoked method runs the thread, so the frames read before are stale: the invocation is
   * counted for the frame wrappers, and the thread's listeners are told.
   */
  @Override
  public Value invokeMethod(ThreadReference thread, Method method, List<? extends Value> arguments, int options)
      throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException {
    // The arguments are copied, unwrapped, into a new list, and the caller's list is left as it
    // was.
    List<Value> unwrapped = new ArrayList<>();
    for (Value argument : arguments) {
      unwrapped.add(JRWrapper.unwrap(argument));
    }
    // The count and the listener call sit in finally, so they happen even when the invocation
    // throws.
    try {
      return JRWrapper.wrap(jrVirtualMachine(), underlying().invokeMethod(JRWrapper.unwrap(thread), method, unwrapped, options));
    } finally {
      jrVirtualMachine().getDebuggerIntegration().invoked();
      jrVirtualMachine().threadStateMayHaveChanged();
    }
  }

  @Override
  public void disableCollection() {
    underlying().disableCollection();
  }

  @Override
  public void enableCollection() {
    underlying().enableCollection();
  }

  @Override
  public boolean isCollected() {
    return underlying().isCollected();
  }

  @Override
  public long uniqueID() {
    return underlying().uniqueID();
  }

  @Override
  public List<ThreadReference> waitingThreads() throws IncompatibleThreadStateException {
    List<ThreadReference> result = new ArrayList<>();
    for (ThreadReference thread : underlying().waitingThreads()) {
      result.add(JRWrapper.wrap(jrVirtualMachine(), thread));
    }
    return result;
  }

  @Override
  public ThreadReference owningThread() throws IncompatibleThreadStateException {
    // When no thread owns the monitor the result is null, and wrap passes null through unchanged.
    return JRWrapper.wrap(jrVirtualMachine(), underlying().owningThread());
  }

  @Override
  public int entryCount() throws IncompatibleThreadStateException {
    return underlying().entryCount();
  }

  @Override
  public List<ObjectReference> referringObjects(long maxReferrers) {
    // Each referrer is wrapped like any other returned object, so strings, arrays and class
    // objects stay unwrapped.
    return JRWrapper.wrapObjectReferences(jrVirtualMachine(), underlying().referringObjects(maxReferrers));
  }
}
