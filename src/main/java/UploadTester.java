/*
 * Exercises the library's FileTransfer against a fixed gateway and certificate. main runs one
 * download with command BINLOOKUP and prints Successful when it returns true. Each transfer method
 * builds a FileTransfer and sets it to throw a ResultException on an unsuccessful result. After
 * the transfer it prints the result code, source, status and description. On a ResultException it
 * prints the exception's code, source and description and returns false. uploadBatch wraps a BATCH
 * upload in a retry loop with a wait between attempts.
 */
import com.cyvifen.enterprise.ResultException;
import com.cyvifen.enterprise.ResultExceptionAction;

import java.io.File;

public class UploadTester
{

    public final static String m_logContext = "UploadTester";
    public final static String m_logProcess = "DEBUG";



    public static void main( String args[] )
    {
        try
        {
            // Only a true result prints Successful. On a false result, download has already
            // printed the failure details.
            if( download("iveridev", "{00000000-0000-0000-0000-000000000000}","613123") )
            {
                System.out.println("Successful");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns true once the download finishes without a ResultException, and false after printing
     * one.
     */
    private static boolean download(String gw, String cid, String ug) throws InterruptedException
    {
        try
        {
            com.cyvifen.enterprise.FileTransfer ft = new com.cyvifen.enterprise.FileTransfer();
            ft.setResultExceptionAction(ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL);
            ft.setGateway(gw);
            ft.setCertificateID(cid);
            ft.setCommand("BINLOOKUP");
            ft.setTag("UserGroup", ug);
            ft.setTag("UserName", "Administrator");
            ft.setTag("Password", "");
            // The downloaded file is written to this fixed local path.
            ft.download("d:/tmp.txt");
            // These result getters are read only after a successful transfer. The catch block
            // below reports from the exception instead.
            System.out.println("Code       : " + ft.getResultCode());
            System.out.println("Source     : " + ft.getResultSource());
            System.out.println("Status     : " + ft.getResultStatus().getValue());
            System.out.println("Description: " + ft.getResultDescription());
        }
        catch( ResultException re)
        {
            System.out.println("Code       : " + re.getCode() );
            System.out.println("Source     : " + re.getSource() );
            System.out.println("Description: " + re.getDescription() );
            return false;
        }

        return true;
    }

    /**
     * Uploads batchFile with command BATCH and prints the library's result. Returns true on
     * success and false when the last of the attempts ends in a ResultException.
     */
    private static boolean uploadBatch(String gw, String cid, String ug, File batchFile, int fileTransferRetries, long fileTransferRetrySecondsWait ) throws InterruptedException
    {
        System.out.println("Uploading batch file " + batchFile.getName() );
        // retries counts failed attempts. With fileTransferRetries 2, failures at retries 0 and 1
        // each sleep and loop again. A third failure meets 2 == 2 and returns false, so there are
        // three attempts and two waits.
        int retries=0;

        while( retries <= fileTransferRetries )
        {

            try
            {
                // Each attempt builds and configures its own FileTransfer.
                com.cyvifen.enterprise.FileTransfer ft = new com.cyvifen.enterprise.FileTransfer();
                ft.setResultExceptionAction(ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL);
                ft.setGateway(gw);
                ft.setCertificateID(cid);
                ft.setCommand("BATCH");
                ft.setTag("UserGroup", ug);
                ft.setTag("UserName", "Administrator");
                ft.upload(batchFile.getAbsolutePath());
                System.out.println("Code       : " + ft.getResultCode());
                System.out.println("Source     : " + ft.getResultSource());
                System.out.println("Status     : " + ft.getResultStatus().getValue());
                System.out.println("Description: " + ft.getResultDescription());
                // a successful upload must not be sent again
                return true;
            }
            catch( ResultException re)
            {
                System.out.println("Code       : " + re.getCode() );
                System.out.println("Source     : " + re.getSource() );
                System.out.println("Description: " + re.getDescription() );
                // each failed attempt waits and tries again, up to fileTransferRetries more times
                if( retries++ == fileTransferRetries )
                    return false;
                // The wait is given in seconds and converted to milliseconds for sleep, so 30
                // becomes 30000.
                Thread.sleep(fileTransferRetrySecondsWait * 1000);
            }
        }
        return true;
    }

}
