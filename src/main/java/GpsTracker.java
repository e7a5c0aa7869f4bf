import com.siemens.icm.io.BearerControl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;
import javax.microedition.io.UDPDatagramConnection;

/**
 * Single shared tracker state. Locks: logBuffer guards the motion, ignition, ping, sample and pin
 * fields; serialLock guards the GPS port and the no-fix task; configLock guards the UDP connection
 * and gateway choice; primaryQueue guards the packet queues and the sequence; the instance itself
 * guards init and pendingRecords.
 */
public final class GpsTracker
{
	// Singleton instance
	public static final GpsTracker instance = new GpsTracker();

	// Shortcut to the log buffer, also used as a sync handle to other members
	private final StringBuffer logBuffer = new StringBuffer( 120 );

	// Speed sample averaging
	private byte lastSpeed;
	private int sampleCount;
	private int rssiSum;

	// GPS fix status
	private byte fixQuality;
	private boolean gpsFix;

	// Are we tracking?
	private boolean trackingMode;

	// Which Io Gateway is used? Primary or Secondary?
	private boolean secondaryGateway;

	// Currently open UDP connection
	private UDPDatagramConnection udpConnection;

	// GPS port
	private final Object serialLock = new Object();
	private InputStream gpsInput;
	private OutputStream gpsOutput;
	private CommConnection gpsConnection;

	// Timer used for scheduling
	private Timer timer;

	// Lock for the UDP connection and gateway selection, and the packet queues
	private final Object configLock = new Object();
	private VectorQueue primaryQueue;
	private VectorQueue overflowQueue;

	private byte packetSeq;

	// Is the power on?
	private Boolean poweredState;

	// Is the output pin on?
	private boolean outputPin;

	// Distance accumulated since the last track point
	private double speedSum;

	// Current values of external pins
	private boolean externalPin1;
	private boolean externalPin2;
	private boolean externalPin3;
	private boolean externalPin4;

	// Motion state and error counters
	private boolean moving;
	private int dirtyShutdownCount = 0;
	private int gpsErrorCount = 0;
	private int udpErrorCount = 0;

	// Clock sync pending flag and the time the dirty shutdown count started
	private boolean firstFix = true;
	private String dirtySince;

	private TimerTask powerSaveTask;
	private int motionEventCount;

	// Ignition state
	private boolean ignition;
	private boolean ignitionOffLatch;
	private String ignitionChangedAt;

	// Ping states...
	private boolean pingPending;
	private boolean pingReceived;

	// Did the last sample change the motion state?
	private boolean motionChanged;

	// Track points queued for later retrieval
	private TrackPoint[] pendingRecords = new TrackPoint[0];

	// Has the data link been set to GPRS 'class 10'?
	private boolean gprsClassSet = false;

	// Handle to delay task used to reset the GPS receiver when there is no fix
	private TimerTask noFixResetTask;

	// Is the GPS receiver asleep?
	private boolean gpsAsleep;

	/**
	 * Must run before any queue method, since enqueuePacket, takePacket, queuedPacketCount and
	 * nextSequence all lock on primaryQueue, which is created here.
	 */
	protected final synchronized void init()
	{
		Throwable initFailure = null;

		// Load configuration and apply the logging level
		try
		{
			Log.setLevel( ConfigManager.getProperty( "app.logging.level" ) );

			// One time cleanup of legacy storage
			if( !ConfigManager.getBoolean( "legacy-cleanup-done" ) )
			{
				DeviceCommands.migrateLegacyStorage();
				ConfigManager.setProperty( "legacy-cleanup-done", "true" );
			}
		}
		catch( Throwable x )
		{
			Log.error( "ERROR LOADING CONFIG FILES: " + x, null );
			initFailure = x;
		}

		// Sample the power input pin
		ModemCommands.setPinLock( true, ( byte )4, false );
		// poweredState stays null until this read, so before init both isPowered and isPoweredOff
		// return false.
		poweredState = ModemCommands.readInput( ( byte )4 ) ? Boolean.TRUE : Boolean.FALSE;
		ModemCommands.setPinLock( false, ( byte )4, false );

		// Reset the relays
		RelaySwitch.resetRelays();

		// Configure the external pins
		ExternalPin.configure( true );

		// Set the clock from NITZ time if available
		String SAVED_NITZ = ModemCommands.getNitzTime();
		if( SAVED_NITZ != null )
			ModemCommands.setRtc( SAVED_NITZ, "NITZ" );
		else 
			Log.logAlways( "NITZ time not available" );

		// Set up the primary packet queue
		primaryQueue = new VectorQueue( ConfigManager.getInt("app.packets-per-file") );
		// A config load failure is remembered and can only be queued now that primaryQueue exists.
		if( initFailure != null )
			enqueueText( "Error loading config: " + initFailure );

		// Set up persisted state, so we know if this was a dirty boot
		ConfigStore stateStore;
		// Whatever was read, this boot is counted as dirty and saved with reason "Power Cut". Only
		// recordShutdown with a reason rewrites that, and only with restoreAll does the count
		// return to 0.
		if( ( stateStore = ConfigStore.load( "state.txt", false ) ) != null )
		{
			dirtyShutdownCount = StringUtil.parseInt( stateStore.get( "dirty.shutdown" ) );

			String reason = stateStore.get( "shutdown.reason" );
			if( StringUtil.hasText( reason ) )
				AppTask.bootReason = reason;

			dirtySince = stateStore.get( "dirty.since" );
		}
		else
			stateStore = new ConfigStore( 3 );

		// Count this boot as dirty until a clean shutdown is recorded
		dirtyShutdownCount++;

		// If we don't know where it started, right now is a good guess
		if( !StringUtil.hasText( dirtySince ) )
			dirtySince = ModemCommands.getRtcValue();

		// Persist the state, assuming a power cut until a clean shutdown overwrites it
		writeState( stateStore, dirtyShutdownCount, dirtySince, "Power Cut" );

		// If NITZ time was available, append the current clock to the boot reason
		if( SAVED_NITZ != null )
			AppTask.bootReason += ' ' + ModemCommands.getRtcValue();
	}


	private static void writeState( final ConfigStore stateStore, final int dirtyCount, final String dirtyDate, final String reason )
	{
		stateStore.put( "dirty.shutdown", Integer.toString( dirtyCount ) );
		stateStore.put( "dirty.since", dirtyDate );
		stateStore.put( "shutdown.reason", reason );
		ConfigStore.save( "state.txt", stateStore );
	}

	public final Timer getTimer()
	{
		if( timer == null )
			timer = new Timer();
		return timer;
	}

	/**
	 * Flushes the overflow queue before the primary one, then saves config. Queue write failures
	 * are appended to the reason. With restoreAll the count goes to 0 and the dirty period
	 * restarts now; otherwise the current count and start time are kept.
	 */
	public final void recordShutdown( String reason, final boolean restoreAll )
	{
		// Failure while flushing a queue, appended to the reason
		Throwable shutdownSaveFailure = null;

		// Always flush existing buffered data
		if( overflowQueue != null && !overflowQueue.items.isEmpty() )
		{
			if( ( shutdownSaveFailure = flushQueue( /*overflow*/true ) ) != null && reason != null )
				reason = reason + " / Overflow Queue [" + shutdownSaveFailure + ']';
		}

		if( primaryQueue != null && !primaryQueue.items.isEmpty() )
		{
			if( ( shutdownSaveFailure = flushQueue( /*overflow*/false ) ) != null && reason != null )
				reason = reason + " / Primary Queue [" + shutdownSaveFailure + ']';
		}

		// Save configuration
		ConfigManager.save();

		// With a null reason the queues are still flushed, but state.txt is not rewritten, so this
		// boot stays counted as dirty.
		if( reason == null )
			return;

		// A clean shutdown resets the dirty count
		writeState( new ConfigStore( 3 ), restoreAll ? 0 : dirtyShutdownCount,
			restoreAll ? ModemCommands.getRtcValue() : dirtySince, reason );
	}


	private final Throwable flushQueue( final boolean newest )
	{
		final VectorQueue queue = newest ? overflowQueue : primaryQueue;

		// The queue must exist. enqueuePacket calls this while holding the primaryQueue lock, so
		// the lock order is primary queue, then overflow queue.
		synchronized( queue )
		{
			try
			{
				FlashFileEntry entry = FlashFileEntry.addEntry( newest );
				for( Enumeration packets = queue.items.elements(); packets.hasMoreElements(); )
				{
					Packet packet = ( Packet ) packets.nextElement();
					// Only packets flagged expires are written; the others are discarded when the
					// queue is cleared.
					if( packet != null && packet.expires )
						entry.appendPacket(packet);
				}

				int writtenCount = entry.release();
				if( writtenCount > 0 && Log.isDebugEnabled() )
					Log.debug( "Successfully wrote " + writtenCount + ' ' + ( newest ? "newest" : "oldest" ) + " ob packets to " + entry );

				return null;
			}
			catch( Throwable x )
			{
				Log.error( "Failed to write ob packets to file: " + x, null );
				return x;
			}
			finally
			{
				// The queue is cleared even when writing failed, so a failed flush drops its
				// packets rather than keeping them for another try.
				queue.items.removeAllElements();
			}
		}
	}


	public final boolean isPowered()
	{
		if( poweredState == null || !poweredState.booleanValue() )
			return false;
		return true;
	}

	public final boolean isPoweredOff()
	{
		if( poweredState == null || poweredState.booleanValue() )
			return false;
		return true;
	}

	/**
	 * Returns the open stream if there is one. On failure the port is closed, the error count
	 * rises and null is returned; a success resets the count.
	 */
	public final InputStream openGps( final boolean configureRx )
	{
		synchronized( serialLock )
		{
			if( gpsInput != null )
				return gpsInput;

			try
			{
				if( gpsConnection == null )
					gpsConnection = (CommConnection)Connector.open( "comm:gps0" );

				gpsInput = gpsConnection.openInputStream();
				gpsOutput = gpsConnection.openOutputStream();

				// Configure the receiver if requested
				if( configureRx )
					configureReceiver();

				// We're all clear now
				gpsErrorCount = 0;
			}
			catch( Throwable x )
			{
				AppTask.handleEvent( new Packet2( ( byte )1, ( byte )52, ++gpsErrorCount, x ) );
				closeGps(); // just to make sure
			}

			return gpsInput;
		}
	}


	public final void resetReceiver()
	{
		try
		{
			synchronized( serialLock )
			{
				// Open the port if needed
				if( gpsOutput == null )
					openGps( false );

				if( Log.isInfoEnabled() )
					Log.info( "Resetting GPS receiver, CFG-RST 0604" );

				// CFG-RST: reset the receiver
				gpsOutput.write( DeviceCommands.buildModeRequest( 65535, 2 ) );
				gpsOutput.flush();
			}

			// Give the receiver time to restart
			DeviceCommands.sleepFor( 10000L );

			// The lock was released for the ten second sleep so other port users are not blocked.
			// The port may have been closed meanwhile, hence the null check.
			synchronized( serialLock )
			{
				if( gpsOutput != null )
					configureReceiver();
			}
		}
		catch( Throwable x )
		{
			AppTask.handleEvent( new Packet2( ( byte )1, ( byte )52, ++gpsErrorCount, x ) );
			closeGps(); // just to make sure
		}
	}


	/**
	 * The caller must hold serialLock with the port open. The interval setting is multiplied by
	 * 1000 for the rate request, so 5 becomes 5000.
	 */
	private final void configureReceiver() throws IOException
	{
		int rateMillis = ConfigManager.getInt( "app.gps-read-interval" );
		if( Log.isInfoEnabled() )
			Log.info( "Updating GPS rate to " + rateMillis + " seconds, CFG-RATE 0608" );

		// CFG-RATE: Set NMEA message rate
		gpsOutput.write( DeviceCommands.buildConfigRequest( rateMillis * 1000 ) );
		gpsOutput.flush();

		// CFG-MSG: enable only message ids 0 and 4, disable the others
		if( Log.isInfoEnabled() )
			Log.info( "Disabling unwanted NMEA sentences, CFG-MSG 0601" );

		byte[] messageClassIds = new byte[ 11 ];
		boolean[] enabled = new boolean[ messageClassIds.length ];

		// Ids 0 to 10 are listed, and only 0 and 4 are enabled.
		for( int i = 0; i < messageClassIds.length; i++ )
		{
			messageClassIds[ i ] = (byte)i;
			enabled[ i ] = i == 0 || i == 4; // GPGGA / GPRMC
		}

		// Not flushed here; the final flush sends this and the SBAS request together.
		gpsOutput.write( DeviceCommands.buildRouteRequest( messageClassIds, enabled ) );

		// CFG-SBAS: Enable SBAS
		if( Log.isInfoEnabled() )
			Log.info( "Enabling SBAS, CFG-SBAS 0616" );

		gpsOutput.write( DeviceCommands.buildInitRequest() );

		// Now send them
		gpsOutput.flush();
	}


	public final void closeGps()
	{
		synchronized( serialLock )
		{
			FileUtil.closeOutput( gpsOutput );
			FileUtil.closeInput( gpsInput );
			FileUtil.closeConnection( gpsConnection );

			gpsOutput = null;
			gpsInput = null;
			gpsConnection = null;
		}
	}

	/**
	 * The caller holds serialLock. Mode 8 requests sleep and 9 requests wake. A port reopened here
	 * is opened without configuration, so on wake it is configured after the command. Returns
	 * false on any failure, leaving the caller's state unchanged.
	 */
	private final boolean sendSleepCommand( final boolean on )
	{
		try
		{
			boolean reopened = gpsOutput == null;
			if( reopened )
				openGps( false );

			gpsOutput.write( DeviceCommands.buildModeRequest( 1, on ? 8 : 9 ) );
			gpsOutput.flush();

			// Re-configure after reopening the port when waking
			if( reopened && !on )
				configureReceiver();

			return true;
		}
		catch( Throwable x )
		{
			Log.error( "Error " + ( on ? "sleeping" : "waking" ) + " GPS sleep: " + x, null );
			return false;
		}
	}


	public final void sleepGps()
	{
		synchronized( serialLock )
		{
			if( Log.isInfoEnabled() )
				Log.info( "Putting GPS receiver to sleep" );

			if( !sendSleepCommand( true ) )
			{
				if( Log.isInfoEnabled() )
					Log.info( "COULD NOT PUT GPS TO SLEEP!" );

				return;
			}

			// State changes only after the sleep command succeeded. Clearing the fix keeps track
			// points from reporting a stale fix while onFixChanged ignores updates.
			cancelNoFixReset(); // in case
			gpsAsleep = true;
			gpsFix = false;
			fixQuality = 0;
			RelaySwitch.relayA.disable();
		}
	}


	protected final void wakeGps()
	{
		synchronized( serialLock )
		{
			if( !gpsAsleep )
			{
				if( Log.isInfoEnabled() )
					Log.info( "GPS receiver already awake" );

				return;
			}

			Log.info( "Waking up GPS receiver" );

			if( !sendSleepCommand( false ) )
			{
				if( Log.isInfoEnabled() )
					Log.info( "COULD NOT WAKE UP GPS!" );

				return;
			}

			// Turn relay A back on
			RelaySwitch.relayA.enable();

			// Start the no-fix reset timer
			if( gpsAsleep )
				startNoFixReset();

			// Cleared only after a successful wake, so a failed wake leaves the receiver marked
			// asleep and can be retried.
			gpsAsleep = false;
		}
	}


	public final boolean isAsleep()
	{
		return gpsAsleep;
	}


	public final UDPDatagramConnection openUdp()
	{
		synchronized( configLock )
		{
			if( udpConnection != null )
				return udpConnection;

			// The class is set once per run and only while registered; otherwise it is tried again
			// on the next open.
			if( !gprsClassSet )
			{
				if( !DeviceCommands.isSignalUsable( NetworkStatusListener.getRegStatus(), -1 ) )
				{
					if( Log.isWarnEnabled() )
						Log.warn( "Cannot downgrade GPRS class b/c not GSM registered", null );
				}
				else
				{
					ModemCommands.sendAt( "AT^SGCONF=500,500,10\r" );
					gprsClassSet = true;

					if( Log.isDebugEnabled() )
						Log.debug( "GPRS class set to 10" );
				}
			}

			StringBuffer sb = new StringBuffer( "datagram://" );

			sb.append( ':' ).append( ConfigManager.getProperty( "APP.UDP-LOCAL-PORT" ) );
			sb.append( ";timeout=0;bearer_type=gprs;access_point=" ).append( ConfigManager.getProperty( "app.access-point" ) );

			String target = sb.toString();
			if( Log.isDebugEnabled() )
				Log.debug( "Opening datagram connection: " + target );

			try
			{
				udpConnection = ( UDPDatagramConnection )Connector.open( target );

				if( Log.isInfoEnabled() )
					Log.info( "GlobalState: UDP local=[" + udpConnection.getLocalAddress() + ':' + udpConnection.getLocalPort()
						+ "] carrier=[" + ModemCommands.getOperatorInfo() + "]" );

				// We are clear now...
				udpErrorCount = 0;

				// Cancel any pending reboot for an invalid connection
				RebootTimer.cancelReboot( "Invalid Connection" );
			}
			catch( Throwable x )
			{
				++udpErrorCount;
				Log.error( "Failed to open datagram connection [" + target + "], failed [" + udpErrorCount + "] times " + x, null );

				// Switch relay B off
				RelaySwitch.relayB.setState( false );

				// Schedule a reboot in case the connection stays invalid
				RebootTimer.schedule( "Invalid Connection", "err.udp-conn-timer" );

				// Report the failure
				AppTask.handleEvent( new Packet2( ( byte )1, ( byte )51, udpErrorCount, x ) );
			}

			// Null when opening failed, so callers must check.
			return udpConnection;
		}
	}


	/**
	 * Drops the connection so the next openUdp opens a new one. Also hangs up the bearer and, if
	 * asked, cycles network registration.
	 */
	public final void closeUdp( boolean restartRadio )
	{
		synchronized( configLock )
		{
			FileUtil.closeConnection( udpConnection );
			udpConnection = null;

			// Switch relay B off
			RelaySwitch.relayB.setState( false );

			BearerControl.hangUp();

			if( restartRadio )
				ModemCommands.cycleNetworkRegistration();
		}
	}

	public final String gatewayAddress()
	{
		synchronized( configLock )
		{
			String address = secondaryGateway ? ConfigManager.getProperty( "app.secondary-gateway-ip" ) : ConfigManager.getProperty( "app.primary-gateway-ip" );
			String port = secondaryGateway ? ConfigManager.getProperty( "app.secondary-gateway-port" ) : ConfigManager.getProperty( "app.primary-gateway-port" );
			// Gives "address:port" for the gateway currently selected.
			return new StringBuffer( address ).append( ':' ).append( port ).toString();
		}
	}


	public final boolean isSecondaryGateway()
	{
		synchronized( configLock )
		{
			return secondaryGateway;
		}
	}

	public final void setSecondaryGateway( final boolean on )
	{
		synchronized( configLock )
		{
			secondaryGateway = on;
		}
	}

	public final int queuedPacketCount()
	{
		synchronized( primaryQueue )
		{
			return primaryQueue.items.size() + ( overflowQueue != null ? overflowQueue.items.size() : 0 );
		}
	}


	public final void enqueuePacket( final Packet packet )
	{
		synchronized( primaryQueue )
		{
			// Once an overflow queue exists, every new packet goes to it even when the primary
			// queue has room, so arrival order holds until takePacket merges the overflow back.
			// Expiring packets are also diverted while cached files exist, so they land behind the
			// persisted ones.
			int packetsPerFile = ConfigManager.getInt( "app.packets-per-file" );

			// Use the primary queue unless it is full or overflowing, or cached files must go first
			if( overflowQueue == null && primaryQueue.items.size() < packetsPerFile &&
				!( packet.expires && FlashFileEntry.hasCachedFiles() ) )
			{
				primaryQueue.addLast( packet );

				// Reschedule our Tx timer on new packet
				RebootTimer.schedule( "Unqualified Delivery", "err.no-tx-timer" );

				// Wake us up as we have a new packet
				primaryQueue.notify();
				return;
			}

			// Create an overflow queue if needed
			if( overflowQueue == null )
			{
				if( Log.isDebugEnabled() )
					Log.debug( "Initializing overflow queue..." );

				overflowQueue = new VectorQueue( packetsPerFile );
			}

			// flushQueue empties the overflow queue but leaves it in place, so later packets keep
			// going to overflow. Example with app.packets-per-file 20: the primary queue holds 20,
			// the 21st starts the overflow queue, and every 20 overflow packets go to one file.
			overflowQueue.addLast( packet );

			// Persist a full overflow queue to file
			if( overflowQueue.items.size() >= packetsPerFile )
				flushQueue( /*overflow*/true );
		}
	}


	/**
	 * The packet goes back to the head, so takePacket returns it next, and a waiting taker is
	 * woken.
	 */
	public final void removePacket( final Packet packet )
	{
		synchronized( primaryQueue )
		{
			primaryQueue.addFirst( packet );

			// wake threads, if any are waiting
			primaryQueue.notify();
		}
	}


	/**
	 * When the queue is empty this waits up to 60 s while tracking and 20 s otherwise. The queue
	 * may still be empty afterwards, so the returned packet can be null.
	 */
	public final Packet takePacket()
	{
		synchronized( primaryQueue )
		{
			// In tracking mode, reload persisted packets when the queue is empty
			if( trackingMode )
			{
				// Persisted packets are reloaded only while tracking and only with the primary
				// queue empty, so queued packets go before file contents.
				if( primaryQueue.items.isEmpty() )
				{
					PacketBuffer[] buffers = FlashFileEntry.takeFirstFile();
					if( buffers != null && buffers.length > 0 )
					{
						int readCount = 0;
						for( int i = 0; i < buffers.length; i++ )
						{
							PacketBuffer buffer = buffers[i];
							Packet loaded = null;
							if( buffer != null && buffer.bytes.length != 0 )
							{
								// Rebuild the packet according to its stored type
								switch( buffer.readByte() )
								{
									case 3:
										loaded = Packet3.createTextPacket( ( String )null );
										break;
									case 4:
										// Reloaded type 4, 97 and 98 packets get new sequence
										// numbers. The stored bytes after the type become the
										// payload unless the case already set one.
										loaded = Packet3.createFlagPacket( instance.nextSequence(), false, true );
										break;
									case 97:
									{
										byte seq = instance.nextSequence();
										loaded = new Packet( new Byte( seq ), true );
										Packet3.buildHeader( ( byte )97, seq, true, loaded );
										break;
									}
									case 98:
									{
										byte[] payload = buffer.readRemaining();
										// Byte 8 of the payload becomes the packet id only when
										// the payload is longer than 8 bytes.
										Byte id = payload.length > 8 ? new Byte( payload[ 8 ] ) : null;
										loaded = new Packet( id, true );
										Packet3.buildHeader( ( byte )98, instance.nextSequence(), true, loaded );
										loaded.payload = payload;
										break;
									}
									// Unknown types and empty buffers are skipped and not counted.
									default:
										break;
								}

								if( loaded != null && loaded.payload == null )
									loaded.payload = buffer.readRemaining();
							}

							if( loaded != null )
							{
								primaryQueue.addLast( loaded );
								readCount++;
							}
						}

						if( Log.isDebugEnabled() )
							Log.debug( "Loaded " + readCount + " persisted ob packets from file" );

						// Reschedule the Tx timer for the loaded packets
						if( readCount > 0 )
							RebootTimer.schedule( "Unqualified Delivery", "err.no-tx-timer" );
					}
				}

				// Again check the queue
				if( primaryQueue.items.isEmpty() )
				{
					// Move the overflow queue back into the primary queue
					if( overflowQueue != null )
					{
						// The overflow queue is merged back only once the primary queue is empty;
						// after that, enqueuePacket uses the primary queue again.
						overflowQueue.drainTo( primaryQueue ).items.removeAllElements();
						overflowQueue = null;

						// Indicate removal
						if( Log.isDebugEnabled() )
							Log.debug( "Decommissioned overflow queue, moved " + primaryQueue.items.size() + " packets to primary queue" );
					}
				}
			}

			// Wait for a packet, waking periodically
			if( primaryQueue.items.isEmpty() )
				DeviceCommands.waitOn( primaryQueue, trackingMode ? 60000 : 20000 );

			// Remove the first packet FIFO
			Packet packet = ( Packet )primaryQueue.removeFirst();
			if( packet != null )
			{
				// Bundle consecutive type 4 packets of the same payload length
				Vector ackPackets = null;
				// Consecutive packets are bundled only while both the current packet and the next
				// queued one are expiring type 4 packets of this payload length. Example: P1, P2
				// and P3 match and P4 does not. P1 and P2 are added in the loop, and P3 is popped
				// last and added after it, giving a bundle of three. A lone matching packet is
				// returned unbundled.
				int currentPayloadLength = packet.getPayloadLength();

				// Pop packets until a non matching one is found, limit to 50
				while( isAckFor( primaryQueue.items.isEmpty() ? null : ( Packet )primaryQueue.items.firstElement(), currentPayloadLength ) &&
					isAckFor( packet, currentPayloadLength ) )
				{
					if( ackPackets == null )
						ackPackets = new Vector();

					ackPackets.addElement( packet );

					// At 50 the loop stops with the current packet already in the bundle, which is
					// why the add after the loop is skipped at that size.
					if( ackPackets.size() == 50 )
						break;

					packet = ( Packet )primaryQueue.removeFirst();
				}

				if( ackPackets != null )
				{
					if( ackPackets.size() < 50 )
						ackPackets.addElement( packet );

					packet = Packet3.createBlockPacket( ackPackets );
					ackPackets.removeAllElements();
				}
			}

			return packet;
		}
	}


	private static boolean isAckFor( final Packet p, final int length )
	{
		// only ever attempt to combine same lengths
		if( p != null && p.firstByte() == 4 && p.getPayloadLength() == length && p.expires )
			return true;
		return false;
	}


	public final byte nextSequence()
	{
		synchronized( primaryQueue )
		{
			// Zero is skipped on wraparound: the byte runs 127, -128, ..., -1, then 1. So 255
			// distinct values repeat and 0 is never returned.
			packetSeq++;
			if( packetSeq == 0 )
				packetSeq++;

			return packetSeq;
		}
	}


	/**
	 * Enqueues a text packet if the text is not empty.
	 */
	public final void enqueueText( final String s )
	{
		if( StringUtil.hasText( s ) )
			enqueuePacket( Packet3.createTextPacket( s ) );
	}


	public final void enqueueByte( final byte data )
	{
		enqueuePacket( Packet3.createStatusPacket( data ) );
	}


	public final void sendTrackPoint( final Boolean codeOverride, final DateTime timeOverride, final boolean immediate )
	{
		synchronized( logBuffer )
		{
			// Take the shared track point
			TrackPoint ll = TrackPoint.getShared( true );

			// Read time while lock is held
			DateTime dt;
			if( timeOverride != null )
				dt = timeOverride;
			else
				dt = ModemCommands.getRtcTime();

			// Determine what kind track point to send
			boolean pingResponse = pingReceived && pingPending;

			// Distance in tenths, capped at 25.5
			byte distanceByte = Util.roundToByte( ( speedSum > 25.5 ? 25.5 : speedSum ) * 10.0 );

			// Average of the samples, or the last speed when the output pin is on or the motion changed
			byte avgByte = !outputPin && !motionChanged ? Util.roundToByte( ( float )rssiSum / sampleCount ) : lastSpeed;
			// The distance cap keeps the tenths within one byte: 12.34 becomes 123.4 before
			// rounding, and anything over 25.5 becomes 255. For the average, samples of 10, 20 and
			// 30 give 20.
			byte rssiByte = ( byte )ModemCommands.getRssi();
			boolean gpsFixOk = codeOverride != null ? codeOverride.booleanValue() : gpsFix;

			// Log the track point
			Log.logAlways(
				logBuffer.append( pingResponse ? "PING" : "TRACK" )
				.append( " GPS=" ).append( gpsFixOk )
				.append( " UTC=" ).append( dt.toString() )
				.append( " LL=" ).append( ll )
				.append( " IGN=" ).append( ignition )
				.append( " MOV=" ).append( moving )
				.append( !outputPin && !motionChanged ? " AVG" : " LAST" ).append( "SPD=" ).append( avgByte )
				.append( " D=" ).append( StringUtil.formatDouble( speedSum ) )
				.append( " DTEN=" ).append( distanceByte )
				.append( " RSSI=" ).append( rssiByte )
				.append( " INT=" ).append( immediate )
				.toString() );

			// The shared buffer must be emptied after each log line, or its next user would append
			// to this text.
			logBuffer.delete( 0, logBuffer.length() );

			// Wipe the sample and distance counters
			rssiSum = sampleCount = 0;
			// Clearing here makes the next track point average only the samples taken after this
			// one.
			speedSum = 0; // meters

			// Build single track out of everything we know
			Packet packet = Packet3.createFlagPacket( nextSequence(), immediate, true );
			// ll may be null, and latitude, longitude and code are then sent as 0. The shared
			// track point is released right after this call.
			Packet3.buildLocationPacket( packet, dt, ll != null ? ll.getLatitude() : 0, ll != null ? ll.getLongitude() : 0,
				avgByte, outputPin, ll != null ? ll.getCode() : 0, rssiByte, fixQuality, distanceByte, gpsFixOk,
				pingResponse, // is this our ping response
				moving,
				ignition,
				externalPin1,
				externalPin2,
				externalPin3,
				externalPin4 );

			// Release the shared track point
			TrackPoint.releaseShared();

			// Mark ping responses for ack
			if( pingResponse )
			{
				// A ping response needs both a pending and a received ping; both flags are cleared
				// only once that track point is built.
				packet.ack = Boolean.TRUE;
				pingPending = false;
				pingReceived = false;
			}

			// Enqueue this packet
			// NOTE: Packets go to file when the overflow queue fills up
			enqueuePacket( packet );
		}
	}


	public final void startTracking()
	{
		trackingMode = true;

		// Without a fix, start the no-fix reset timer
		if( !gpsFix )
		{
			startNoFixReset();
		}

		if( Log.isDebugEnabled() )
			Log.debug( "GlobalState tracking mode on" );
	}

	public final void stopTracking()
	{
		// Disable any timed tracking first
		IntervalTrackTask.setInterval( 0, false );

		trackingMode = false;
		cancelNoFixReset();

		if( Log.isDebugEnabled() )
			Log.debug( "GlobalState tracking mode off" );
	}


	/**
	 * Only dates from 2010 on are applied. hasGpsFix re-arms the flag whenever it sees a fix, so
	 * the clock can be set again later.
	 */
	public final void checkTimeSync( final DateTime dt )
	{
		// Set the clock from GPS time once per fix
		if( firstFix && dt != null && dt.getYear() >= 2010 )
		{
			ModemCommands.setRtc( dt.toString(), "GPS" );
			firstFix = false;
		}
	}

	public final synchronized void addRecord( final TrackPoint ll )
	{
		if( ll == null )
			return;

		// Each call copies into an array one longer, so every add costs the current size.
		TrackPoint[] newRecords = new TrackPoint[ pendingRecords.length + 1 ];
		System.arraycopy( pendingRecords, 0, newRecords, 0, pendingRecords.length );
		newRecords[ newRecords.length - 1 ] = ll;

		pendingRecords = newRecords;
	}


	public final synchronized TrackPoint[] drainRecords()
	{
		// Returns null rather than an empty array when nothing is pending; otherwise hands over
		// the array and starts a new empty one.
		if( pendingRecords.length == 0 )
			return null;

		TrackPoint[] records = pendingRecords;
		pendingRecords = new TrackPoint[ 0 ];

		return records;
	}


	public final void addSpeed( final double meters )
	{
		synchronized( logBuffer )
		{
			speedSum += meters;
		}
	}


	public final boolean setExternalPin( final int id, final boolean on )
	{
		boolean changed = false;
		synchronized( logBuffer )
		{
			switch( id )
			{
				case 1:
					// XOR is true only when the stored value differs. Ids other than 1 to 4 change
					// nothing and return false.
					changed = externalPin1 ^ on;
					externalPin1 = on;
					break;
				case 2:
					changed = externalPin2 ^ on;
					externalPin2 = on;
					break;
				case 3:
					changed = externalPin3 ^ on;
					externalPin3 = on;
					break;
				case 4:
					changed = externalPin4 ^ on;
					externalPin4 = on;
					break;
			}

			if( changed && Log.isDebugEnabled() )
				Log.debug( "External pin " + id + " changed to " + ( on ? "on" : "off" ) );

			return changed;
		}
	}


	public final boolean isIgnitionOffLatched()
	{
		synchronized( logBuffer )
		{
			return ignitionOffLatch;
		}
	}


	public final boolean isIgnitionLatchActive()
	{
		synchronized( logBuffer )
		{
			return this.ignitionOffLatch && !this.ignition;
		}
	}


	public final boolean onMotionDetected( final boolean previouslyMoving )
	{
		String msg = null;

		synchronized( logBuffer )
		{
			// Nothing to do without the ignition-off latch
			if( !ignitionOffLatch )
				return false;

			// Clear the latch
			ignitionOffLatch = false;

			// Cancel the power save timer
			cancelPowerSave();

			// Count motion while the ignition appears off; too many events disable ignition sensing
			if( !previouslyMoving )
			{
				motionEventCount++;
				int maxEvents = ConfigManager.getInt( "app.revert-ign-max" );
				// A limit of 0 or less disables the check. When the limit is reached, ignition
				// sensing is disabled by command, and the message is logged and queued after the
				// lock is released.
				if( maxEvents > 0 && motionEventCount >= maxEvents )
				{
					CommandHandler.handle( null, "cmd=DISABLE-IGN", null );

					msg = ModemCommands.getRtcValue() + " Possible installation issue, " +
						motionEventCount + " motion events detected while ignition appears to be off";
				}
			}
		}

		if( msg != null )
		{
			Log.logAlways( msg );
			enqueueText( msg );
		}

		return msg != null;
	}

	public final int getMotionEventCount()
	{
		synchronized( logBuffer )
		{
			return motionEventCount;
		}
	}

	public final boolean isIgnitionOn()
	{
		return ignition;
	}

	public final String getIgnitionChangedAt()
	{
		return ignitionChangedAt;
	}

	/**
	 * Returns false with no side effects when the state is unchanged. With ignition on, tracking
	 * starts only if hardware.id is not 0.
	 */
	public final boolean setIgnition( final boolean on )
	{
		synchronized( logBuffer )
		{
			// Short circuit opts
			if( ignition == on )
				return false;

			ignition = on;

			if( Log.isDebugEnabled() )
				Log.debug( "Ignition changed to " + ( on ? "on" : "off" ) );

			// Notify the GPS processor and record when the ignition changed
			GpsProcessor.latchIgnition();
			ignitionChangedAt = ModemCommands.getRtcValue();

			if( on )
			{
				// Start tracking with ignition on, unless the hardware id is not set
				if( !trackingMode && ConfigManager.getInt( "hardware.id" ) != 0 )
					startTracking();

				// Set the report rate for the current motion state
				if( trackingMode )
				{
					if( moving )
						IntervalTrackTask.setInterval( ConfigManager.getInt( "prof.moving-report-rate" ), false );
					else
						IntervalTrackTask.setInterval( ConfigManager.getInt( "prof.idle-report-rate" ), false );
				}

				// Cancel power save
				cancelPowerSave();

				// Raise the ignition-on event
				AppTask.handleEvent( new Packet2( ( byte )8, ( byte )0, 0, null ) );

				// Request status from the packet channel
				if( PacketChannel.instance != null )
					PacketChannel.instance.requestStatus();
			}
			else
			{
				// Latch ignition off
				ignitionOffLatch = true;

				// Notify the GPS processor
				GpsProcessor.processFrames( false );

				// If I was moving, I am not anymore
				if( moving )
					moving = false;

				// Disable interval tracking
				IntervalTrackTask.setInterval( 0, false );

				// Turn the output pin off
				if( outputPin )
					updateOutputPin( false, false );

				// Schedule a power save
				startPowerSave();
			}

			return true;
		}
	}


	/**
	 * Only one power save task is pending at a time.
	 */
	public final void startPowerSave()
	{
		synchronized( logBuffer )
		{
			// Don't do if already in progress or not enabled...
			if( powerSaveTask != null || !ConfigManager.getBoolean( "app.powersave" ) )
				return;

			// Schedule the power save event
			powerSaveTask = new ScheduledCheckTask( new Packet2( ( byte )7, ( byte )0, 0, null ) );
			int secondsOn = ConfigManager.getInt( "app.powersave-delay" );

			if( Log.isInfoEnabled() )
				Log.info( "Power save timer counting down " + secondsOn + " seconds..." );

			// The int product is masked to an unsigned long so the delay given to Timer.schedule
			// is never negative, which would throw. Example: 300 seconds gives 300000 ms.
			getTimer().schedule( powerSaveTask, ( secondsOn * 1000 ) & 0xFFFFFFFFL );
		}
	}


	private void cancelPowerSave()
	{
		synchronized( logBuffer )
		{
			if( powerSaveTask != null )
			{
				powerSaveTask.cancel();
				powerSaveTask = null;
			}
		}
	}

	public final boolean isMoving()
	{
		return moving;
	}


	/**
	 * On a stop, the last speed is zeroed and the output pin forced off. When the motion state
	 * changed in this sample, turning the pin on sends no extra track point.
	 */
	public final void onSample( final Boolean onMoving, final byte rssiInt, byte speedInt, boolean shouldEnableOutputPin )
	{
		synchronized( logBuffer )
		{
			// Our averages counter
			lastSpeed = speedInt;
			// The byte is added as unsigned, so -56 counts as 200. The sum and count are cleared
			// by sendTrackPoint.
			rssiSum += rssiInt & 0xFF;
			sampleCount++;

			// Track whether the motion state changed
			motionChanged = false;
			if( onMoving != null && moving != onMoving.booleanValue() )
			{
				motionChanged = true;

				// Flipped states... flip it
				moving = onMoving;

				if( !moving )
				{
					lastSpeed = 0;
					shouldEnableOutputPin = false;

					// Stopped: idle report rate with ignition on, otherwise stop interval tracking
					if( ignition )
						IntervalTrackTask.setInterval( ConfigManager.getInt( "prof.idle-report-rate" ), true );
					else
						IntervalTrackTask.setInterval( 0, !ignitionOffLatch );
				}
				else
				{
					// Started moving: use the moving report rate
					IntervalTrackTask.setInterval( ConfigManager.getInt( "prof.moving-report-rate" ), true );
				}
			}

			// Update the output pin
			updateOutputPin( shouldEnableOutputPin, !motionChanged );
		}
	}


	// Sets the output pin state. Locks on logBuffer
	private final void updateOutputPin( final boolean on, final boolean sendPoint )
	{
		synchronized( logBuffer )
		{
			if( outputPin != on )
			{
				outputPin = on;

				// Send a track point right away when the pin turns on
				if( on && sendPoint )
					sendTrackPoint( null, null, false );

				// Drive the configured alert pin high or low
				String cmds = ConfigManager.getProperty( "outpin.alert-speed" );
				if( StringUtil.hasText( cmds ) )
					CommandHandler.handle( null, "pin=" + cmds + ':' + ( on ? 'h' : 'l' ), null );
			}
		}
	}


	/**
	 * Updates while asleep are dropped, keeping the cleared fix set by sleepGps.
	 */
	public final void onFixChanged( final boolean fixDetected, final byte fixQ )
	{
		// Ignore fix changes while the receiver sleeps
		if( gpsAsleep )
			return;

		// Quality is updated even when the fix state is unchanged. Everything else runs only on a
		// change, outside the lock.
		synchronized( logBuffer )
		{
			// Always set or update.
			fixQuality = fixQ;

			// Nothing changed?
			if( gpsFix == fixDetected )
				return;

			gpsFix = fixDetected;
		}

		// Notify the GPS processor
		GpsProcessor.setIgnition( gpsFix );

		if( trackingMode )
			IntervalTrackTask.setTrackPending( !gpsFix );

		if( gpsFix )
		{
			Log.logAlways( "GPS fix acquired" );

			// Switch relay A on with a fix
			RelaySwitch.relayA.setState( true );

			// Cancel any pending reset
			cancelNoFixReset();

			if( trackingMode )
			{
				if( moving )
				{
					// Make sure last known report rate controls
					IntervalTrackTask.setInterval( ConfigManager.getInt( "prof.moving-report-rate" ), false );
				}
				else if( ignition )
				{
					// Make sure last known report rate controls
					IntervalTrackTask.setInterval( ConfigManager.getInt( "prof.idle-report-rate" ), false );
				}
			}
		}
		else
		{
			Log.logAlways( "Lost GPS fix!" );

			// Switch relay A off
			RelaySwitch.relayA.setState( false );

			// Start the no-fix reset timer while tracking
			if( trackingMode )
				startNoFixReset();
		}
	}


	public final boolean hasGpsFix()
	{
		synchronized( logBuffer )
		{
			if( gpsFix )
				firstFix = true;

			return gpsFix;
		}
	}


	public final void startNoFixReset()
	{
		synchronized( serialLock )
		{
			if( noFixResetTask != null )
				return;

			noFixResetTask = new ScheduledCheckTask( new Packet2( ( byte )5, ( byte )52, 0, null ) );
			// The setting is in minutes, so 5 gives 300000 ms. Only one reset task is pending at a
			// time.
			getTimer().schedule( noFixResetTask, ConfigManager.getInt( "app.no-gps-reset-delay" ) * 60000L );
		}
	}


	public final void cancelNoFixReset()
	{
		synchronized( serialLock )
		{
			if( noFixResetTask == null )
				return;

			noFixResetTask.cancel();
			noFixResetTask = null;
		}
	}


	public final String getStatusString()
	{
		// For example "3 since " followed by the clock value saved when the count started.
		return dirtyShutdownCount + " since " + dirtySince;
	}


	public final void requestPing()
	{
		synchronized( logBuffer )
		{
			pingPending = true;
		}

		// Raise the ping event
		AppTask.handleEvent( new Packet2( ( byte )10, ( byte )0, 0, null ) );
	}


	public final boolean isPingPending()
	{
		synchronized( logBuffer )
		{
			return pingPending;
		}
	}


	public final void markPingReceived()
	{
		synchronized( logBuffer )
		{
			pingReceived = true;
		}
	}


	public final void sendEmptyPing()
	{
		synchronized( logBuffer )
		{
			// Nothing to do unless a ping is pending
			if( !pingPending )
				return;

			// With a reply in hand a full track point goes out instead, and sendTrackPoint clears
			// both ping flags.
			if( pingReceived )
			{
				// A ping was received, send a full track point
				sendTrackPoint( Boolean.TRUE, null, false );
				return;
			}

			// Read time while lock is held
			DateTime dt = ModemCommands.getRtcTime();
			byte rssiByte = ( byte )ModemCommands.getRssi();

			// The ping timeout setting appears only in this log text.
			logBuffer.append( "EMPTY PING (" ).append( ConfigManager.getProperty( "ping.timeout" ) ).append( " sec timeout) UTC=" );
			Log.logAlways( logBuffer.append( dt.toString() )
				.append( " IGN=" ).append( ignition )
				.append( " RSSI=" ).append( rssiByte )
				.toString() );

			logBuffer.delete( 0, logBuffer.length() );

			// Build single track out of everything we know
			Packet packet = Packet3.createFlagPacket( nextSequence(), false, false );
			// Carries no location, speed or fix; it is marked as a ping response and requires an
			// ack.
			Packet3.buildLocationPacket( packet, dt, 0, 0, ( byte )0, false, ( short )0, rssiByte, ( byte )0, ( byte )0, false, true, // ping!
				false, ignition, externalPin1, externalPin2, externalPin3, externalPin4 );
			packet.ack = Boolean.TRUE;
			// Multiplication binds tighter than the mask, so the timeout in seconds becomes
			// non-negative milliseconds. With 30, the packet expires 30000 ms from now.
			packet.expiryTime = new Long( System.currentTimeMillis() + ( ConfigManager.getInt( "udp.timeout-powersave" ) * 1000 & 0xFFFFFFFFL ) );

			// Enqueue this packet
			// NOTE: Packets go to file when the overflow queue fills up
			enqueuePacket( packet );
			// Cleared only after the packet is queued; pingReceived is already false on this path.
			pingPending = false;
		}
	}

}
