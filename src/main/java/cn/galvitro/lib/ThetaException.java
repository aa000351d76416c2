/*
 * Defines the checked exception the camera layer throws, which carries an int status and an
 * optional list of camera error names. The status comes from an explicit value, from a server
 * error-code string mapped by convertCode, or from the 1013 default when only a message is given.
 * The error-name constants and SHOOTING_ERROR_LIST are used by the controller to decide when a
 * capture counts as failed.
 */
package cn.galvitro.lib;

public class ThetaException extends Exception {

    public static final String ERROR_CANT_USE_THIS_CARD = "CANT_USE_THIS_CARD";
    public static final String ERROR_CARD_ACCESS_FAIL = "CARD_ACCESS_FAIL";


    // osc main battery error
    public static final String ERROR_BATTERY_CHARGE_FAIL = "BATTERY_CHARGE_FAIL";

    public static final String ERROR_CAPTURE_HW_FAILED = "CAPTURE_HW_FAILED";
    public static final String ERROR_COMPASS_CALIBRATION = "COMPASS_CALIBRATION";
    /** Number of files exceeded */
    public static final String ERROR_FILE_NUMBER_OVER = "FILE_NUMBER_OVER";
    public static final String ERROR_FORMAT_CARD = "FORMAT_CARD";
    public static final String ERROR_FORMAT_INTERNAL_MEM = "FORMAT_INTERNAL_MEM";
    public static final String ERROR_HIGH_TEMPERATURE = "HIGH_TEMPERATURE";
    public static final String ERROR_INCORRECT_FW_FILE = "INCORRECT_FW_FILE";
    public static final String ERROR_INTERNAL_MEM_ACCESS_FAIL = "INTERNAL_MEM_ACCESS_FAIL";
    public static final String ERROR_NO_DATE_SETTING = "NO_DATE_SETTING";
    public static final String ERROR_NO_FW_FILE = "NO_FW_FILE";
    public static final String ERROR_NO_BATTERY_FOR_FW_UPDATE = "NO_BATTERY_FOR_FW_UPDATE";
    public static final String ERROR_NO_MEMORY = "NO_MEMORY";
    /** Unspecified error */
    public static final String ERROR_UNEXPECTED = "UNEXPECTED_ERROR";
    public static final String ERROR_WRITING_DATA = "WRITING_DATA";

    private static final String ERRORCODE_UNKNOWN_COMMAND = "unknownCommand"; // 1001
    private static final String ERRORCODE_DISABLED_COMMAND = "disabledCommand"; // 1002
    private static final String ERRORCODE_CAMERA_IN_EXCLUSIVE_USE = "cameraInExclusiveUse"; // 1003
    private static final String ERRORCODE_MISSING_PARAMETER = "missingParameter"; // 1004
    private static final String ERRORCODE_INVALID_PARAMETER_NAME = "invalidParameterName"; // 1005
    /**
     * Has no number note; convertCode maps it to 1006, the same as "unexpected".
     */
    private static final String ERRORCODE_INVALID_PARAMETER_VALUE = "invalidParameterValue";
    private static final String ERRORCODE_UNEXPECTED = "unexpected"; // 1006
    private static final String ERRORCODE_SERVICE_UNAVAILABLE = "serviceUnavailable"; // 1007
    private static final String ERRORCODE_NO_FREE_SPACE = "noFreeSpace"; // 1008
    private static final String ERRORCODE_NO_FILE_NAME = "noFileName"; // 1009
    private static final String ERRORCODE_UPLOAD_FILE_INVALID = "uploadFileInvalid"; // 1010
    private static final String ERRORCODE_INVALID_SESSION_ID = "invalidSessionId"; // 1012
    private static final String ERRORCODE_INVALID_FILE_FORMAT = "invalidFileFormat"; // 1014
    /** Broken file */
    private static final String ERRORCODE_CORRUPTED_FILE = "corruptedFile"; // 1015
    private static final String ERRORCODE_CANCELED_SHOOTING = "canceledShooting"; // 1016
    /**
     * Numeric statuses callers compare against getStatus(); the controller branches on 1006, 1007
     * and 1012.
     */
    public static final int STATUS_UNKNOWN_COMMAND = 1001;
    public static final int STATUS_DISABLED_COMMAND = 1002;
    public static final int STATUS_CAMERA_IN_EXCLUSIVE_USE = 1003;
    public static final int STATUS_MISSING_PARAMETER = 1004;
    public static final int STATUS_INVALID_PARAMETER_NAME = 1005;
    public static final int STATUS_INVALID_PARAMETER_VALUE = 1006;
    /**
     * Shares the value 1006 with STATUS_INVALID_PARAMETER_VALUE, so a status check for either one
     * matches both.
     */
    public static final int STATUS_UNEXPECTED = 1006;
    public static final int STATUS_SERVICE_UNAVAILABLE = 1007;
    public static final int STATUS_NO_FREE_SPACE = 1008;
    public static final int STATUS_NO_FILE_NAME = 1009;
    public static final int STATUS_UPLOAD_FILE_INVALID = 1010; // 1010
    public static final int STATUS_INVALID_CONTENT_TYPE = 1011;
    public static final int STATUS_INVALID_SESSION_ID = 1012;
    public static final int STATUS_UNDEFINED_ERROR = 1013;
    public static final int STATUS_INVALID_FILE_FORMAT = 1014; // 1014
    /** Broken file */
    public static final int STATUS_CORRUPTED_FILE = 1015; // 1015
    public static final int STATUS_CANCELED_SHOOTING = 1016; // 1016
    /**
     * Nine names; a camera error outside this list, such as HIGH_TEMPERATURE, does not make
     * checkErrorOnShooting throw.
     */
    public static final String[] SHOOTING_ERROR_LIST =
            {
                    ERROR_NO_MEMORY,
                    ERROR_FILE_NUMBER_OVER,
                    ERROR_CAPTURE_HW_FAILED,
                    ERROR_CANT_USE_THIS_CARD,
                    ERROR_FORMAT_INTERNAL_MEM,
                    ERROR_FORMAT_CARD,
                    ERROR_INTERNAL_MEM_ACCESS_FAIL,
                    ERROR_CARD_ACCESS_FAIL,
                    ERROR_UNEXPECTED
    };


    private static final long serialVersionUID = 1L;

    private int status;

    /**
     * Stays null unless the three-argument constructor supplied a list.
     */
    private String[] errors;

    /**
     * With no code to map, the status defaults to 1013.
     */
    public ThetaException(String message) {
        super(message);
        this.status = STATUS_UNDEFINED_ERROR;
    }

    /**
     * A null errorCode throws NullPointerException inside convertCode, because it calls
     * code.equals.
     */
    public ThetaException(String errorCode, String message) {
        super(message);
        this.status = convertCode(errorCode);
    }

    public ThetaException(int status, String message, String[] errors) {
        super(message);
        this.status = status;
        this.errors = errors;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Returns null for exceptions built without an error list.
     */
    public String[] getErrors() {
        return errors;
    }

    /**
     * Checks the strings in order with case-sensitive equals, and the first match wins. For
     * example, "invalidSessionId" gives 1012, while "InvalidSessionId" or any unlisted code gives
     * 1013. No string maps to 1011.
     */
    private static int convertCode(String code) {
        return (code.equals(ERRORCODE_UNKNOWN_COMMAND)) ? STATUS_UNKNOWN_COMMAND
                : (code.equals(ERRORCODE_DISABLED_COMMAND)) ? STATUS_DISABLED_COMMAND
                : (code.equals(ERRORCODE_CAMERA_IN_EXCLUSIVE_USE)) ? STATUS_CAMERA_IN_EXCLUSIVE_USE
                : (code.equals(ERRORCODE_MISSING_PARAMETER)) ? STATUS_MISSING_PARAMETER
                : (code.equals(ERRORCODE_INVALID_PARAMETER_NAME)) ? STATUS_INVALID_PARAMETER_NAME
                : (code.equals(ERRORCODE_INVALID_PARAMETER_VALUE)) ? STATUS_INVALID_PARAMETER_VALUE
                : (code.equals(ERRORCODE_UNEXPECTED)) ? STATUS_UNEXPECTED
                : (code.equals(ERRORCODE_SERVICE_UNAVAILABLE)) ? STATUS_SERVICE_UNAVAILABLE
                : (code.equals(ERRORCODE_NO_FREE_SPACE)) ? STATUS_NO_FREE_SPACE
                : (code.equals(ERRORCODE_NO_FILE_NAME)? STATUS_NO_FILE_NAME
                : (code.equals(ERRORCODE_UPLOAD_FILE_INVALID) ? STATUS_UPLOAD_FILE_INVALID
                : (code.equals(ERRORCODE_INVALID_SESSION_ID) ? STATUS_INVALID_SESSION_ID
                : (code.equals(ERRORCODE_INVALID_FILE_FORMAT) ? STATUS_INVALID_FILE_FORMAT
                : (code.equals(ERRORCODE_CORRUPTED_FILE) ? STATUS_CORRUPTED_FILE
                : (code.equals(ERRORCODE_CANCELED_SHOOTING) ? STATUS_CANCELED_SHOOTING
                : STATUS_UNDEFINED_ERROR
        ))))));
    }
}
