package com.talnolio.jdi;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.Mirror;
import com.sun.jdi.MonitorInfo;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps what the target VM hands out and unwraps what goes back to it. Threads, plain objects and
 * frames have wrappers; mirrors of other kinds (strings, arrays, classes, thread groups, locations,
 * local variables, monitor infos) pass as they are, so the debugger's type checks still hold.
 */
public final class JRWrapper {

  private JRWrapper() {
  }

  public static Value wrap(JRVirtualMachine vm, Value value) {
    return value instanceof ObjectReference ? wrap(vm, (ObjectReference) value) : value;
  }

  public static ObjectReference wrap(JRVirtualMachine vm, ObjectReference reference) {
    if (reference instanceof ThreadReference) {
      return wrap(vm, (ThreadReference) reference);
    }
    if (reference == null || reference instanceof JRMirror || !isPlainObject(reference)) {
      return reference;
    }
    return new JRObjectReference(vm, reference);
  }

  public static ThreadReference wrap(JRVirtualMachine vm, ThreadReference thread) {
    if (thread == null || thread instanceof JRThreadReference) {
      return thread;
    }
    return new JRThreadReference(vm, thread);
  }

  public static ThreadGroupReference wrap(JRVirtualMachine vm, ThreadGroupReference group) {
    return group;
  }

  public static Location wrap(JRVirtualMachine vm, Location location) {
    return location;
  }

  public static LocalVariable wrap(JRVirtualMachine vm, LocalVariable variable) {
    return variable;
  }

  /**
   * @param index the frame's index in its thread's unfiltered stack
   */
  public static StackFrame wrap(JRVirtualMachine vm, StackFrame frame, int index) {
    if (frame == null || frame instanceof JRStackFrame) {
      return frame;
    }
    return new JRStackFrame(vm, frame, index);
  }

  /**
   * The mirror that a wrapper holds, or the mirror itself when it is no wrapper.
   */
  @SuppressWarnings("unchecked")
  public static <T extends Mirror> T unwrap(T mirror) {
    return mirror instanceof JRMirror ? (T) ((JRMirror) mirror).underlying() : mirror;
  }

  public static List<Value> wrapValues(JRVirtualMachine vm, List<? extends Value> values) {
    List<Value> result = new ArrayList<>();
    for (Value value : values) {
      result.add(wrap(vm, value));
    }
    return result;
  }

  /**
   * @param start the first frame's index in its thread's unfiltered stack
   */
  public static List<StackFrame> wrapFrames(JRVirtualMachine vm, List<StackFrame> frames, int start) {
    List<StackFrame> result = new ArrayList<>();
    for (StackFrame frame : frames) {
      result.add(wrap(vm, frame, start + result.size()));
    }
    return result;
  }

  public static List<LocalVariable> wrapLocalVariables(JRVirtualMachine vm, List<LocalVariable> variables) {
    return new ArrayList<>(variables);
  }

  public static List<LocalVariable> unwrapLocalVariables(List<? extends LocalVariable> variables) {
    List<LocalVariable> result = new ArrayList<>();
    for (LocalVariable variable : variables) {
      result.add(unwrap(variable));
    }
    return result;
  }

  public static List<ObjectReference> wrapObjectReferences(JRVirtualMachine vm, List<ObjectReference> references) {
    List<ObjectReference> result = new ArrayList<>();
    for (ObjectReference reference : references) {
      result.add(wrap(vm, reference));
    }
    return result;
  }

  public static List<MonitorInfo> wrapMonitorInfos(JRVirtualMachine vm, List<MonitorInfo> monitors) {
    return new ArrayList<>(monitors);
  }

  private static boolean isPlainObject(ObjectReference reference) {
    return !(reference instanceof StringReference
        || reference instanceof ArrayReference
        || reference instanceof ClassObjectReference
        || reference instanceof ClassLoaderReference
        || reference instanceof ThreadGroupReference);
  }
}
