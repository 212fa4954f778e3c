/*
 * Runs a calls file against the Unity activity by reflection, inside one Robolectric test. run
 * reads the file named by the CALLS property and hands each line to runCall, either directly on
 * the test thread or through the single UnityMain executor, and idles the main looper after every
 * line. runCall parses the line with CALL and splitArgs, turns each argument into an object with
 * parseArg, then picks a constructor or method whose parameters convert accepts. Results bound
 * with "name =" go into vars, where later "$name" arguments and "${name}" text read them.
 */
package unityhost;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Unity's part, inside the Robolectric sandbox (run by ExampleHost; surefire doesn't pick it up).
 * It starts the Unity activity, sets UnityPlayer.currentActivity and runs the calls file, one call
 * a line, on the main thread, or after "thread unity" on a thread of its own as Unity makes them
 * (while the main looper runs; "thread main" goes back):
 *   pkg.Class.method(args)   name = pkg.Class.method(args)   name = new pkg.Class(args)
 *   $name.method(args)       name = $name.method(args)       wait <ms>        # comment
 * Arguments: JSON literals, "@activity" (the Unity activity), "$name" (an earlier result) and
 * "@proxy:pkg.Interface" (an AndroidJavaProxy: prints each call it gets). "${name}" inside a string
 * is replaced by that result's text. Each return value and each UnitySendMessage is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class HostTask {
  /**
   * ExampleHost sets this system property to the file's absolute path before JUnit starts this
   * class.
   */
  static final String CALLS = "unityhost.calls";
  /**
   * Groups: 1 result name, 2 "new ", 3 target, 4 method, 5 raw argument text. The target is lazy,
   * so "pkg.C.m(1)" gives target pkg.C and method m. "new pkg.C(1)" gives target pkg and method C,
   * which runCall joins back together. "$r.m()" gives target $r.
   */
  private static final Pattern CALL =
      Pattern.compile("(?:(\\w+)\\s*=\\s*)?(new\\s+)?([$\\w.]+?)(?:\\.(\\w+))?\\((.*)\\)");

  /**
   * Only "name = ..." lines write here, and entries last the whole run, so any later line can
   * reuse an earlier result, including a null one.
   */
  private final Map<String, Object> vars = new HashMap<>();
  /** Unity's own thread, where the game's C# calls run after "thread unity" (until "thread main"). */
  private final ExecutorService unityThread =
      Executors.newSingleThreadExecutor(r -> new Thread(r, "UnityMain"));
  /**
   * Starts false, so calls run on the test thread until a "thread unity" line.
   */
  private boolean onUnityThread;
  private UnityPlayerActivity activity;

  @Test
  public void run() throws Exception {
    // setup() takes the activity through create, start and resume, so it is live before any call
    // can refer to it.
    activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    UnityPlayer.currentActivity = activity;
    for (String raw : Files.readAllLines(Paths.get(System.getProperty(CALLS)))) {
      String line = raw.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      System.out.println("> " + line);
      try {
        if (line.startsWith("wait ")) {
          // Works in 10 ms steps that round up, so "wait 25" idles for 30 ms.
          waitFor(Long.parseLong(line.substring(5).trim()));
        } else if (line.startsWith("thread ")) {
          // Only the suffix counts: "thread unity" switches over, and any other thread line, such
          // as "thread main", switches back.
          onUnityThread = line.endsWith("unity");
        } else if (onUnityThread) {
          // The test thread keeps idling the main looper in 10 ms steps while the call runs on
          // UnityMain. A call that posts to the main thread and waits for the result can therefore
          // still finish.
          Future<?> call = unityThread.submit(() -> { runCall(line); return null; });
          while (!call.isDone()) waitFor(10);
          try {
            call.get();
          } catch (ExecutionException e) {
            // Unwrapping lets an InvocationTargetException thrown on UnityMain reach the same
            // handler as one thrown on the test thread.
            throw (Exception) e.getCause();
          }
        } else {
          runCall(line);
        }
      } catch (InvocationTargetException e) {
        // Prints what the called code threw rather than the reflection wrapper. Every failure is
        // printed and the next line still runs.
        System.out.println("! " + e.getCause());
      } catch (Exception e) {
        System.out.println("! " + e);
      }
      // Runs anything the line posted to the main thread before the next line is read.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Lets the main looper, Robolectric's clock and background threads run for ms milliseconds. */
  private static void waitFor(long ms) throws InterruptedException {
    // Each step sleeps 10 ms of real time, so background threads progress, and then advances the
    // looper clock by 10 ms. A value of 0 or less does nothing.
    for (long t = 0; t < ms; t += 10) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
  }

  private void runCall(String line) throws Exception {
    Matcher m = CALL.matcher(line);
    // The whole line must match, and run prints the exception for a line that does not.
    if (!m.matches()) throw new IllegalArgumentException("not a call: " + line);
    String name = m.group(1), target = m.group(3), method = m.group(4);
    List<Object> args = new ArrayList<>();
    for (String a : splitArgs(m.group(5))) args.add(parseArg(a));
    Object result;
    if (m.group(2) != null) {
      // Rejoins the class name that CALL split: target pkg and method C become pkg.C. A bare "new
      // C(...)" leaves method null, so the target alone is used.
      String cls = method == null ? target : target + "." + method;
      result = construct(Class.forName(cls), args);
    } else if (target.startsWith("$")) {
      Object receiver = variable(target.substring(1));
      // The method is looked up on the result's runtime class, and a non-null receiver means only
      // instance methods qualify.
      result = invoke(receiver.getClass(), receiver, method, args);
    } else {
      Class<?> cls = Class.forName(target);
      Object receiver = null;
      // Static methods are tried first. Only when none accepts these arguments is the public
      // static INSTANCE field read and an instance method called on it. A class without that field
      // makes getField throw.
      if (find(cls.getMethods(), method, args, true) == null) {
        receiver = cls.getField("INSTANCE").get(null); // a Kotlin object, as AndroidJavaClass reaches it
      }
      result = invoke(cls, receiver, method, args);
    }
    if (name != null) vars.put(name, result);
    System.out.println("= " + show(result));
  }

  private Object variable(String name) {
    // containsKey is used rather than a null check, so a name bound to a null result is still
    // found.
    if (!vars.containsKey(name)) throw new IllegalArgumentException("no result named " + name);
    return vars.get(name);
  }

  private Object construct(Class<?> cls, List<Object> args) throws Exception {
    // The first public constructor whose parameters accept the arguments is used. If none does,
    // NoSuchMethodException names the class and the arguments.
    for (Constructor<?> c : cls.getConstructors()) {
      Object[] converted = convert(c, args);
      if (converted != null) return c.newInstance(converted);
    }
    throw new NoSuchMethodException("new " + cls.getName() + " for " + args);
  }

  private Object invoke(Class<?> cls, Object receiver, String method, List<Object> args)
      throws Exception {
    Method found = find(cls.getMethods(), method, args, receiver == null);
    if (found == null) throw new NoSuchMethodException(cls.getName() + "." + method + " for " + args);
    // Lets a public method declared on a non-public class, such as an implementation object
    // returned by an earlier call, still be invoked.
    found.setAccessible(true);
    return found.invoke(receiver, convert(found, args));
  }

  private Method find(Method[] methods, String name, List<Object> args, boolean statics) {
    for (Method m : methods) {
      // When two overloads both accept the arguments, the one getMethods lists first wins.
      if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers()) == statics
          && convert(m, args) != null) return m;
    }
    return null;
  }

  /** The arguments converted to the parameter types, or null when they don't fit. */
  private static Object[] convert(Executable e, List<Object> args) {
    Class<?>[] types = e.getParameterTypes();
    // The argument count must equal the parameter count exactly, so a varargs parameter is not
    // spread.
    if (types.length != args.size()) return null;
    Object[] out = new Object[types.length];
    for (int i = 0; i < types.length; i++) {
      Object a = args.get(i);
      Class<?> t = types[i];
      if (a == null) {
        // A null argument fits any reference parameter but no primitive one.
        if (t.isPrimitive()) return null;
        out[i] = null;
      } else if (a instanceof Number && (t.isPrimitive() || Number.class.isAssignableFrom(t))
          && t != boolean.class && t != char.class) {
        Number n = (Number) a;
        // Matching uses the lowercased simple name, so "int" covers int and Integer and "long"
        // covers long and Long. The JSON 3 becomes 3L for a long parameter and 3.0f for a float
        // one. For other Number types, such as Number itself, the value must already be an
        // instance.
        String k = t.getSimpleName().toLowerCase();
        if (k.startsWith("int")) out[i] = n.intValue();
        else if (k.equals("long")) out[i] = n.longValue();
        else if (k.equals("double")) out[i] = n.doubleValue();
        else if (k.equals("float")) out[i] = n.floatValue();
        else if (k.equals("short")) out[i] = n.shortValue();
        else if (k.equals("byte")) out[i] = n.byteValue();
        else if (t.isInstance(n)) out[i] = n;
        else return null;
      } else if (a instanceof Boolean && (t == boolean.class || t == Boolean.class)) {
        out[i] = a;
      } else if ((a instanceof JSONObject || a instanceof JSONArray) && t == String.class) {
        // A JSON object or array can fill a String parameter; it is passed as its JSON text.
        out[i] = a.toString();
      } else if (t.isInstance(a)) {
        // Anything else, including a number passed to an Object parameter, must already be an
        // instance of the parameter type.
        out[i] = a;
      } else {
        return null;
      }
    }
    return out;
  }

  private Object parseArg(String a) throws Exception {
    if (a.equals("@activity")) return activity;
    if (a.startsWith("@proxy:")) return proxy(Class.forName(a.substring(7)));
    if (a.startsWith("$")) return variable(a.substring(1));
    // Any argument not in a reserved form is read as a single JSON value, such as 3, true, "s" or
    // {"a":1}.
    Object v = new JSONTokener(a).nextValue();
    if (v == JSONObject.NULL) return null;
    if (v instanceof String) return interpolate((String) v);
    if (v instanceof JSONObject || v instanceof JSONArray) {
      // Objects and arrays are interpolated as text and then parsed again, so "${name}" inside
      // their strings is replaced as well.
      return new JSONTokener(interpolate(v.toString())).nextValue();
    }
    return v;
  }

  private String interpolate(String s) {
    Matcher m = Pattern.compile("\\$\\{(\\w+)}").matcher(s);
    StringBuffer out = new StringBuffer();
    while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement(String.valueOf(variable(m.group(1)))));
    m.appendTail(out);
    return out.toString();
  }

  /** An AndroidJavaProxy: the game's C# object that implements a Java interface. */
  private static Object proxy(Class<?> iface) {
    return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface}, (p, m, a) -> {
      if (m.getDeclaringClass() == Object.class) {
        // Object's own methods are answered without printing a callback: equals by identity,
        // hashCode by identity hash, and toString as the interface name plus " proxy".
        return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode")
            ? System.identityHashCode(p) : iface.getSimpleName() + " proxy";
      }
      System.out.println("callback " + iface.getSimpleName() + "." + m.getName()
          + (a == null ? "()" : Arrays.deepToString(a).replaceFirst("^\\[(.*)]$", "($1)")));
      // the game's proxy hands back the activity it runs in where one is asked for
      if (m.getReturnType() != Object.class && m.getReturnType().isInstance(UnityPlayer.currentActivity)) {
        return UnityPlayer.currentActivity;
      }
      return null;
    });
  }

  private static List<String> splitArgs(String s) {
    List<String> out = new ArrayList<>();
    // depth counts open braces and brackets, and commas split only at depth 0 and outside quotes.
    // So 1, {"a":[2,3]}, "x,y" gives three arguments.
    int depth = 0, start = 0;
    boolean quoted = false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (quoted) {
        // Skips the escaped character, so \" inside a string does not end it.
        if (c == '\\') i++;
        else if (c == '"') quoted = false;
      } else if (c == '"') {
        quoted = true;
      } else if (c == '{' || c == '[') {
        depth++;
      } else if (c == '}' || c == ']') {
        depth--;
      } else if (c == ',' && depth == 0) {
        out.add(s.substring(start, i).trim());
        start = i + 1;
      }
    }
    // Blank argument text gives an empty list, so m() picks a method with no parameters.
    if (!s.trim().isEmpty()) out.add(s.substring(start).trim());
    return out;
  }

  private static String show(Object o) {
    // Object arrays print element by element, nested arrays included. Primitive arrays such as
    // int[]{1, 2} are read through reflection and print [1, 2]. Anything else, null included, goes
    // through String.valueOf.
    if (o instanceof Object[]) return Arrays.deepToString((Object[]) o);
    if (o != null && o.getClass().isArray()) {
      StringBuilder b = new StringBuilder("[");
      for (int i = 0; i < java.lang.reflect.Array.getLength(o); i++) {
        b.append(i > 0 ? ", " : "").append(java.lang.reflect.Array.get(o, i));
      }
      return b.append(']').toString();
    }
    return String.valueOf(o);
  }
}
