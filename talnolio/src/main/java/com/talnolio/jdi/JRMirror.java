package com.talnolio.jdi;

import com.sun.jdi.Mirror;
import com.sun.jdi.VirtualMachine;

/**
 * Base of the wrappers: holds the wrapped mirror and the wrapped virtual machine. Two wrappers,
 * or a wrapper and a plain mirror, are equal when their mirrors are.
 */
public abstract class JRMirror implements Mirror {
  private final JRVirtualMachine virtualMachine;
  private final Mirror underlying;

  protected JRMirror(JRVirtualMachine virtualMachine, Mirror underlying) {
    this.virtualMachine = virtualMachine;
    this.underlying = underlying;
  }

  public Mirror underlying() {
    return underlying;
  }

  public JRVirtualMachine jrVirtualMachine() {
    return virtualMachine;
  }

  @Override
  public VirtualMachine virtualMachine() {
    return virtualMachine.underlying();
  }

  @Override
  public boolean equals(Object other) {
    Object mirror = other instanceof JRMirror ? ((JRMirror) other).underlying() : other;
    return underlying().equals(mirror);
  }

  @Override
  public int hashCode() {
    return underlying().hashCode();
  }

  @Override
  public String toString() {
    return underlying().toString();
  }
}
