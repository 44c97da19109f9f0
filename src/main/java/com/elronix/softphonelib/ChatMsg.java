/*
 * Holds one chat message with per-recipient lists of names, devices and read states, all at
 * matching indexes, and builds display strings from them. The constructor copies those lists,
 * joins every device with a "D_" prefix into one key, joins the recipient names other than the
 * local user with commas, and unescapes the text. Tick and read-state updates take effect only
 * when the caller's device string equals that key exactly, and read states are then matched by
 * recipient name.
 */
package com.elronix.softphonelib;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

public class ChatMsg{
    private int iMsgId;
    private long lTime;
    private String sFromName;
    /**
     * One read-state string per recipient, at the same index as sToName and sToDev; "0" and "1"
     * can be changed by setReadState, and "4" marks a purged user.
     */
    private ArrayList<String> bRead = new ArrayList<>();
    private ArrayList<String> sToName = new ArrayList<>();
    private ArrayList<String> sToDev = new ArrayList<>();
    private String sMsg;
    private String sToAllNames;
    private String sToAllDevs;
    private String sWrite;
    private boolean bDTick;
    private boolean bMTick;
    /**
     * Static and filled on the first getTime call, so every message uses the zone found at that
     * moment.
     */
    private static TimeZone tz;//local timezone time for message to be adjusted to
    /**
     * toDev and read must hold at least as many entries as toName, because index i of toName also
     * reads index i of both; shorter lists throw IndexOutOfBoundsException.
     */
    public ChatMsg(String fromName,ArrayList<String> toName,ArrayList<String> toDev, int msgId,long time, ArrayList<String>read,String msg) {
        sToAllNames = "";
        sToAllDevs = "";
        for (int i = 0; i < toName.size(); i++) {//============ build destination data (even if sent to only 1 entry)
            sToName.add(toName.get(i));
            sToDev.add(toDev.get(i));
            bRead.add(read.get(i));
            sToAllDevs = sToAllDevs.concat("D_" + toDev.get(i));
        }
        // Example: names [me, Bob, Ann] find Bob at index 1, so iPos becomes 2 and the next loop
        // appends ",Ann", giving "Bob,Ann"; if every name is the local user, the result stays
        // empty.
        int iPos = 0;
        for(int i=0;i<toName.size();i++) {
            if (!Objects.equals(toName.get(i), SoftPhoneApplication.sMyName)) {
                sToAllNames = sToAllNames.concat(toName.get(i));//============== just concatenate names (except me) for list
                iPos = i + 1;
                break;
            }
        }
        for (int i=iPos;i<toName.size();i++)
        {//no comma before first entry, only before the following ones
            if (!Objects.equals(toName.get(i), SoftPhoneApplication.sMyName)) {
                sToAllNames = sToAllNames.concat("," + toName.get(i));
            }
        }
        sFromName=fromName;
        iMsgId=msgId;
        lTime=time;
        // Double backslashes are replaced first, then escaped quotes, the numeric entities for <,
        // > and %, and the tab, newline and carriage-return escapes.
        sMsg=new String().concat(msg).replace("\\\\","\\").replace("\\\"", "\"").replace("&#60;", "<").replace("&#62;", ">").replace("&#37;", "%").replace("\\t","\t").replace("\\n","\n").replace("\\r","\r");//convert to original code control characters
        sWrite = "0";
        bDTick=false;bMTick=false;
    }
    public int getMsgId() { return iMsgId;}//=================== GETTERS/SETTERS ======================
    /**
     * Stops at the first recipient whose name equals the sender; only a read state of "4" there
     * returns the purged-user string, otherwise the stored name is returned.
     */
    public String getFrom() { int i, iSize = bRead.size();
        for (i=0;i < iSize; i++) {
            if (sFromName.equals(sToName.get(i)))
            {
                if ((bRead.get(i)).equals("4"))//4 means user was deleted from the system
                    return SoftPhoneApplication.getAppContext().getResources().getString(R.string.purgedUser);
                else
                    break;
            }
        }
        return sFromName;
    }
    public String getToAllNames() {
        return sToAllNames;
    }//returns the destination list of NAMES concatenated
    public String getToAllDevs() {return sToAllDevs;}//returns the destination list of DEVICES concatenated
    /**
     * Unlike getToAllNames, this is rebuilt from the current read states on each call, so a
     * recipient whose state later became "4" shows as the purged-user string.
     */
    public String buildToAllNames() {int i, iSize = bRead.size();//builds the destination list of names (except me) on the fly
        boolean notFirst=false;
        String sList="";
        for(i=0;i < iSize;i++)
        {
            if (!sToName.get(i).equals(SoftPhoneApplication.sMyName)) {
                if ((bRead.get(i)).equals("4"))//4 means user was deleted from the system
                {
                    if (notFirst)
                        sList=sList.concat(",");
                    sList = sList.concat(SoftPhoneApplication.getAppContext().getResources().getString(R.string.purgedUser));
                }
                else
                {
                    if (notFirst)
                        sList=sList.concat(",");
                    sList = sList.concat(sToName.get(i));
                }
                notFirst=true;
            }
        }
        return sList;
    }
    public String getToName(int pos) {        return sToName.get(pos);    }
    public int getToNameSize() {        return sToName.size();    }
    public String getToDev(int pos) {        return sToDev.get(pos);    }
    public int getToDevSize() {        return sToDev.size();    }
    public int getToSize() {        return sToName.size();    }
    public String getMsg() {        return sMsg;    }
    public void setDlgTick(boolean tick) { bDTick=tick;    }
    /**
     * The tick changes only when todev equals the whole joined key, so one device's string for a
     * multi-device message leaves it unchanged.
     */
    public void setDlgTick(boolean tick,String todev) {    if (sToAllDevs.equals(todev)) bDTick=tick;    }
    public boolean getDlgTick() {        return bDTick;    }
    public void setMsgTick(boolean tick) { bMTick=tick;    }
    public void setMsgTick(boolean tick, String todev) {    if (sToAllDevs.equals(todev)) bMTick=tick;    }
    public boolean getMsgTick() { return bMTick;    }
    /**
     * The first matching name decides; an equal state, or a current state other than "0" or "1",
     * returns false with no change.
     */
    public boolean setReadState(String toname,String todevs,String read)//returns true if there was a change
    {
        if (sToAllDevs.equals(todevs)) {
            for(int i=0;i < bRead.size();i++) {
                if (toname.equals(sToName.get(i)))
                {
                    if (bRead.get(i).equals(read))
                        return false;
                    else
                    {
                        if (bRead.get(i).equals("0") || bRead.get(i).equals("1")) {bRead.set(i, read);return true;} //direct change
                        else return false;//other values are not changed here
                    }
                }
            }
        }
        return false;
    }
    /**
     * Returns "1" when the device key or the name does not match.
     */
    public String getReadState(String toname,String todevs)
    {
        if (sToAllDevs.equals(todevs)) {
            for(int i=0;i < bRead.size();i++) {
                if (toname.equals(sToName.get(i)))
                    return bRead.get(i);
            }
        }
        return "1";
    }
    /**
     * When the matching entry differs from readlist at the same index, readlist's value is copied
     * in and false is returned; a size mismatch or no match returns false without writing.
     */
    public boolean compareReadState(String toname,String todevs,ArrayList<String> readlist)//returns true if the same
    {
        if (sToAllDevs.equals(todevs)) {
            for(int i=0;i < bRead.size();i++) {
                if (toname.equals(sToName.get(i))) {
                    if (readlist.size() != bRead.size())
                        return false;//this check to make sure that array size did not change
                    if (bRead.get(i).equals(readlist.get(i)))
                        return true;
                    else {
                        bRead.set(i,readlist.get(i));//if different, change the chatmsg array
                        return false;
                    }
                }
            }
        }
        return false;
    }
    public void setWrite(String newWrite) {sWrite=newWrite;}
    public String getWrite() {        return sWrite;    }

    /**
     * The zone offset is turned from milliseconds into seconds and is taken for the current
     * instant rather than for the message time.
     */
    public long getTime() {
        if (tz==null)
            tz=TimeZone.getDefault();
        Date currentLocalTime = new Date();
        long offset=tz.getOffset(currentLocalTime.getTime())/1000;//adjust to local time
        return lTime-offset;
    }

    @Override
    public String toString() {
        String sPrint;
        // Texts shorter than 10 characters print whole; longer ones print their first 9 characters
        // plus "...".
        if (sMsg.length() < 10) sPrint = iMsgId + ". From: " + sFromName + "  To: " + sToDev+" "+bRead+"  {" + sMsg + "}";
        else sPrint = iMsgId + ". From: " + sFromName + "  To: " + sToDev+" "+bRead+"  {" + sMsg.substring(0,9)+"...}";
        return sPrint;    }
}
