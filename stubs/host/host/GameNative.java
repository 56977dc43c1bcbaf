/*
 * Stand-in for the C++ game, the other side of every native method: each call the game would
 * receive is logged as name(args) under the tag GameNative and kept in order for a run to read.
 */
package host;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GameNative {
    public static final String TAG = "GameNative";
    private static final List<String> sCalls = new ArrayList<String>();

    static void receive(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            call.append(i > 0 ? ", " : "").append(arg instanceof byte[] ? "byte[" + ((byte[]) arg).length + "]" : arg);
        }
        call.append(')');
        Log.i(TAG, call.toString());
        synchronized (sCalls) {
            sCalls.add(call.toString());
        }
    }

    /** What the game has received so far. */
    public static List<String> calls() {
        synchronized (sCalls) {
            return new ArrayList<String>(sCalls);
        }
    }

    public static void clear() {
        synchronized (sCalls) {
            sCalls.clear();
        }
    }
}
