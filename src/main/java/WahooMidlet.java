import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The wahOO Java MIDlet class. Starts the main application task and handles the MIDlet
 * pause and destroy calls.
 */
public final class WahooMidlet
	extends MIDlet {
	//
	//	CONSTRUCTORS
	//

	/**
	 * Creates a wahOO Java MIDlet.
	 */
	public WahooMidlet() {
	}

	//
	//	MIDlet OVERRIDES
	//

	protected final void startApp() throws MIDletStateChangeException {
		Log.logAlways("STARTING APPLICATION...");
		
		try {
			// start the main task only if the module is ready
			if(DeviceCommands.checkModuleReady()) {
				new Thread(new AppTask(this), "Application").start();
			}
		}
		catch(Throwable ex) {
			Log.logAlways("APPLICATION INIT FAILED! " + ex);
			
			// Any init failure is reported to the platform as a state change failure.
			throw new MIDletStateChangeException(ex.getMessage());
		}

		Log.logAlways("APPLICATION STARTED");
	}

	protected final void pauseApp() {
		Log.logAlways("APPLICATION PAUSE CALLED");

		// Pause and destroy only acknowledge. The application thread keeps running.
		notifyPaused();
	}

	protected final void destroyApp(boolean unconditional) {
		Log.logAlways("APPLICATION DESTROY CALLED");

		notifyDestroyed();
	}
}
