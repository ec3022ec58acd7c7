package tangram.engine.tools;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the native engine: the calls the app made into it, in order, printed as they come. */
public class EngineCalls {
    public static final List<Object[]> CALLS = new ArrayList<>();

    static synchronized void record(String name, Object... args) {
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        CALLS.add(call);
        System.out.println("engine <- " + format(call));
    }

    public static String format(Object[] call) {
        StringBuilder sb = new StringBuilder().append(call[0]).append('(');
        for (int i = 1; i < call.length; i++) {
            sb.append(i > 1 ? ", " : "").append(call[i] instanceof byte[] ? new String((byte[]) call[i]) : call[i]);
        }
        return sb.append(')').toString();
    }

    /** The last call of that name, or null. */
    public static synchronized Object[] last(String name) {
        for (int i = CALLS.size() - 1; i >= 0; i--) {
            if (CALLS.get(i)[0].equals(name)) return CALLS.get(i);
        }
        return null;
    }

    /** Every recorded call of that name, formatted. */
    public static synchronized List<String> all(String name) {
        List<String> out = new ArrayList<>();
        for (Object[] c : CALLS) {
            if (c[0].equals(name)) out.add(format(c));
        }
        return out;
    }

    public static synchronized void clear() {
        CALLS.clear();
    }
}
