/*
 * Parses command-line arguments into a library FileTransfer, applies the gateway, certificate,
 * command and login tags from them, then uploads or downloads one local file. main checks the
 * argument count and passes the array to common, which does the transfer. main reports a
 * ResultException by its code, description and source, and any other exception by its message and
 * stack trace.
 */
import com.cyvifen.enterprise.ResultException;
import com.cyvifen.enterprise.ResultExceptionAction;

import java.io.File;

/**
 * Command-line wrapper around com.cyvifen.enterprise.FileTransfer. Its own simple name shadows that
 * library class, so the library type is always written fully qualified here.
 */
class FileTransfer
{

	public static void main( String args[] )
	{
		try 
		{
			System.out.println("FileTransfer Utility...");
			System.out.println("");
			// At least eight arguments are needed: direction, gateway, certificateID, command,
			// userGroup, userName, password and pathFileName. The count must also be even so that
			// the extra arguments pair up as name and value. For example, nine arguments print the
			// usage and ten add one tag.
			if ( (args.length < 8) || ((args.length % 2) == 1) )
			{
				WriteUsage();
			}
			else
			{
				common( args);
				System.out.println("Completed successfully");
			}

		}
		catch( ResultException re)
		{
			// A ResultException is reported through its own code, description and source fields
			// rather than a stack trace.
			System.out.println();
			System.out.println("Code: " + re.getCode() );
			System.out.println("Description: " + re.getDescription() );
			System.out.println("Source: " + re.getSource() );
		}
		catch( Exception e)
		{
			System.out.println();
			System.out.println("Error: " + e.getMessage() );
			e.printStackTrace();
		}
		System.out.println();
	}

	static void WriteUsage()
	{
		System.out.println("Usage: FileTransfer [[-u]|[-d]] gateway certificateID");
		System.out.println("           command userGroup userName password");
		System.out.println("           pathFileName [name1 value1][name2 value2]...");
		System.out.println();
		System.out.println("Options:");
		System.out.println("   -u            Upload");
		System.out.println("   -d            Download");
		System.out.println("   gateway       Name of the gateway connecting to (eg nedbank) - '.' for default");
		System.out.println("   certificateID cyviFen CertificateID for current machine in Guid format - '.' for default");
		System.out.println("   command       What type of file is being transferred");
		System.out.println("   userGroup     User Group as per BackOffice login");
		System.out.println("   userName      User Name as per BackOffice login");
		System.out.println("   password      Password as per BackOffice login");
		System.out.println("   pathFileName  Full path on the local machine of:");
		System.out.println("                  Upload: where file currently resides");
		System.out.println("                  Download: where to place the downloaded file");
		System.out.println();
		System.out.println("   name1         Name of tag to set");
		System.out.println("   value1        Value of tag");
	}

	public static void common( String args[] ) throws Exception
	{
		com.cyvifen.enterprise.FileTransfer ft;
		String pathFileName;
		int i;

		ft = new com.cyvifen.enterprise.FileTransfer();

		// A lone '.' skips the setter, so the library keeps its own gateway or certificate.
		if(!args[1].equals("."))
			ft.setGateway(args[1]);
      if(!args[2].equals("."))
        ft.setCertificateID(args[2]);
		// With this setting an unsuccessful result raises a ResultException, which main catches
		// and prints.
		ft.setResultExceptionAction(ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL);
		ft.setCommand( args[3] );
		ft.setTag( "UserGroup", args[4] );
		ft.setTag( "UserName" , args[5] );
		ft.setTag( "Password", args[6] );
		pathFileName = args[7];

		// Extra arguments are read as pairs starting at index 8. The even count checked in main
		// keeps args[i+1] in range.
		for( i = 8; i < args.length; i += 2 )
		{
			ft.setTag( args[i], args[i+1] );
		}

		// The direction flag is matched without regard to case, so -D and -U also work. It is
		// checked only after every setting has been applied.
		String arg = args[0].toLowerCase();

		if( arg.equals("-d") )
		{
			System.out.println("Downloading: " + pathFileName );
			ft.download( pathFileName );
			System.out.println("File " + (new File(pathFileName)).getAbsolutePath() + " downloaded succesfully");
		}
		else if( arg.equals("-u") )
		{
			System.out.println("Uploading: " + pathFileName );
			ft.upload( pathFileName );
			System.out.println("File " + (new File(pathFileName)).getAbsolutePath() + " uploaded succesfully");
		}
		else
		{
			// Any other flag goes to main's generic handler, which prints this message.
			throw new Exception("First parameter must be -u or -d");
		}

	}

}
