/*
 * Holds the fixed user-facing text of the reporter as public static strings, grouped by a name
 * prefix: measurement group and statistic labels, session loading errors, and one message for each
 * importer failure code. ImportAdapter.resolveError picks ImportAdapter_N for importer exit code
 * -N, so the number in each of those names is tied to an exit code and must not be renumbered on
 * its own. The fields are not final, so any code can reassign them at runtime, and every reader
 * then sees the new text.
 */
package com.zentera.webload.reporter;

public class Messages {

    public static String MeasurementGroupEnum_Performance = "Performance Measurements";
    public static String MeasurementGroupEnum_HTTPStatuses = "HTTP Response Statuses";
    public static String MeasurementGroupEnum_TPS = "Transactions Per Second";
    public static String MeasurementGroupEnum_TransactionCounters = "Transaction Counters";
    public static String MeasurementGroupEnum_TransactionReponseTimes = "Transaction Response Times";
    public static String MeasurementGroupEnum_UserDefined = "User Defined Measurements";

    public static String StatisticsEnum_Count = "Count";
    /**
     * The parentheses are part of the value here and in StatisticsEnum_Summary, so a caller that
     * adds its own brackets would show them twice.
     */
    public static String StatisticsEnum_Current = "(Current)";
    public static String StatisticsEnum_Max = "Max";
    public static String StatisticsEnum_Min = "Min";
    public static String StatisticsEnum_Percentile = "Percentile";
    public static String StatisticsEnum_STDev = "STDev";
    public static String StatisticsEnum_Sum = "Sum";
    public static String StatisticsEnum_Summary = "(Summary)";
    public static String StatisticsEnum_Time = "Time";
    public static String StatisticsEnum_Average = "Average";

    /**
     * The value begins with a space, so it can be appended straight onto another label without
     * adding a separator.
     */
    public static String StatisticsType_0 = " (Current Value)";
    
    /**
     * The SessionData_ and Session_ messages are plain text with no codes attached. None of them
     * is looked up by number in the code shown here.
     */
    public static String SessionData_0 = "Error loading sessionData from XML Document, could not extract sessionData element";	
    public static String SessionData_1 = "Could not load session, name attribute can not be empty";	
    public static String SessionData_2 = "Could not load session, resolution attribute can not be empty";	
    public static String SessionData_3 = "Incorrect Integer format in resolution attribute";	
    public static String SessionData_4 = "Could not load session, session time is not in TimeStamp format";	
    public static String SessionData_5 = "Database error retrieving session from database:";
    /**
     * The {0} placeholder is not filled in here, so the string has to go through a formatter that
     * replaces it with the session name before it is shown.
     */
    public static String SessionData_6 = "Session : {0} no longer exists in the sessions repository.";		
    /**
     * SessionData_7, _8 and _9 begin with the labels and commas of a one-line session description,
     * so they are meant to be joined in this order with the values placed between them.
     */
    public static String SessionData_7 = "Name:";	
    public static String SessionData_8 = ",Started:";
    public static String SessionData_9 = ",Ended:";
    
    public static String Session_3 = "Error loading session from XML Document, could not extract session element";
    public static String Session_4 = "Invalid XML format, there should be one sessionData element";
    public static String Session_5 = "Missing Sessions";
    public static String Session_6 = "Invalid XML format, there should be only one additional element for one session";
    public static String Session_11 = "Invalid XML format, there should be only one agendas element for one session";
    
    //ImportAdapter
    public static String ImportAdapter_1 = "IMPORT FAILED";
    /**
     * ImportAdapter_1 through _14 match exit codes -1 through -14 in ImportAdapter.resolveError.
     * ImportAdapter_1 serves as the generic failure for -1.
     */
    public static String ImportAdapter_2 = "IMPORT FAILED, invalid parameters";
    /**
     * The trailing space is needed because resolveError appends the session path directly, giving
     * "IMPORT FAILED, session file does not exist /data/x.ls" for code -3.
     */
    public static String ImportAdapter_3 = "IMPORT FAILED, session file does not exist ";
    public static String ImportAdapter_4 = "IMPORT FAILED, could not connect to database";
    public static String ImportAdapter_5 = "IMPORT FAILED, a session by that name already exists";
    public static String ImportAdapter_6 = "IMPORT FAILED, error in session data";
    public static String ImportAdapter_7 = "IMPORT FAILED, Ensure that the session files are saved and not in use";
    public static String ImportAdapter_8 = "IMPORT FAILED, could not import session log data";
    public static String ImportAdapter_9 = "IMPORT FAILED, \".dat\" file is missing.";
    public static String ImportAdapter_10 = "IMPORT FAILED, \".isd\" file is missing.";
    public static String ImportAdapter_11 = "IMPORT FAILED, \".sdb\" file is missing.";
    public static String ImportAdapter_12 = "IMPORT FAILED, files are missing.";
    public static String ImportAdapter_13 = "There is no active license. To get full WebLOAD capabilities please contact your Account Manager at sales@vendor.example";
    public static String ImportAdapter_14 = "IMPORT FAILED, session file is inconsistent with the saved session, re-import the original session file.";
    
    /**
     * The private constructor keeps the class from being instantiated, so the strings are only
     * reached statically.
     */
    private Messages () {
        
    }
}
