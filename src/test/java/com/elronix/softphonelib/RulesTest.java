/*
 * Checks, one rule per test, behaviour the app's flows rest on: provisioning-code decoding, LCD
 * line layout, parsing of engine records, speed-dial replacement, which preference changes go back
 * to the PBX, chat message decoding and read states, call appearance queries in AppStates and the
 * capacity of CommandBuffer.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dialog.SoftphoneDialog;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /** A new start of the app, as a new process starts it: no screen shown yet. */
    private static SoftPhoneActivity activity() throws Exception {
        // iLastView is static, so it is reset here rather than inherited from whatever an earlier
        // test left in it.
        SoftPhoneActivity.iLastView = -1;
        return (SoftPhoneActivity) Host.launch().top();
    }

    @Test
    public void aPairingCodeNamesItsProvisioningServer() throws Exception {
        SoftPhoneActivity a = activity();
        // BC gives server id 0 and also sets provServerId to 7; a code with a letter outside the
        // alphabet, or with fewer than two letters, gives -1.
        assertEquals(0, a.SYS_GetServerIdFromProvCode("BC"));
        assertEquals(7, a.provServerId);
        assertEquals("I is not in the alphabet", -1, a.SYS_GetServerIdFromProvCode("BI"));
        assertEquals(-1, a.SYS_GetServerIdFromProvCode("B"));
    }

    @Test
    public void lcdTextIsCentredAndCutToALine() throws Exception {
        SoftPhoneActivity a = activity();
        // The line is 20 characters wide: ab gets 9 spaces on each side, abc only 8 on each side
        // and so 19 in all, and 22 characters are cut to the first 20.
        assertEquals("         ab         ", a.getLcdString("ab"));
        assertEquals("        abc        ", a.getLcdString("abc"));
        assertEquals("12345678901234567890", a.getLcdString("1234567890123456789012"));
    }

    @Test
    public void recordsFromTheEngineAreParsedAndDecoded() throws Exception {
        SoftPhoneActivity a = activity();
        // Record type 3 with second byte 0 sets bShowReconnecting and with 7 clears it; with len 2
        // the trailing 3, 0 is ignored, or it would set the flag again.
        a.receiveApiMsg(new byte[] {3, 0}, 2);
        assertTrue(SoftPhoneActivity.bShowReconnecting);
        a.receiveApiMsg(new byte[] {3, 7, 3, 0}, 2);
        assertFalse("only len bytes are read", SoftPhoneActivity.bShowReconnecting);
        SoftPhoneActivity.iLastDisplay = R.layout.call_active;
        // call_active is set as the last display before record 0x12 arrives; its byte 0x81 comes
        // out as ü in linestr2a.
        a.receiveApiMsg(new byte[] {0x12, 7, 2, 0, 'J', (byte) 0x81, 'r'}, 7);
        assertEquals("J\u00fcr", SoftPhoneActivity.linestr2a);
        byte[] contact = new byte[3 + 0x80];
        contact[0] = 6;
        // (byte) 0x80 is -128 in Java, so this shows the third byte is read as an unsigned length
        // of 128; the record counts as read once an activity has been started.
        contact[2] = (byte) 0x80;
        a.receiveApiMsg(contact, contact.length);
        assertNotNull("a contact of 128 bytes is read whole", org.robolectric.Shadows.shadowOf(a.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aNewSpeedDialOrALogoutReplacesTheOneRead() throws Exception {
        SoftPhoneActivity a = activity();
        SoftPhoneActivity.addSpeedDial("Settings", "1", "k1");
        assertEquals("k1", SoftPhoneActivity.getSpeedDialAuthkey(0));
        SoftPhoneActivity.addSpeedDial("Settings", "1", "k2");
        assertEquals("k2", SoftPhoneActivity.getSpeedDialAuthkey(0));
        a.logout();
        assertEquals("", SoftPhoneActivity.getSpeedDialAuthkey(0));
    }

    @Test
    public void preferenceChangesFromTheServerAreNotSentBack() throws Exception {
        activity();
        SoftPhoneApplication app = SoftPhoneApplication.getAppContext();
        // With its second argument true the value is stored but bSetDND stays false; committing
        // the preference directly, as a user's edit does, sets it.
        app.setDND(true, true);
        assertFalse("a value from the server is not pushed", SoftphoneDialog.bSetDND);
        assertTrue(app.getDND());
        app.getPrefs().edit().putBoolean("DND", false).commit();
        assertTrue("a user's change is pushed", SoftphoneDialog.bSetDND);

        // setDNATime keeps the value within 5 to 180: 200 is stored as 180 and 2 as 5.
        app.setDNATime("200", false);
        assertEquals("180", app.getDNATime());
        app.setDNATime("2", false);
        assertEquals("5", app.getDNATime());
        SoftphoneDialog.bSetCLI = false;
        app.getPrefs().edit().putString("lineaccess", "8").commit();
        assertFalse(SoftphoneDialog.bSetCLI);

        app.setDIVpref("N_*99", "Voicemail", true);
        assertTrue(SoftPhoneApplication.bFWD);
        app.setDIVpref("0", "disabled", true);
        assertFalse(SoftPhoneApplication.bFWD);
    }

    @Test
    public void aChatMessageKnowsItsRecipientsAndReadStates() throws Exception {
        activity();
        SoftPhoneApplication.sMyName = "Alice Adams";
        // getToAllNames lists every recipient but sMyName, the sender included, while getToAllDevs
        // joins all three device ids, each prefixed with D_; the numeric entities in the text
        // become <, > and %, and a backslash followed by n becomes a newline.
        ChatMsg m = new ChatMsg("Bob Brown", new ArrayList<>(Arrays.asList("Alice Adams", "Bob Brown", "Carol Clark")),
                new ArrayList<>(Arrays.asList("0", "1", "2")), 4, 1000, new ArrayList<>(Arrays.asList("0", "1", "4")),
                "a &#60;b&#62; 50&#37;\\nnext");
        assertEquals("Bob Brown,Carol Clark", m.getToAllNames());
        assertEquals("D_0D_1D_2", m.getToAllDevs());
        assertEquals("a <b> 50%\nnext", m.getMsg());
        assertEquals("0", m.getReadState("Alice Adams", "D_0D_1D_2"));
        assertTrue(m.setReadState("Alice Adams", "D_0D_1D_2", "1"));
        assertFalse("no change the second time", m.setReadState("Alice Adams", "D_0D_1D_2", "1"));
        ChatMsg purged = new ChatMsg("Carol Clark", new ArrayList<>(Arrays.asList("Alice Adams", "Carol Clark")),
                new ArrayList<>(Arrays.asList("0", "2")), 5, 1000, new ArrayList<>(Arrays.asList("0", "4")), "x");
        assertEquals("Removed user", purged.getFrom());
    }

    @Test
    public void callAppearancesAnswerForAnyOrNone() {
        AppStates apps = new AppStates();
        assertTrue(apps.GetAllStates(-1, 0));
        apps.SetState(1, 11);
        apps.SetState(2, 7);
        apps.SetQueued(2, true);
        // Appearance 2 is in state 7 but queued, so it counts only when the last argument is true;
        // a first argument of -1 excepts no appearance.
        assertFalse(apps.GetAnyStates(-1, 7, false));
        assertTrue(apps.GetAnyStates(-1, 7, true));
        assertFalse("the excepted appearance does not count", apps.GetAnyStates(1, 11, false));
        assertEquals(2, apps.GetCount());
        assertEquals(0, apps.GetState(-1));
        apps.SetAlerted(1, true);
        assertEquals(1, apps.GetAlerted(-1));
        assertEquals(-1, apps.GetAlerted(2));
        apps.SetVerify(2);
        assertEquals(2, apps.CheckVerify());
        assertEquals("it clears its mark", -1, apps.CheckVerify());
    }

    @Test
    public void aFullCommandBufferRefusesTheNextCommand() throws Exception {
        // Fills all SIZE slots; the next write is refused until readCommand(0) hands back the
        // first command, whose second byte is 0, and so frees a slot.
        CommandBuffer b = new CommandBuffer();
        for (int i = 0; i < CommandBuffer.SIZE; i++) assertTrue(b.writeCommand(ByteBuffer.wrap(new byte[] {'c', (byte) i})));
        assertFalse(b.writeCommand(ByteBuffer.wrap(new byte[] {'c', 1})));
        assertEquals(0, b.readCommand(0)[1]);
        assertTrue(b.writeCommand(ByteBuffer.wrap(new byte[] {'c', 1})));
    }
}
