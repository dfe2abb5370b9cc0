import com.cyvifen.enterprise.ResultException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Starts the configuration utility on the console: System.in is copied into its input pipe and
 * its output pipe to System.out, each from a thread of its own. The program ends when the
 * utility's run returns and all its text has been printed.
 */
class SystemStream
{
	public static void main( String args[] ) throws ResultException
	{
		ClientConfigImpl config = new ClientConfigImpl();
		copy(System.in, config.getInputStream());
		Thread output = copy(config.getOutputStream(), System.out);
		config.run(args);
		ClientConfigImpl.out.close();
		try { output.join(); } catch (InterruptedException x) { }
		System.exit(0);
	}

	static Thread copy(final InputStream from, final OutputStream to)
	{
		Thread thread = new Thread()
		{
			public void run()
			{
				try
				{
					byte[] buffer = new byte[1024];
					int len;
					while ((len = from.read(buffer)) != -1)
					{
						to.write(buffer, 0, len);
						to.flush();
					}
				}
				catch (Exception ex) { }
			}
		};
		thread.setDaemon(true);
		thread.start();
		return thread;
	}
}
