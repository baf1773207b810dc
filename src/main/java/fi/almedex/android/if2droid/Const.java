/*
 * Holds TAG for log output and single-byte codes, named after keys, digits and operators, as
 * shared constants.
 */
package fi.almedex.android.if2droid;

public class Const {
    static final String TAG = "SPP_TERMINAL";
    public final static byte CODE_TWO = 0x41;
    public final static byte CODE_THREE = 0x0D;//regular enter
    public final static byte CODE_ONE = 0x51;

    public final static byte CODE_MULTIPLY =0x2A;
    public final static byte CODE_DIV =0x2F;
    public final static byte CODE_MINUS =0x2D;
    public final static byte CODE_PLUS =0x2B;

    public final static byte CODE_F =0x46;
    public final static byte CODE_CLR =0x43;
    public final static byte CODE_PERC =0x25;
    public final static byte CODE_SUM =0x3D;
    public final static byte CODE_OPC =0x4F;

    public final static byte CODE_UP =0x57;
    public final static byte CODE_DOWN =0x53;


    /**
     * CODE_0 to CODE_9 run consecutively, so CODE_0 + 7 equals CODE_7, and a digit's code can be
     * derived by addition followed by a cast back to byte.
     */
    public final static byte CODE_0 = 0x30;
    public final static byte CODE_1 = 0x31;
    public final static byte CODE_2 = 0x32;
    public final static byte CODE_3 = 0x33;
    public final static byte CODE_4 = 0x34;
    public final static byte CODE_5 = 0x35;
    public final static byte CODE_6 = 0x36;
    public final static byte CODE_7 = 0x37;
    public final static byte CODE_8 = 0x38;
    public final static byte CODE_9 = 0x39;
}
