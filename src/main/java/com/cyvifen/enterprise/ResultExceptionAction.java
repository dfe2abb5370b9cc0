/*
 * Enum-like set of three shared instances wrapping the codes 0, 1 and 2. Each is exposed under an
 * upper-case name and a mixed-case alias for the same object, so instances can be compared with
 * ==, and the private constructor keeps these the only instances.
 */
package com.cyvifen.enterprise;

public class ResultExceptionAction
{
    private static final int resultExceptionThrowingOff = 0;
    private static final int resultExceptionOnGeneralError = 1;
    private static final int resultExceptionOnUnsuccessful = 2;

    private int value;

    private ResultExceptionAction(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Any code other than 0 or 1, e.g. 7 or -1, maps to RESULT_EXCEPTION_ON_UNSUCCESSFUL, so this
     * never returns null.
     */
    public static ResultExceptionAction getResultExceptionAction(int value)
    {
        switch (value)
        {
            case resultExceptionThrowingOff:
                return RESULT_EXCEPTION_THROWING_OFF;
            case resultExceptionOnGeneralError:
                return RESULT_EXCEPTION_ON_GENERAL_ERROR;
            default:
                return RESULT_EXCEPTION_ON_UNSUCCESSFUL;
        }
    }

    /**
     * Spelled with a capital T, so it does not override Object.toString; string concatenation
     * still uses the default form.
     */
    public String ToString()
    {
        switch (value)
        {
            case resultExceptionThrowingOff:
                return "ResultExceptionThrowingOff";
            case resultExceptionOnGeneralError:
                return "ResultExceptionOnGeneralError";
            case resultExceptionOnUnsuccessful:
                return "ResultExceptionOnUnsuccessful";
        }

        return "";
    }

    //Enum values
    public final static ResultExceptionAction RESULT_EXCEPTION_THROWING_OFF = new ResultExceptionAction(resultExceptionThrowingOff);
    public final static ResultExceptionAction ResultExceptionThrowingOff = RESULT_EXCEPTION_THROWING_OFF;

    public final static ResultExceptionAction RESULT_EXCEPTION_ON_GENERAL_ERROR = new ResultExceptionAction(resultExceptionOnGeneralError);
    public final static ResultExceptionAction ResultExceptionOnGeneralError = RESULT_EXCEPTION_ON_GENERAL_ERROR;

    public final static ResultExceptionAction RESULT_EXCEPTION_ON_UNSUCCESSFUL = new ResultExceptionAction(resultExceptionOnUnsuccessful);
    public final static ResultExceptionAction ResultExceptionOnUnsuccessful = RESULT_EXCEPTION_ON_UNSUCCESSFUL;
}
