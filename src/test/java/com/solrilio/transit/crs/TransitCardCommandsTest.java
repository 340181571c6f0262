/*
 * Tests TransitCardCommands and CrsTransitCardIO against a ScriptedIO. Each ScriptedIO is given
 * the response for each command start it should answer, and io.sent lists, in order, the hex of
 * every command that went out. The tests check the exact bytes sent, the fallback from one command
 * form to another, the extra read rounds, and how response TLVs become AppRecord or TransitApp
 * values.
 */
package com.solrilio.transit.crs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zallerix.rfcepayment.util.ByteUtil;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class TransitCardCommandsTest {
    static final String AID1 = "A0000003330101";
    static final String AID2 = "A0000003330102";
    static final String TRANSIT = "335055422E5359532E4444463031";

    @Test
    public void activateFallsBackToTheAlternateFormOnlyWhenRefused() throws Exception {
        // The first form (P1 P2 0101) is answered with 6A88, so activate sends the second form
        // (2801). activate still returns true once that form gets 9000.
        ScriptedIO io = new ScriptedIO().on("80F00101", "6A88").on("80F02801", "9000");
        assertTrue(TransitCardCommands.activate(io, ByteUtil.hexToByteArray(AID1)));
        // Lc differs between the two forms. In the first, 09 covers a 4F 07 tag and length plus
        // the 7 AID bytes. In the second, 07 covers the bare AID.
        assertEquals(Arrays.asList("80F00101094F07" + AID1 + "00", "80F0280107" + AID1 + "00"), io.sent);

        // deactivate uses P2 00. When its first command succeeds, nothing else is sent.
        io = new ScriptedIO().on("80F00100", "9000");
        assertTrue(TransitCardCommands.deactivate(io, ByteUtil.hexToByteArray(AID1)));
        assertEquals(Arrays.asList("80F00100094F07" + AID1 + "00"), io.sent);
    }

    @Test
    public void readRecordCommandCountsItsParametersInLc() throws Exception {
        // Lc 09 is the sum of 4F 03 plus 3 bytes (5) and 5C 02 plus 2 bytes (4). The leading byte
        // argument, 0 here, lands in the fourth header byte.
        assertEquals("80F24000094F030102035C02AABB", ByteUtil.byteArrayToHex(TransitCardCommands.buildReadRecordCommand(
                (byte) 0, ByteUtil.hexToByteArray("010203"), ByteUtil.hexToByteArray("AABB"))));
    }

    @Test
    public void appListIsReadOverMoreRoundsAndTheDefaultIsPriorityOne() throws Exception {
        // After the select, the read with P2 00 ends in 6310 and readAppList reads again with P2
        // 01. That second read ends in 9000 and stops the loop, so the list holds one record from
        // each round.
        ScriptedIO io = new ScriptedIO().on("00A4040009A00000015143525300", "9000")
                .on("80F24000024F00", "9F70020701A6104F07" + AID1 + "500442555331" + "00" + "6310")
                .on("80F24001024F00", "9F70020700A6104F07" + AID2 + "500442555332" + "00" + "9000");
        List records = TransitCardCommands.readAppList(io);
        assertEquals(2, records.size());
        AppRecord first = (AppRecord) records.get(0);
        AppRecord second = (AppRecord) records.get(1);
        assertEquals(AID1, first.getAidHex());
        assertEquals("BUS1", first.getLabel());
        assertEquals(1, first.getPriority());
        assertEquals(AID2, second.getAidHex());
        assertEquals(0, second.getPriority());
        // Only the first record carries 9F70 value 0701, which yields priority 1, so
        // findDefaultApp picks it over the second record at 0.
        assertEquals(first, TransitCardCommands.findDefaultApp(records));
    }

    @Test
    public void selectedAppIsTheFirstOfTheActivatedList() {
        // Length 0x26 is 38, two entries of 19 bytes each: 4F 0E plus 14 AID bytes (16), then 87
        // 01 plus one flag byte (3). getSelectedApp takes the first entry, whose flag is 01.
        ScriptedIO io = new ScriptedIO().on("00A404000B524847", "9000")
                .on("80CAF500", "FF5026" + "4F0E" + TRANSIT + "870101" + "4F0E" + TRANSIT.replace("33", "31") + "870100" + "9000");
        TransitApp selected = new CrsTransitCardIO(io).getSelectedApp();
        assertEquals(TRANSIT, ByteUtil.byteArrayToHex(selected.getAid()));
        assertEquals(1, selected.getIsDefaultSelect());
    }

    @Test
    public void pseListsTheTransitAppsAndTheActivatedOne() {
        // The F6 list holds both apps, with the flag on the second. The F5 list (0x13, one 19-byte
        // entry) holds only the first.
        ScriptedIO io = new ScriptedIO().on("00A404000B524847", "9000")
                .on("80CAF600", "FF6026" + "4F0E" + TRANSIT + "870100" + "4F0E" + TRANSIT.replace("33", "31") + "870101" + "9000")
                .on("80CAF500", "FF5013" + "4F0E" + TRANSIT + "870101" + "9000");
        CrsTransitCardIO crs = new CrsTransitCardIO(io);
        List apps = crs.getAppList();
        assertEquals(2, apps.size());
        assertEquals(TRANSIT, ByteUtil.byteArrayToHex(((TransitApp) apps.get(0)).getAid()));
        assertEquals(0, ((TransitApp) apps.get(0)).getIsDefaultSelect());
        assertEquals(1, ((TransitApp) apps.get(1)).getIsDefaultSelect());
        // The selected app comes from the F5 list, not from whichever F6 entry is flagged.
        assertEquals(TRANSIT, ByteUtil.byteArrayToHex(crs.getSelectedApp().getAid()));
    }
}
