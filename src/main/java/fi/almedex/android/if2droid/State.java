/*
 * Tracks the device mode by scanning incoming text. updateState checks four keywords in a fixed
 * order, switches currentState on the first match and remembers the previous mode in lastState. It
 * returns STATE_CHANGED only when the mode actually moves.
 */
package fi.almedex.android.if2droid;

public class State {

    private int currentState = AUTOMATION_MODE;
    private int lastState = AUTOMATION_MODE;

    public static final int AUTOMATION_MODE = 0x00;
    public static final int PROGRAMMING_MODE = 0x01;
    public static final int FEEDING = 0x02;
    public static final int ALARM = 0x03;

    /**
     * These return codes share numeric values with the mode codes, for example STATE_NOT_CHANGED
     * equals AUTOMATION_MODE, so context must keep them apart.
     */
    public static final int STATE_NOT_CHANGED = 0x00;
    public static final int STATE_CHANGED = 0x01;

    /**
     * The first keyword found wins, so a message containing both "HALYTYS" and "SIIRT" sets ALARM.
     * Text with none of the keywords leaves both states untouched, and msg must be non-null.
     */
    public int updateState(String msg){
        if(msg.contains("MIX - FEEDER")){
            if(currentState != AUTOMATION_MODE) {
                lastState = currentState;
                currentState = AUTOMATION_MODE;
            }else{
                return STATE_NOT_CHANGED;
            }
        }else if(msg.contains("OHJELMOINTI")){
            if(currentState != PROGRAMMING_MODE) {
                lastState = currentState;
                currentState = PROGRAMMING_MODE;
            }else{
                return STATE_NOT_CHANGED;
            }
        }else if(msg.contains("HALYTYS")){
            if(currentState != ALARM) {
                lastState = currentState;
                currentState = ALARM;
            }else{
                return STATE_NOT_CHANGED;
            }
        }else if(msg.contains("SIIRT")){
            if(currentState != FEEDING) {
                lastState = currentState;
                currentState = FEEDING;
            }else{
                return STATE_NOT_CHANGED;
            }
        }else{
            return STATE_NOT_CHANGED;
        }
        return STATE_CHANGED;
    }

    public int getCurretState() {
        return currentState;
    }

    public int getLastState() {
        return lastState;
    }


}
