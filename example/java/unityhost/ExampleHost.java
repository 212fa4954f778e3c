package unityhost;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: does the Unity game's part and no more. Runs a file of calls, as the game's C# side
 * makes them, inside Robolectric (see HostTask for the file's form).
 * Usage: mvn -q test-compile exec:java -Dcalls=example/calls.txt
 */
public final class ExampleHost {
  public static void main(String[] args) {
    if (args.length != 1) {
      System.err.println("usage: ExampleHost <calls file>");
      System.exit(2);
    }
    System.setProperty(HostTask.CALLS, new java.io.File(args[0]).getAbsolutePath());
    Result result = new JUnitCore().run(HostTask.class);
    for (Failure f : result.getFailures()) System.err.println(f.getTrace());
    // Robolectric leaves non-daemon threads behind: exit explicitly.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}
