/*
 * Tests the static Logger. Each helper consults the LogSwitch, writes to android.util.Log under
 * the set tag, and forwards the same message to the LogSink. All of this state is static, so reset
 * clears the switch, sink and tag after every test.
 */
package jp.synotia.sdk.core;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    /**
     * The test flips these fields between calls to change what Logger lets through.
     */
    private static class Switch implements Logger.LogSwitch {
        boolean enabled;
        boolean verbose;

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public boolean isVerbose() {
            return verbose;
        }
    }

    @After
    public void reset() {
        Logger.setLevelSwitch(null);
        Logger.setSink(null);
        Logger.setTag("");
    }

    @Test
    public void helpersFollowSwitchToLogAndSink() {
        final List<String> sunk = new ArrayList<>();
        Logger.setSink(new Logger.LogSink() {
            @Override
            public void write(int level, String tag, String message) {
                sunk.add(level + " " + tag + " " + message);
            }

            @Override
            public void writeError(String tag, String message, Throwable throwable) {
                sunk.add("error " + tag + " " + message + " " + throwable.getMessage());
            }
        });
        Logger.setTag("T");

        // With no switch, logging is on and verbose off.
        Logger.warn("w1");
        // This message is missing from both outputs, so debug output needs verbose, which is off
        // without a switch.
        Logger.debug("d1");
        Switch levels = new Switch();
        Logger.setLevelSwitch(levels);
        // With a switch that is disabled, error and exception calls produce nothing at all.
        Logger.error("e1");
        Logger.exception("x1", new IOException("io1"));
        // Once both flags are on, verbose gets through. exception then goes to the sink's
        // writeError with its throwable, and to Log at ERROR level.
        levels.enabled = true;
        levels.verbose = true;
        Logger.verbose("v2");
        Logger.exception("x2", new IOException("io2"));
        Logger.logInfo(true, "i3");

        // Sink entries carry level and tag. The ShadowLog check below shows the same four messages
        // reached android.util.Log under tag T.
        assertEquals(Arrays.asList(Log.WARN + " T w1", Log.VERBOSE + " T v2", "error T x2 io2", Log.INFO + " T i3"),
                sunk);
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("T")) {
            logged.add(item.type + " " + item.msg);
        }
        assertEquals(Arrays.asList(Log.WARN + " w1", Log.VERBOSE + " v2", Log.ERROR + " x2", Log.INFO + " i3"), logged);
    }
}
