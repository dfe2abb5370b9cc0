/*
 * Enum-like wrapper for the status codes -1, 0 and 1, with three shared instances. Each is
 * reachable under an upper-case name and a mixed-case alias for the same object, and the private
 * constructor keeps these the only instances.
 */
package com.cyvifen.enterprise;

public final class ResultStatus
{
    private static final int unsuccessful = -1;
    private static final int successful = 0;
    private static final int successfulWithWarning = 1;

    private int value;

    private ResultStatus(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * An unknown code such as 2 yields null rather than a default, so callers must check the
     * result.
     */
    public static ResultStatus getResultStatus(int value)
    {
        switch (value)
        {
            case unsuccessful:
                return UNSUCCESSFUL;
            case successful:
                return SUCCESSFUL;
            case successfulWithWarning:
                return SUCCESSFUL_WITH_WARNING;
        }
        return null;
    }

    /**
     * Returns the status name; with its capital T it does not override Object.toString.
     */
    public String ToString()
    {
        switch (value)
        {
            case unsuccessful:
                return "Unsuccessful";
            case successful:
                return "Successful";
            case successfulWithWarning:
                return "SuccessfulWithWarning";
        }

        return "";
    }
    //Enum values
    public final static ResultStatus UNSUCCESSFUL = new ResultStatus(unsuccessful);
    public final static ResultStatus Unsuccessful = UNSUCCESSFUL;

    public final static ResultStatus SUCCESSFUL = new ResultStatus(successful);
    public final static ResultStatus Successful = SUCCESSFUL;

    public final static ResultStatus SUCCESSFUL_WITH_WARNING = new ResultStatus(successfulWithWarning);
    public final static ResultStatus SuccessfulWithWarning = SUCCESSFUL_WITH_WARNING;
}
