package jditarget;

import com.talnolio.jdi.testproxy.Relay;

/** The debugged program: work() is called through a class of the tool's package, then through a lambda. */
public class Target {
  public static void main(String[] args) {
    new Target().run();
  }

  void run() {
    Relay.call(this, 41);
    Runnable direct = () -> work(42);
    direct.run();
  }

  public void work(int arg) {
    System.out.println(arg);
  }
}
