/*
 * Checks that the logger pair from XmLoggers sends formatted messages to both a configured file
 * and a callback, and rolls that file once it grows large. Setup goes through pair.configurable
 * and every message through pair.callback, so the file and callback must be set before the first
 * log call.
 */
package com.nordaren.extra.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordaren.core.log.LogCallback2;
import com.nordaren.core.log.XmLoggers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileLogAdapterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sdkLoggerWritesToTheConfiguredFileAndRollsIt() throws Exception {
        XmLoggers.LoggerPair pair = XmLoggers.create();
        File file = new File(tmp.getRoot(), "nordaren.log");
        final List<String> seen = new ArrayList<>();
        pair.configurable.setLogFile(file.getPath()).setCallback(new LogCallback2() {
            @Override
            public void onLog(String content) {
                seen.add(content);
            }
        });

        // Each {} is filled in order from the arguments, so 7 and true give "id:7 ok:true" in both
        // the file and the callback.
        pair.callback.log("@xmLogin begin id:{} ok:{}", 7, true);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("@xmLogin begin id:7 ok:true"));
        // The callback receives the message with an "extra% " prefix that the file check above
        // does not require.
        assertEquals("extra% @xmLogin begin id:7 ok:true", seen.get(0));

        char[] line = new char[1024];
        java.util.Arrays.fill(line, 'x');
        String big = new String(line);
        // 5200 lines of 1024 chars come to 5,324,800 bytes, more than 5 * 1024 * 1024 = 5,242,880,
        // so the log must roll into ".1" and leave the current file below that size.
        for (int i = 0; i < 5200; i++) {
            pair.callback.debug(big);
        }
        assertTrue(new File(file.getPath() + ".1").exists());
        assertTrue(file.length() < 5 * 1024 * 1024);
    }
}
