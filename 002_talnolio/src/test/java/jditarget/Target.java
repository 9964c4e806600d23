package jditarget;

import com.talnolio.jdi.testproxy.Relay;

/** The debugged program: work() is called through a class of the tool's package, then directly. */
public class Target {
  public static void main(String[] args) {
    new Target().run();
  }

  void run() {
    Relay.call(this, 41);
    work(42);
  }

  public void work(int arg) {
    System.out.println(arg);
  }
}
