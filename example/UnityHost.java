/*
 * Runs a script of calls against the library under Robolectric, which supplies an Activity to act
 * as Unity's current one. Each line that is not blank or a # comment goes to call(). call() finds
 * the class by reflection, tries the public methods of that name until convert() can fill one's
 * parameters, and invokes it. show() turns the result into text. Objects kept in instances carry
 * state from one line to the next, and a failing line is printed without stopping the loop.
 */
import android.app.Activity;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part: reads a calls file (-Dcalls=...), a line a call, `package.Class.method arg arg ...`,
 * and calls that public method by name, static or on one instance kept a class, as AndroidJavaObject does.
 * A Context or Activity parameter gets the current activity; the other arguments are converted to
 * String, int, float or boolean. What comes back is printed, an object as its public fields.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    /**
     * One object per class, made by its public no-argument constructor at the first instance call
     * and reused afterwards; a class without that constructor fails only when one of its instance
     * methods is called.
     */
    private final Map<Class<?>, Object> instances = new HashMap<Class<?>, Object>();

    @Test
    public void run() throws Exception {
        // Robolectric's captured android.util.Log output goes to stdout, between the > and < lines
        // it belongs to.
        ShadowLog.stream = System.out;
        // Set before any call, since convert() hands this activity to every Context parameter.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                System.out.println("< " + show(call(line.split("\\s+"))));
            } catch (InvocationTargetException e) {
                // The called method itself threw, so its cause is printed; the other catch gets
                // lookup and conversion errors from call().
                System.out.println("< exception: " + e.getCause());
            } catch (Exception e) {
                System.out.println("< " + e);
            }
        }
    }

    private Object call(String[] words) throws Exception {
        // The last dot splits class from method, so com.a.Foo.bar gives class com.a.Foo and method
        // bar; a word with no dot makes substring(0, -1) throw, which run() prints.
        int dot = words[0].lastIndexOf('.');
        Class<?> type = Class.forName(words[0].substring(0, dot));
        String name = words[0].substring(dot + 1);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        Method[] methods = type.getMethods();
        // an overload taking int, float or boolean is tried before one taking String
        Arrays.sort(methods, Comparator.comparingInt(UnityHost::strings));
        // Arrays.sort on objects is stable, so methods with the same String count keep getMethods'
        // order, which the JVM does not fix. For bar(String) and bar(int), the word 5 goes to
        // bar(int), while abc fails to parse there and falls to bar(String).
        for (Method method : methods) {
            // Any other name gets null and is skipped, so the first method that fits both name and
            // arguments is the one called.
            Object[] values = method.getName().equals(name) ? convert(method.getParameterTypes(), args) : null;
            if (values != null) {
                Object target = null;
                if (!Modifier.isStatic(method.getModifiers())) {
                    if (!instances.containsKey(type)) {
                        instances.put(type, type.getConstructor().newInstance());
                    }
                    target = instances.get(type);
                }
                return method.invoke(target, values);
            }
        }
        throw new NoSuchMethodException(words[0] + " taking " + args.length + " argument(s)");
    }

    /**
     * Sort key: bar(int, String) scores 1 and bar(String, String) scores 2, so overloads with
     * fewer String parameters come first.
     */
    private static int strings(Method method) {
        return Collections.frequency(Arrays.asList(method.getParameterTypes()), String.class);
    }

    /** The arguments as the parameters' types, or null when they don't fit */
    private static Object[] convert(Class<?>[] types, String[] args) {
        // Context parameters take no word, so bar(Context, int) is called with one word and its
        // Context is filled from currentActivity.
        Object[] values = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            if (Context.class.isAssignableFrom(types[i])) {
                values[i] = UnityPlayer.currentActivity;
                continue;
            }
            if (next == args.length) {
                return null;
            }
            String arg = args[next++];
            try {
                if (types[i] == int.class) {
                    values[i] = Integer.parseInt(arg);
                } else if (types[i] == float.class) {
                    values[i] = Float.parseFloat(arg);
                } else if (types[i] == boolean.class) {
                    // Boolean.parseBoolean turns every word but true into false, so without this
                    // check any word would fit a boolean; only exact true or false does.
                    if (!arg.equals("true") && !arg.equals("false")) {
                        return null;
                    }
                    values[i] = Boolean.parseBoolean(arg);
                } else if (types[i] == String.class) {
                    values[i] = arg;
                } else {
                    // Any other parameter type, e.g. long, double or a List, never fits.
                    return null;
                }
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // Words left over also mean no fit: bar 1 2 does not match bar(int).
        return next == args.length ? values : null;
    }

    private static String show(Object result) throws IllegalAccessException {
        if (result == null || result instanceof String || result instanceof Number || result instanceof Boolean) {
            return String.valueOf(result);
        }
        // An Activity is shown by its class name alone, not its fields.
        if (result instanceof Activity) {
            return result.getClass().getSimpleName();
        }
        StringBuilder text = new StringBuilder("{");
        // getFields lists public fields only, inherited ones included; an object without any
        // prints {}, and each value appears through its own toString.
        for (Field field : result.getClass().getFields()) {
            text.append(text.length() > 1 ? ", " : "").append(field.getName()).append('=').append(field.get(result));
        }
        return text.append('}').toString();
    }
}
