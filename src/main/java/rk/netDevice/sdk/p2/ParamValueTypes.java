/*
 * Numbers the parameter value types with codes 0 to 11. ParamManager passes the type code read
 * from its definition file to getParamStr, and the name returned is what its decode and encode
 * switches match on.
 */
package rk.netDevice.sdk.p2;

public enum ParamValueTypes {
    INT8U(0),
    INT8S(1),
    INT16U(2),
    INT16S(3),
    INT32U(4),
    INT32S(5),
    FLOAT(6),
    CHAR(7),
    STRING(8),
    IP(9),
    DOUBLE(10),
    BCD(11);

    /**
     * Set from each constant's code but not read by the methods in this enum.
     */
    private final int value;

    ParamValueTypes(int value) {
        this.value = value;
    }

    /**
     * Overloads the built-in name lookup with one by code; an unknown code returns null.
     */
    public static ParamValueTypes valueOf(int value) {
        switch (value) {
            case 0:
                return INT8U;
            case 1:
                return INT8S;
            case 2:
                return INT16U;
            case 3:
                return INT16S;
            case 4:
                return INT32U;
            case 5:
                return INT32S;
            case 6:
                return FLOAT;
            case 7:
                return CHAR;
            case 8:
                return STRING;
            case 9:
                return IP;
            case 10:
                return DOUBLE;
            case 11:
                return BCD;
        }
        return null;
    }

    /**
     * Returns the type name for a code; an unknown code returns the text "null", which matches no
     * type case in ParamManager.
     */
    public static String getParamStr(int value) {
        switch (value) {
            case 0:
                return "INT8U";
            case 1:
                return "INT8S";
            case 2:
                return "INT16U";
            case 3:
                return "INT16S";
            case 4:
                return "INT32U";
            case 5:
                return "INT32S";
            case 6:
                return "FLOAT";
            case 7:
                return "CHAR";
            case 8:
                return "STRING";
            case 9:
                return "IP";
            case 10:
                return "DOUBLE";
            case 11:
                return "BCD";
        }
        return "null";
    }

}
