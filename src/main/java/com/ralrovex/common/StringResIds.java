/*
 * Integer ids of string resources, passed to getString or to dialog-builder methods that take a
 * resource id. Every field is a compile-time constant, so Java copies its value into each caller,
 * and changing a value means recompiling those callers. The named constants are the ones the
 * emergency, GPS-menu and alert code refer to.
 */
package com.ralrovex.common;

/** String resource ids of the common module. */
public final class StringResIds {

    /**
     * Declaration order has no effect: callers refer to each id by name, and the values are not in
     * ascending order.
     */
    public static final int STRING_7F0D006A = 2131558506;
    public static final int STRING_7F0D00F5 = 2131558645;
    public static final int STRING_7F0D01B1 = 2131558833;
    public static final int STRING_7F0D006B = 2131558507;
    public static final int STRING_7F0D00F7 = 2131558647;
    public static final int STRING_7F0D01B2 = 2131558834;
    public static final int STRING_7F0D006C = 2131558508;
    /**
     * Message of the alert built by RalrovexApplication.showAlert, passed as a resource id to
     * setMessage.
     */
    public static final int ALERT_MESSAGE = 2131558649;
    public static final int STRING_7F0D006D = 2131558509;
    public static final int STRING_7F0D00FE = 2131558654;
    public static final int STRING_7F0D006F = 2131558511;
    public static final int STRING_7F0D00FF = 2131558655;
    public static final int STRING_7F0D0070 = 2131558512;
    public static final int STRING_7F0D0102 = 2131558658;
    public static final int STRING_7F0D0071 = 2131558513;
    public static final int STRING_7F0D0103 = 2131558659;
    public static final int STRING_7F0D0072 = 2131558514;
    public static final int STRING_7F0D0104 = 2131558660;
    public static final int STRING_7F0D0073 = 2131558515;
    public static final int STRING_7F0D010B = 2131558667;
    public static final int STRING_7F0D0074 = 2131558516;
    public static final int STRING_7F0D0112 = 2131558674;
    public static final int STRING_7F0D0076 = 2131558518;
    public static final int STRING_7F0D0113 = 2131558675;
    public static final int STRING_7F0D0077 = 2131558519;
    public static final int STRING_7F0D0114 = 2131558676;
    public static final int STRING_7F0D0079 = 2131558521;
    public static final int STRING_7F0D0115 = 2131558677;
    public static final int STRING_7F0D007A = 2131558522;
    public static final int STRING_7F0D0116 = 2131558678;
    public static final int STRING_7F0D007B = 2131558523;
    public static final int STRING_7F0D0117 = 2131558679;
    public static final int STRING_7F0D007C = 2131558524;
    public static final int STRING_7F0D0118 = 2131558680;
    public static final int STRING_7F0D007D = 2131558525;
    public static final int STRING_7F0D011A = 2131558682;
    public static final int STRING_7F0D007E = 2131558526;
    public static final int STRING_7F0D011E = 2131558686;
    public static final int STRING_7F0D007F = 2131558527;
    public static final int STRING_7F0D011F = 2131558687;
    public static final int STRING_7F0D0080 = 2131558528;
    public static final int STRING_7F0D0123 = 2131558691;
    public static final int STRING_7F0D0081 = 2131558529;
    public static final int STRING_7F0D0128 = 2131558696;
    public static final int STRING_7F0D0082 = 2131558530;
    public static final int STRING_7F0D0140 = 2131558720;
    /**
     * Used both as the label of the send-emergency GPS menu item and as the title of the emergency
     * dialog.
     */
    public static final int EMERGENCY = 2131558532;
    public static final int STRING_7F0D0141 = 2131558721;
    /**
     * Resolved with getString and passed to GeoUtils.validatePhoneNumber, both when the phone
     * field loses focus and when the settings dialog is confirmed.
     */
    public static final int INVALID_PHONE = 2131558537;
    public static final int STRING_7F0D0144 = 2131558724;
    /**
     * Title for the alert built by RalrovexApplication.showAlert.
     */
    public static final int ALERT_TITLE = 2131558538;
    public static final int STRING_7F0D0145 = 2131558725;
    public static final int STRING_7F0D0094 = 2131558548;
    public static final int STRING_7F0D0146 = 2131558726;
    public static final int STRING_7F0D002D = 2131558445;
    public static final int STRING_7F0D0095 = 2131558549;
    public static final int STRING_7F0D0147 = 2131558727;
    public static final int STRING_7F0D002E = 2131558446;
    public static final int STRING_7F0D0096 = 2131558550;
    public static final int STRING_7F0D0148 = 2131558728;
    public static final int STRING_7F0D0030 = 2131558448;
    public static final int STRING_7F0D009B = 2131558555;
    public static final int STRING_7F0D0149 = 2131558729;
    public static final int STRING_7F0D0031 = 2131558449;
    /**
     * Status text shown in the emergency dialog when a report comes back with status TryingAgain.
     */
    public static final int TRYING_AGAIN = 2131558558;
    public static final int STRING_7F0D014A = 2131558730;
    public static final int STRING_7F0D003A = 2131558458;
    public static final int STRING_7F0D00A5 = 2131558565;
    public static final int STRING_7F0D014B = 2131558731;
    public static final int STRING_7F0D003E = 2131558462;
    public static final int STRING_7F0D00A6 = 2131558566;
    public static final int STRING_7F0D014C = 2131558732;
    public static final int STRING_7F0D0041 = 2131558465;
    public static final int STRING_7F0D00A8 = 2131558568;
    public static final int STRING_7F0D014E = 2131558734;
    public static final int STRING_7F0D0043 = 2131558467;
    public static final int STRING_7F0D00B6 = 2131558582;
    public static final int STRING_7F0D014F = 2131558735;
    public static final int STRING_7F0D0045 = 2131558469;
    public static final int STRING_7F0D00B8 = 2131558584;
    public static final int STRING_7F0D0150 = 2131558736;
    /**
     * Label of the emergency dialog's positive button, which opens the dialer through
     * callEmergencyNumber.
     */
    public static final int CALL_BUTTON = 2131558470;
    public static final int STRING_7F0D00B9 = 2131558585;
    public static final int STRING_7F0D0151 = 2131558737;
    public static final int STRING_7F0D004A = 2131558474;
    public static final int STRING_7F0D00BA = 2131558586;
    public static final int STRING_7F0D0152 = 2131558738;
    public static final int STRING_7F0D004B = 2131558475;
    public static final int STRING_7F0D00BB = 2131558587;
    /**
     * Toast text shown when the user tries to close GPS while recording is On; the GPS state then
     * stays as it is.
     */
    public static final int GPS_ON_WARNING = 2131558739;
    public static final int STRING_7F0D0050 = 2131558480;
    public static final int STRING_7F0D00BC = 2131558588;
    public static final int STRING_7F0D0159 = 2131558745;
    /**
     * Label of the close-GPS menu item, which is added only while a GPS service is set.
     */
    public static final int CLOSE_GPS = 2131558482;
    public static final int STRING_7F0D00BD = 2131558589;
    public static final int STRING_7F0D015A = 2131558746;
    public static final int STRING_7F0D0054 = 2131558484;
    public static final int STRING_7F0D00C5 = 2131558597;
    public static final int STRING_7F0D0161 = 2131558753;
    public static final int STRING_7F0D0055 = 2131558485;
    public static final int STRING_7F0D00C6 = 2131558598;
    /**
     * Status text for every failed report status other than TryingAgain.
     */
    public static final int SEND_FAILED = 2131558755;
    public static final int STRING_7F0D0058 = 2131558488;
    public static final int STRING_7F0D00C7 = 2131558599;
    public static final int STRING_7F0D016D = 2131558765;
    public static final int STRING_7F0D0059 = 2131558489;
    /**
     * Label of the emergency dialog's negative button, which cancels the pending position report
     * and dismisses the dialog.
     */
    public static final int CANCEL_BUTTON = 2131558600;
    public static final int STRING_7F0D016E = 2131558766;
    public static final int STRING_7F0D005A = 2131558490;
    public static final int STRING_7F0D00CA = 2131558602;
    public static final int STRING_7F0D0170 = 2131558768;
    public static final int STRING_7F0D005B = 2131558491;
    public static final int STRING_7F0D00D0 = 2131558608;
    public static final int STRING_7F0D0184 = 2131558788;
    public static final int STRING_7F0D005D = 2131558493;
    public static final int STRING_7F0D00D2 = 2131558610;
    public static final int STRING_7F0D0189 = 2131558793;
    public static final int STRING_7F0D0060 = 2131558496;
    public static final int STRING_7F0D00DB = 2131558619;
    public static final int STRING_7F0D0195 = 2131558805;
    public static final int STRING_7F0D0061 = 2131558497;
    public static final int STRING_7F0D00DC = 2131558620;
    public static final int STRING_7F0D0196 = 2131558806;
    public static final int STRING_7F0D0062 = 2131558498;
    public static final int STRING_7F0D00E2 = 2131558626;
    public static final int STRING_7F0D0198 = 2131558808;
    public static final int STRING_7F0D0063 = 2131558499;
    public static final int STRING_7F0D00E3 = 2131558627;
    public static final int STRING_7F0D0199 = 2131558809;
    public static final int STRING_7F0D0069 = 2131558505;
    public static final int STRING_7F0D00E5 = 2131558629;
    public static final int STRING_7F0D01AE = 2131558830;
}
