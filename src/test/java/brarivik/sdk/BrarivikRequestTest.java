/*
 * Checks how getAllParameters merges the free-form parameter string with aue and rate.
 */
package brarivik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BrarivikRequestTest {

    private static String params(String parameters, String aue, int rate) {
        BrarivikRequest req = new BrarivikRequest();
        req.setParameters(parameters);
        req.setAue(aue);
        req.setRate(rate);
        return req.getAllParameters();
    }

    @Test
    public void getAllParameters() {
        assertEquals("lang=en,aue=raw,rate=16000", params("lang=en", "raw", 16000));
        // Keys already in the string win, so aue=raw and rate=16000 are not appended.
        assertEquals("aue=opus,rate=8000", params("aue=opus,rate=8000", "raw", 16000));
        // An empty aue and a zero rate add nothing; with no parameters as well, the result is
        // null.
        assertEquals("lang=en", params("lang=en", "", 0));
        assertEquals("aue=raw,rate=16000", params(null, "raw", 16000));
        assertEquals("aue=raw", params(null, "raw", 0));
        assertEquals("rate=16000", params(null, null, 16000));
        assertNull(params(null, null, 0));
    }
}
