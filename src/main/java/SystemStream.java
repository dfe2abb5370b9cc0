import com.cyvifen.enterprise.ResultException;

/**
 * Entry point with an empty body; running it does nothing.
 */
class SystemStream
{
	public static void main( String args[] ) throws ResultException
	{
	}
}
