package com.solrilio.transit.crs;

import com.zallerix.rfcepayment.util.ByteUtil;
import com.zallerix.rfcepayment.util.io.RFCIOResult;
import com.zallerix.rfcepayment.util.io.smx.AbstractSMXIO;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A card that answers each command by the first command prefix given, else 6D00; it keeps what was sent. */
public class ScriptedIO extends AbstractSMXIO {
    /**
     * Insertion-ordered, so prefixes are tried in the order on() added them. A longer prefix must
     * come before a shorter one that also matches it. Re-adding a prefix replaces its answer but
     * keeps its first position.
     */
    public final Map<String, String> answers = new LinkedHashMap<>();
    public final List<String> sent = new ArrayList<>();

    public ScriptedIO on(String commandPrefix, String answer) {
        answers.put(commandPrefix, answer);
        return this;
    }

    @Override
    public RFCIOResult exchange(byte[] apdu, int offset, int length) {
        // Only the slice from offset over length is matched and recorded, two hex characters per
        // byte.
        String command = ByteUtil.byteArrayToHex(apdu).substring(offset * 2, (offset + length) * 2);
        sent.add(command);
        // Any command that no prefix matches is answered 6D00.
        String answer = "6D00";
        for (Map.Entry<String, String> e : answers.entrySet()) {
            if (command.startsWith(e.getKey())) {
                answer = e.getValue();
                break;
            }
        }
        try {
            // Every answer comes back with code 3100. An answer string that is not valid hex
            // surfaces as a RuntimeException.
            return new RFCIOResult(3100, ByteUtil.hexToByteArray(answer));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public byte[] getUID() { return null; }
    public boolean isCardConnected() { return true; }
    public byte getPreviousMode() { return 0; }
    public void setMode(byte mode) { }
    public void destroy() { }
}
