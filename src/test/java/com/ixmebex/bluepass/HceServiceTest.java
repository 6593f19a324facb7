package com.ixmebex.bluepass;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;

public class HceServiceTest extends AppTestBase {

    @Test
    public void selectApduAnswersTheStartOfAndroidIdAndAnythingElseAnError() {
        HceService service = Robolectric.buildService(HceService.class).create().get();
        byte[] select = {0x00, (byte) 0xA4, 0x04, 0x00, 0x07, (byte) 0xF0, 0x41, 0x72, 0x63, 0x61, 0x6E, 0x67};
        assertArrayEquals("a1b2c\u0090\u0000".getBytes(StandardCharsets.ISO_8859_1), service.processCommandApdu(select, null));
        select[11] = 0x00;
        assertArrayEquals(new byte[]{0x6F, 0x00}, service.processCommandApdu(select, null));
    }
}
