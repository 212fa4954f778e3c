package testsupport;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/** Catches what the Unity stand-in prints for each UnitySendMessage, as the game would get it. */
public final class UnityMessages implements AutoCloseable {
  private static final String PREFIX = "UnitySendMessage(";
  private final PrintStream original = System.out;
  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

  public UnityMessages() {
    System.setOut(new PrintStream(buffer, true));
  }

  /** Each message as {gameObject, method, message}, in the order sent. */
  public List<String[]> sent() {
    List<String[]> out = new ArrayList<>();
    for (String line : buffer.toString().split("\n")) {
      if (!line.startsWith(PREFIX)) continue;
      String body = line.substring(PREFIX.length(), line.length() - 1);
      String[] first = body.split(", ", 3);
      out.add(first);
    }
    return out;
  }

  /** The message of the last UnitySendMessage to that method. */
  public String last(String method) {
    String found = null;
    for (String[] m : sent()) if (m[1].equals(method)) found = m.length > 2 ? m[2] : "";
    return found;
  }

  @Override
  public void close() {
    System.setOut(original);
  }
}
