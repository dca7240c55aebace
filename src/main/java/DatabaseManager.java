import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Owns the five databases and polls their master update counts. Drives the chained start-up and
 * suspends, resumes or rebuilds everything on link changes.
 */
public class DatabaseManager implements GlobalConstants
	{
	// state information
	public boolean snapshot;
	/**
	 * Values set in this class: 0 nuked, 1 initializing, 2 suspended, 3 running.
	 */
	public int     state;
	public int     selectedController;

	// components
	public StorageManagementUtility storageManagementUtility;
	public HostConnectionManager    hostConnectionManager;
	public CommManager              commManager;
	public ControllerDatabase       controllerDatabase;
	public RaidGroupDatabase        raidGroupDatabase;
	public DeviceDatabase           deviceDatabase;
	public TaskDatabase             taskDatabase;
	public EventDatabase            eventDatabase;

	// maintained information
	public int maximumRaidGroups;
	public int maximumSpares;

	// local variables
	private ControllerUpdateListener controllerUpdateListener;
	private AbstractDatabase[] databaseComponents;
	private boolean outstandingUpdateCountRequest;
	private Timer updateCountPollTimer;
	
	// used by LinkChangeListener() to tell whether a link coming up is the same one as before
	static CommLinkChangeEvent localEvent;
	
	public static boolean RemoteAccessAllowed = false;	//startUpInitialization() clears this when there are no controllers.
	public static boolean RemoteAccessWanted = false;	//startUpInitialization() sets this when there are no controllers.

	// boiler plate
	final static String masterUpdateRequest = "<si:Request><si:Type>MasterUpdateCounts</si:Type></si:Request>";


	public DatabaseManager
		( StorageManagementUtility storageManagementUtility,
		  HostConnectionManager    hostConnectionManager
		)
		{
		this.storageManagementUtility = storageManagementUtility;
		this.hostConnectionManager = hostConnectionManager;
		this.commManager = hostConnectionManager.commManager;
		maximumRaidGroups = 0;
		maximumSpares     = 0;

		// build the databases
		controllerDatabase = new ControllerDatabase( this );
		deviceDatabase     = new DeviceDatabase( this );
		raidGroupDatabase  = new RaidGroupDatabase( this );
		taskDatabase       = new TaskDatabase( this );
		eventDatabase      = new EventDatabase( this );

		// This order must match updateCountNames in UpdateCountMessageHandler, because counts are
		// handed to databases by index.
		databaseComponents = new AbstractDatabase[ 5 ];
		databaseComponents[ 0 ] = controllerDatabase;
		databaseComponents[ 1 ] = deviceDatabase;
		databaseComponents[ 2 ] = raidGroupDatabase;
		databaseComponents[ 3 ] = taskDatabase;
		databaseComponents[ 4 ] = eventDatabase;
		
		// register as a CommManager link change listener
		localEvent = new CommLinkChangeEvent();
		commManager.addChangeListener( new LinkChangeListener() );
		controllerUpdateListener = new ControllerUpdateListener();	
		notifyList = new ArrayList();
		notifyNukeList = new ArrayList();
		
		// poll the update counts every five seconds
		updateCountPollTimer = new Timer( 5000, new TimerActionListener() );
		}


	// commencing to use this database manager
	public void startUpInitialization()
		{
		// With no controllers, remote access is flagged as wanted but not allowed.
		if(getControllerCount() == 0)
			{
			RemoteAccessAllowed = false;
			RemoteAccessWanted = true;
			}
		// The timer starts before the first count request, but its ticks stay idle while state is
		// INITIALIZING_STATE. A request still in flight from before (a poll, or a start-up that a link change cut
		// short) must not hold back the first one, or the start-up never begins.
		state = INITIALIZING_STATE;
		updateCountPollTimer.start();
		outstandingUpdateCountRequest = false;
		getUpdateCounts( true );
		}


	// each database reports completion in turn, which starts the next one
	public synchronized void initializationComplete( String completionSource )
		{
		// Sources are handled as a fixed chain: UpdateCounts, Controller, Device, RaidGroup, Task,
		// Event. An unknown source does nothing.
		if    ( completionSource.equals( "UpdateCounts" ) )
			{
			controllerDatabase.initialize();
			}
		else if( completionSource.equals( "ControllerDatabase" ) )
			{
			deviceDatabase.initialize();
			}
		else if( completionSource.equals( "DeviceDatabase" ) )
			{
			raidGroupDatabase.initialize();
			}
		else if( completionSource.equals( "RaidGroupDatabase" ) )
			{
			taskDatabase.initialize();
			}
		else if( completionSource.equals( "TaskDatabase" ) )
			{
			eventDatabase.initialize();
			}
		else if( completionSource.equals( "EventDatabase" ) )
			{
			state = ONLINE_STATE;
			// The controller listener is attached only after all databases are ready, so the
			// maxima are read from a complete database.
			controllerDatabase.addUpdateListener( controllerUpdateListener );
			storageManagementUtility.databaseInitialized();
			eventDatabase.UpdateApplicationEvents( "Informational","Database initialized.." );
			controllerDatabase.notifyListeners();
			deviceDatabase.notifyListeners();
			raidGroupDatabase.notifyListeners();
			taskDatabase.notifyListeners();
			eventDatabase.notifyListeners();

			// notify any update listeners that we are up
			notifyListeners();
			} // all databases have completed initialization
		} // initializationComplete()


	// install or remove an update listener to the group of all databases
	protected ArrayList notifyList;
	public synchronized void addUpdateListener( Runnable updateListener ){ notifyList.add( updateListener ); }
	public synchronized void removeUpdateListener( Runnable updateListener )
		{
		for( int i = 0; i < notifyList.size(); i++ ){ if( ((Runnable)notifyList.get( i )) == updateListener ){ notifyList.remove( i ); break; } }
		}

	// notify all listeners that one or more databases have changed
	public void notifyListeners()
		{
		// Listeners are queued to run later on the event thread, not called here.
		for( int i = 0; i < notifyList.size(); ++i ){ SwingUtilities.invokeLater( (Runnable)notifyList.get( i ) ); }
		}

	// install or remove a listener that is notified when the database is nuked
	protected ArrayList notifyNukeList;
	public synchronized void addNukeListener( Runnable nukeListener ){ notifyNukeList.add( nukeListener ); }
	public synchronized void removeNukeListener( Runnable nukeListener )
		{
		for( int i = 0; i < notifyNukeList.size(); i++ ){ if( ((Runnable)notifyNukeList.get( i )) == nukeListener ){ notifyNukeList.remove( i ); break; } }
		}

	// notify all listeners that the database has been nuked
	public synchronized void notifyNukeListeners()
		{
		// Detaches the controller listener, which is attached again only when the next
		// initialization completes.
		controllerDatabase.removeUpdateListener( controllerUpdateListener );
		for( int i = 0; i < notifyNukeList.size(); ++i ){ SwingUtilities.invokeLater( (Runnable)notifyNukeList.get( i ) ); }
		}

	// take down the databases when we lose connection with all controllers
	private void suspendDatabase()
		{
		Utility.println("suspendDatabase() entered");
		state = SUSPENDED_STATE;
		updateCountPollTimer.stop();
		for( int i = 0; i < databaseComponents.length; ++i ){ databaseComponents[i].suspend(); }
		}
		

	// bring up the databases when we regain a controller
	private void resumeDatabase()
		{
		Utility.println("resumeDatabase() entered");
		// New counts are requested before the databases resume.
		getUpdateCounts( false );
		for( int i = 0; i < databaseComponents.length; ++i ){ databaseComponents[i].resume(); }
		updateCountPollTimer.start();
		state = ONLINE_STATE;
		}
		

	// completely rebuild the database
	public synchronized void nukeDatabase()
		{
		Utility.println("nukeDatabase() entered");
		// Nuke listeners are only queued here, so they run after the databases below have been
		// nuked.
		state = UNDEFINED_STATE;
		updateCountPollTimer.stop();
		notifyNukeListeners();
		for( int i = 0; i < databaseComponents.length; ++i ){ databaseComponents[i].nuke(); }
		// Maxima return to 0 until a controller update sets them again.
		maximumRaidGroups = 0;
		maximumSpares     = 0;
		}


	// get the current database update counts
	private void getUpdateCounts( boolean first )
		{
		// Keeps at most one count request in flight. The flag is cleared by the handler on reply
		// or error, and by startUpInitialization.
		if( !outstandingUpdateCountRequest )
			{
			outstandingUpdateCountRequest = true;
			commManager.sendMessage( "Get", masterUpdateRequest, new UpdateCountMessageHandler( first ) );
			}
		}


	public ControllerDescriptor getSelectedController()
		{
		return( controllerDatabase.getConnectedController() );
		}


	// multiple databases need to know how many controllers there are
	public int getControllerCount()
		{
		return( commManager.getControllerCount() );
		}


	// request fresh update counts
	public void refresh()
		{
		getUpdateCounts( false );
		}


	public Nexus getNexus()
		{
		return( hostConnectionManager.getNexus() );
		}

	public int getNexusController()
	    {
		return(hostConnectionManager.getNexusController());
	    }
	    
	public String getNexusIpAddress()
		{
		return( hostConnectionManager.getNexusIpAddress() );
		}

	public boolean isNexusLocal()
		{
		return( hostConnectionManager.getNexusLocal() );
		}

	// poll the update counts while running
	private class TimerActionListener implements ActionListener
		{
		public void actionPerformed( ActionEvent e )
			{
			if( state == ONLINE_STATE ){ getUpdateCounts( false ); }
			}
		}


	// handle update counts
	private class UpdateCountMessageHandler extends AbstractMessageHandler
		{
		// update count tag names
		final String[] updateCountNames = { "Controller", "Device", "RaidGroup", "Task", "Event" };

		// update count values by tag
		long[] updateCounts;
		boolean firstTime;

		// construction
		public UpdateCountMessageHandler( boolean firstTime  )
			{
			this.firstTime = firstTime;
			updateCounts = new long[ updateCountNames.length ];
			}

		public void handleError( Message message )
		    {
		    outstandingUpdateCountRequest = false;
		    } // handleError

		// process update counts information
		public void handleMessage( Message message )
			{
			outstandingUpdateCountRequest = false;
			try
			    {
				XmlData xmlData = new XmlData( message.response );
				if   ( xmlData.getNextElement() )
					{
					if    ( xmlData.element.equals("Fault") )
						{
						FaultDescriptor faultDescriptor = new FaultDescriptor( xmlData.elementValue );
						// Only this exact fault triggers a full rebuild; other faults are ignored.
						if( faultDescriptor.code.equals( "System" ) && 
						    faultDescriptor.subcode.equals( "Database Error" ) &&  
						    faultDescriptor.reason.equals( "GUI Database Out Of Sync" )
						  ) { nukeDatabase(); startUpInitialization(); }
						}
					else if( xmlData.element.equals("MasterUpdateCounts") )
						{
						// update counts have arrived
						xmlData = new XmlData( xmlData.elementValue );
						while( xmlData.getNextElement() )
							{
							for( int i = 0; i < updateCountNames.length; ++i )
								{
								// Tags are matched ignoring case. Unknown tags are skipped, and
								// absent ones leave their count at 0.
								if( xmlData.element.equalsIgnoreCase( updateCountNames[ i ] ) )
									{
									updateCounts[ i ] = Long.parseLong( xmlData.elementValue );
									break;
									}
								}
							}
			
						if( firstTime )
							{
							// first time set current update count values
							initializationComplete( "UpdateCounts" );
							// initializationComplete runs before the initial counts are stored, so
							// the controller database starts initializing first.
							for( int i = 0; i < databaseComponents.length; ++i ){ databaseComponents[i].setInitialUpdateCount( updateCounts[i] ); }
							}
						else
							{
							// otherwise see if database updates are needed
							for( int i = 0; i < databaseComponents.length; ++i ){ databaseComponents[i].processUpdateCount( updateCounts[i] ); }
							}
						} // must be updateCounts
					} // must have an element
			    }
			 catch( Exception exception ){ ErrorLog.put( exception, "DatabaseManager Exception\nMessage "+message.response );  } 
			} // UpdateCountMessageHandler.handleMessage
		} // UpdateCountMessageHandler

	
	// process updates when controllers change ( or are found for the first time )
	private class ControllerUpdateListener extends AbstractListener
		{
		public void processChange()
			{
			ControllerDescriptor controllerDescriptor;
			Utility.println("ControllerUpdateListener(): processChange() entered");
			controllerDescriptor = controllerDatabase.getConnectedController();
			// The limits come from whichever controller is connected and are used by the dialogs'
			// enable checks.
			maximumRaidGroups = controllerDescriptor.maxRaidGroups;
			maximumSpares     = controllerDescriptor.maxSpares;
			storageManagementUtility.menubar.update();
			} // ControllerUpdateListener.processChange
		} // ControllerUpdateListener


	// rebuild the database on a new link, resume or suspend it on the same link going up or down
	private class LinkChangeListener extends CommLinkChangeListener
		{
		public void linkUp( CommLinkChangeEvent event )
			{
			Utility.println("LinkChangeListener(): linkUp() entered");
			// A different link means a different target, so the database is rebuilt against it.
			// The same link resumes a suspended database, and starts again one that linkDown
			// nuked in the middle of its start-up.
			if( (!localEvent.same(event)) )
				{
				event.copyTo( localEvent );
				nukeDatabase();
				hostConnectionManager.setNexusToConnection( event.local, event.ipAddress, event.controller );
				startUpInitialization();
				}
			else if( state == SUSPENDED_STATE ) { resumeDatabase(); }
			else if( state == UNDEFINED_STATE ) { startUpInitialization(); }
			}
			
		public void linkDown( CommLinkChangeEvent event )
			{
			Utility.println("LinkChangeListener(): linkDown() entered");
			// A running database is suspended and one mid-start-up is nuked. The event is stored
			// in either case so the next linkUp can compare against it.
			if ( state == ONLINE_STATE ) { suspendDatabase(); }
			else if ( state == INITIALIZING_STATE ) { nukeDatabase(); }
			event.copyTo( localEvent );
			}
		} // LinkChangeListener

	} // DatabaseManager
