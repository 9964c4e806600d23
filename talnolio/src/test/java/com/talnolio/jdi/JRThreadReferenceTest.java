/*
 * Launches jditarget.Target in a new VM, stops its thread at the breakpoint in work(), wraps that
 * thread once, and checks what the wrapper shows against the raw thread. Relay counts as the
 * tool's frame because its package starts with com.talnolio. The tests share the VM, the thread
 * and the wrapper, and they run in the given order, because the later ones pop a frame and resume
 * the thread, which changes the stack for the rest.
 */
package com.talnolio.jdi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.ClassType;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.LaunchingConnector;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.StackFrameUtil;
import com.talnolio.jdi.util.VmUtil;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jditarget.Target;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Runs jditarget.Target under the debugger, stopped in work() that com.talnolio...Relay called:
 * the unwrapped stack is work, Relay.call, run, main. Its second stop is in work() that a lambda
 * called: work, lambda$run$0, the lambda class's run, run, main.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JRThreadReferenceTest {
  private static VirtualMachine vm;
  private static ThreadReference thread;
  private static JRThreadReference wrapped;

  @BeforeAll
  static void stopInWork() throws Exception {
    // The launched VM starts suspended; the class-prepare request lets the breakpoint be set once
    // Target is loaded.
    LaunchingConnector connector = Bootstrap.virtualMachineManager().defaultConnector();
    Map<String, Connector.Argument> arguments = connector.defaultArguments();
    arguments.get("main").setValue(Target.class.getName());
    arguments.get("options").setValue("-cp " + Paths.get(Target.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
    vm = connector.launch(arguments);
    ClassPrepareRequest prepare = vm.eventRequestManager().createClassPrepareRequest();
    prepare.addClassFilter(Target.class.getName());
    prepare.enable();
    ClassType target = (ClassType) next(ClassPrepareEvent.class).referenceType();
    BreakpointRequest breakpoint = vm.eventRequestManager().createBreakpointRequest(target.methodsByName("work").get(0).location());
    // Only the thread that hits the breakpoint is suspended.
    breakpoint.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
    breakpoint.enable();
    // next left the class-prepare event set suspended, so the VM is resumed here so that it can
    // reach work().
    vm.resume();
    thread = next(BreakpointEvent.class).thread();
    wrapped = new JRThreadReference(new JRVirtualMachine(vm), thread);
  }

  @AfterAll
  static void exit() {
    vm.exit(0);
  }

  /**
   * Takes event sets until one holds an event of the given type, resuming the sets it skips. The
   * matching set is not resumed, so a thread stopped at the breakpoint stays suspended. Each wait
   * lasts up to 20000 ms and fails on timeout.
   */
  private static <T extends Event> T next(Class<T> type) throws InterruptedException {
    while (true) {
      EventSet events = vm.eventQueue().remove(20000);
      assertNotNull(events, "no event from the debugged VM");
      for (Event event : events) {
        if (type.isInstance(event)) {
          return type.cast(event);
        }
      }
      events.resume();
    }
  }

  /**
   * Only method names are kept, so raw and wrapped frames can be compared as plain lists.
   */
  private static List<String> methods(List<StackFrame> frames) {
    List<String> names = new ArrayList<>();
    for (StackFrame frame : frames) {
      names.add(frame.location().method().name());
    }
    return names;
  }

  @Test
  @Order(1)
  void framesLeaveTheToolsFrameOut() throws Exception {
    // The raw stack keeps Relay.call and the wrapper leaves it out; frameCount and frame(i) count
    // the filtered list, so frame(1) is run.
    assertEquals(List.of("work", "call", "run", "main"), methods(thread.frames()));
    assertEquals(List.of("work", "run", "main"), methods(wrapped.frames()));
    assertEquals(3, wrapped.frameCount());
    assertEquals("run", wrapped.frame(1).location().method().name());
  }

  @Test
  @Order(2)
  void hidingOffShowsEveryFrame() throws Exception {
    // Configuration reads this property on each call, so the existing wrapper stops hiding at
    // once.
    System.setProperty(Configuration.PROPERTY_HIDE_REBEL_FRAMES, "false");
    try {
      assertEquals(List.of("work", "call", "run", "main"), methods(wrapped.frames()));
      assertEquals(4, wrapped.frameCount());
      assertEquals("call", wrapped.frame(1).location().method().name());
    } finally {
      System.clearProperty(Configuration.PROPERTY_HIDE_REBEL_FRAMES);
    }
  }

  @Test
  @Order(2)
  void framesFromAStartKeepTheirPlaceAfterAnInvocation() throws Exception {
    System.setProperty(Configuration.PROPERTY_HIDE_REBEL_FRAMES, "false");
    try {
      // With hiding off, frames(2, 2) gives unfiltered indices 2 and 3, run and main. invokeMethod
      // runs the thread, which invalidates raw frames read before it, yet these wrappers must
      // still answer afterwards.
      List<StackFrame> frames = wrapped.frames(2, 2);
      ObjectReference target = frames.get(0).thisObject();
      target.invokeMethod(wrapped, target.referenceType().methodsByName("toString").get(0), List.of(), 0);
      assertEquals(List.of("run", "main"), methods(frames));
    } finally {
      System.clearProperty(Configuration.PROPERTY_HIDE_REBEL_FRAMES);
    }
  }

  @Test
  @Order(3)
  void showUnfilteredFramesCountsAndListsEveryFrame() throws Exception {
    // The flag is thread-local, so it is set on the thread making these calls.
    StackFrameUtil.showUnfilteredFrames.set(true);
    try {
      assertEquals(4, wrapped.frameCount());
      assertEquals(List.of("work", "call", "run", "main"), methods(wrapped.frames(0, 4)));
      assertEquals(List.of("work", "call", "run", "main"), methods(wrapped.frames()));
    } finally {
      StackFrameUtil.showUnfilteredFrames.set(false);
    }
  }

  @Test
  @Order(4)
  void frameValuesAreReadAndSet() throws Exception {
    StackFrame frame = wrapped.frames().get(0);
    // Relay.call passed 41 on the first call to work.
    assertEquals(41, ((IntegerValue) frame.getArgumentValues().get(0)).value());
    assertEquals(Target.class.getName(), frame.thisObject().referenceType().name());
    LocalVariable arg = frame.visibleVariableByName("arg");
    assertEquals(List.of(arg), frame.visibleVariables());
    // A raw value made by the VM goes to the wrapper's setValue, and reading it back both ways
    // gives 7.
    frame.setValue(arg, vm.mirrorOf(7));
    assertEquals(7, ((IntegerValue) frame.getValue(arg)).value());
    assertEquals(7, ((IntegerValue) frame.getValues(List.of(arg)).get(arg)).value());
  }

  @Test
  @Order(5)
  void popToTheProxyFramePopsTheToolsFrameToo() throws Exception {
    System.setProperty(VmUtil.PROPERTY_POP_TO_PROXY_FRAME, "true");
    try {
      // With the option on, popping work also pops Relay.call, so the raw thread is left in run.
      wrapped.popFrames(wrapped.frames().get(0));
    } finally {
      System.clearProperty(VmUtil.PROPERTY_POP_TO_PROXY_FRAME);
    }
    assertEquals(List.of("run", "main"), methods(thread.frames()));
  }

  @Test
  @Order(6)
  void resumeClearsTheCachedFrames() throws Exception {
    assertEquals(List.of("run", "main"), methods(wrapped.frames()));
    // After the pop, run repeats its call to Relay.call, so resuming hits the breakpoint again
    // through Relay; the changed list shows that the frames read before the resume are not reused.
    wrapped.resume();
    next(BreakpointEvent.class);
    assertEquals(List.of("work", "run", "main"), methods(wrapped.frames()));
  }

  @Test
  @Order(7)
  void aLambdaFrameOfTheTargetStaysVisible() throws Exception {
    // The next stop is work(42), called through the lambda; the lambda's class and lambda$run$0
    // lie outside the tool's packages, so both frames stay.
    wrapped.resume();
    next(BreakpointEvent.class);
    assertEquals(List.of("work", "lambda$run$0", "run", "run", "main"), methods(wrapped.frames()));
  }
}
