/*
 * Checks the command-line arguments, then builds and starts the MKIIApp.
 */
package Mkii;

public class JavaApp
{

	public static void main(String[] args) 
	{
		MKIIApp app = new MKIIApp();
		
		// "-version" in any letter case prints the version and exits; any other single argument
		// becomes addip.
		if (args.length == 1) {
		    if (args[0].equalsIgnoreCase("-version")) {
				System.out.println(MKIIApp.smSunVersionStr);
				System.exit(0);
		    }
		    app.addip = args[0];
		} else if (args.length > 1) {
			System.out.println(" Usage arguments:[<Ip-address> |-Version]");
			System.exit(0);
		}				
		app.init();
		app.makeApp();
		app.start();
    }
}
