/*
 * Answers NFC host card emulation commands. An APDU equal to SELECT_AID gets five bytes taken from
 * the device's Android ID followed by the status bytes 90 00. Any other APDU gets the two MY_ERROR
 * bytes.
 */
package com.ixmebex.bluepass;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class HceService extends HostApduService {
    private static final byte[] MY_UID = new byte[]{0x01,0x02,0x03,0x04,(byte)0x90,0x00};
    private static final byte[] MY_ERROR = new byte[]{(byte)0x6F, 0x00};
    private final byte[] SELECT_AID = new byte[]{0x00, (byte)0xA4, 0x04, 0x00, 0x07, (byte)0xF0, 0x41, 0x72, 0x63, 0x61, 0x6E,0x67};

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        // Only an exact byte-for-byte match with SELECT_AID is accepted.
        if(Arrays.equals(SELECT_AID, commandApdu)) {
            // Answer with the first 5 characters of the Android ID, then the status word 90 00
            final String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            final byte[] buffer = android_id.getBytes(StandardCharsets.UTF_8);

            // Takes the first five bytes of the UTF-8 encoding, then encodes them again for the
            // reply.
            String result = new String(buffer,0,5);
            byte[] id = result.getBytes(StandardCharsets.UTF_8);
            // copyOf adds two zero bytes at the end. Only the first is set to 0x90, and the last
            // stays 0x00.
            byte[] result_in_byte = Arrays.copyOf(id, id.length + 2);
            result_in_byte[id.length] = (byte) 0x90;

            return result_in_byte;
        } else {
            return MY_ERROR;
        }
    }

    @Override
    public void onDeactivated(int reason) {

    }

}
