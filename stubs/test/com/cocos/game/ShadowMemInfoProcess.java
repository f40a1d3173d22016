// Stand-in for the device's memory figures under Robolectric, whose Process.readProcLines does
// nothing: this shadow reads the named file for real.
package com.cocos.game;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(Process.class)
public class ShadowMemInfoProcess extends ShadowProcess {
    /** For each line that begins with one of reqFields, stores the number after it; others keep their value. */
    @Implementation
    protected static void readProcLines(String path, String[] reqFields, long[] outSizes) throws IOException {
        for (String line : Files.readAllLines(Paths.get(path))) {
            for (int i = 0; i < reqFields.length; i++) {
                if (line.startsWith(reqFields[i])) {
                    outSizes[i] = Long.parseLong(line.substring(reqFields[i].length()).trim().split("\\s+")[0]);
                }
            }
        }
    }
}
