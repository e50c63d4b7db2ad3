/*
 * Writes a valid one-definition param file and bumps its last byte, which lies inside the trailing
 * SHA-256. It then expects no definition to load for id 1.
 */
package rk.netDevice.sdk.p2;

import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ParamFileHashTest {
    @Test
    public void aParamFileWhoseHashDoesNotMatchLoadsNoDefinitions() throws Exception {
        File f = TestDevice.paramFile(new Object[]{1, 2, 1, 3600, "心跳间隔", ""});
        byte[] b = Files.readAllBytes(f.toPath());
        b[b.length - 1]++;
        Files.write(f.toPath(), b);
        assertNull(ParamManager.getInstance(f.getPath()).getPararmItem(1));
    }
}
