/*
 * Manages one RFID reader session. The constructors record the host, port, timeout, protocol and
 * transport, and initRFID builds the sub components: Config, Actions, Events, VersionInfo and
 * ReaderCapabilities. connect or AcceptConnection gets a native handle from API3Wrapper.
 * postConnectInitialize then copies that handle into every sub component, reads the capabilities
 * and initialises the modules that depend on them. Connection state lives in Events and is read by
 * connect, AcceptConnection, reconnect and isConnected, while m_bDisposed blocks connect,
 * disconnect, reconnect and versionInfo. disconnect releases the sub components before it closes
 * the native handle, and a failed connect disposes the reader and resets the state to
 * CONNECTION_IDLE.
 */
package com.zebra.rfid.api3;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.MemoryHandler;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

public class RFIDReader
{
	/**
	 * Native handle filled by connect or AcceptConnection. It is zero until then, and initRFID
	 * sets it back to zero whenever the reader is not connected. Each sub component gets its own
	 * copy only through postConnectInitialize.
	 */
	int 		m_hReaderHandle = 0;
	
	final int		NUM_LOCK_DATA_FIELDS = 5;

    
	//**************************************************************************************************************************************
	//**																											          **
	//**										 Startup Methods											                      **
	//**																											          **
	//**************************************************************************************************************************************
	
	/*
	 * default constructor for RFIDREader
	 */
	public RFIDReader() {
		// The default constructor sets no host, port, timeout, protocol or transport, so initRFID
		// passes null protocol and transport to API3Wrapper.AssignMethods.
		initRFID();
	}
	
	/**
	 * Called from every constructor and again at each connect and accept. Sub components are
	 * created only while null, so a repeated call keeps existing objects and only resets the
	 * handle and flags. Note that this clears m_bDisposed, which re-enables a disposed reader.
	 * A connected reader keeps its handle and flags, and connect and accept then refuse it.
	 */
	private void initRFID() {
		// Events is null after Dispose(false), so the null test must come before the state read.
		if (this.Events != null && this.Events.getRfidConnectionState() == RfidConnectionState.CONNECTED)
			return;
		m_hReaderHandle = 0;
		m_bDisposed = false;
		m_bIsConnected = false;
	

		// The per-instance Logger is created once, and setRFIDReader runs only on that first
		// creation.
		if(Logger == null) {
			this.Logger = IRFIDLogger.getLogger("RFIDAPI3");
			this.Logger.setRFIDReader();
		}
		// create sub components
		if( this.Config == null )
			this.Config = new Config();

		if( this.Actions == null )
			this.Actions = new Actions();

		if (this.Events == null)
			this.Events = new Events(this.Actions);

		if (this.m_VersionInfo == null)
			this.m_VersionInfo = new VersionInfo();

		if( this.ReaderCapabilities == null )
			this.ReaderCapabilities = new ReaderCapabilities();
		
		if(null==m_nativeLibParams)
			m_nativeLibParams = new NativeLibParams();

		// Capabilities are marked stale on every reinitialisation, so postConnectInitialize and
		// isCapabilitiesReceived treat them as unread until getReaderCaps succeeds.
		m_bCapabilitiesNotUpdated = true;

		API3Wrapper.AssignMethods(m_sProtocol,m_sTransport);
		
		// streamHandler and memoryHandler are static, so the handler chain is built once and
		// shared by all readers. The push level passed to the MemoryHandler constructor is
		// replaced by ALL at once, so every record the handler accepts is pushed to the stream
		// that writes into LogBuffer.
		if(streamHandler == null || memoryHandler == null) {
			streamHandler = new StreamHandler(LogBuffer, new SimpleFormatter());
			memoryHandler = new MemoryHandler(streamHandler, 10000, logLevel);
			memoryHandler.setPushLevel(Level.ALL);
		
			LOGGER.addHandler(memoryHandler);
			
			LOGGER.setLevel(Level.OFF);		// To disable the java logging.
		}
	}
	
	/**
	 * Picks a wrapper class from the transport name and calls its public AssignMethods(String) by
	 * reflection on a fresh instance. A missing method is only printed, while invocation, access
	 * and instantiation failures are rethrown unchecked.
	 */
	private void initStack(String protocol, String transport) {
		Class<?> cls = null;
		Method AssignMethods = null;

		if (transport == "SERVICE_USB" || 
				transport == "SERVICE_SERIAL" || 
				transport == "BLUETOOTH") {
			cls = API3TransportWrapper.class;
		}
		else if (transport == "ZIOTC") {
			cls = ZIOTCTransportWrapper.class;

			if (cls == null) {
				return;
			}
		}

		try {
			AssignMethods = cls.
					getMethod("AssignMethods", new Class[] { String.class });

			if (AssignMethods != null) {
				AssignMethods.invoke(cls.newInstance(),transport);
			}
		} catch (NoSuchMethodException | SecurityException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		}
	}



	// Propagates the reader handle to all sub components and loads the reader capabilities after a connection attempt
	private void postConnectInitialize(RFIDResults results){
		
		// Holds the latest failure from capability or TagAccess setup, so handle propagation and
		// module init finish before any exception is raised.
		OperationFailureException operationFailureException = null;
		
		// The state becomes CONNECTED before any step that can fail, so isConnected reports true
		// even when this method later throws, unless a no-connection failure changes the state
		// below.
		m_bIsConnected = true;
		this.Events.setRfidConnectionState(RfidConnectionState.CONNECTED);
		
		// Each sub component keeps its own copy of the handle, so a component that is not listed
		// here would keep a zero or old handle.
		this.ReaderCapabilities.m_hReaderHandle = this.m_hReaderHandle;
		this.Config.m_hReaderHandle = this.m_hReaderHandle;
		this.Actions.m_hReaderHandle = this.m_hReaderHandle;
		this.Actions.Inventory.m_hReaderHandle = this.m_hReaderHandle;
		this.Actions.TagAccess.m_hReaderHandle = this.m_hReaderHandle;
		this.Actions.TagLocationing.m_hReaderHandle = this.m_hReaderHandle;
		this.Actions.PreFilters.m_hReaderHandle = this.m_hReaderHandle;
		this.Actions.MultiTagLocate.m_hReaderHandle = this.m_hReaderHandle;
		this.Events.m_hReaderHandle = this.m_hReaderHandle;
		// Events receives the raw host string, including any devicestr suffix that getHostName
		// strips.
		this.Events.m_sHostName=this.m_sHostName;
		this.m_VersionInfo.m_hReaderHandle  = this.m_hReaderHandle;
		this.Actions.TagAccess.OperationSequence.m_hReaderHandle = this.m_hReaderHandle;
		this.Actions.TagAccess.NXP.m_hReaderHandle = this.m_hReaderHandle;
		this.Actions.TagAccess.Impinj.m_hReaderHandle = this.m_hReaderHandle;
		
		// Capabilities are read only on full success. For RFID_BATCHMODE_IN_PROGRESS or
		// RFID_CONNECTION_PASSWORD_ERROR they stay stale, the capability-based init is skipped,
		// and the method ends by throwing that result while the reader stays connected.
		// PostConnectReaderUpdate can finish that setup later.
		if (results == RFIDResults.RFID_API_SUCCESS) {
			try {
				// reader capabilities not updated yet, hence update it.
				this.ReaderCapabilities.getReaderCaps();
				this.m_bCapabilitiesNotUpdated = false;
			} catch (OperationFailureException ex) {
				// If there's error from getReaderCaps then save the exceptions
				operationFailureException = ex;
			}
		}

		// Config receives the capabilities object whether or not it was filled; only Config.init
		// below depends on it being filled.
		this.Config.m_ReaderCaps = this.ReaderCapabilities;
		this.Config.setTraceLevel(TRACE_LEVEL.TRACE_LEVEL_OFF);

		if (!m_bCapabilitiesNotUpdated) {
			this.Config.init(this.m_nativeLibParams);
			this.Actions.init(this.m_nativeLibParams, this.Config.m_ReaderCaps.isUTCClockSupported());
		}
		
		// Events.init runs in every outcome, unlike the Config, Actions and TagAccess init.
		this.Events.init(this.m_nativeLibParams);
		
		if (!m_bCapabilitiesNotUpdated) {
			try {
				// A failure here is stored, but because the capabilities flag is already false,
				// the check below does not throw it and the connect still completes.
				this.Actions.TagAccess.init(this.m_nativeLibParams);
				this.Actions.TagAccess.OperationSequence.init();
			} catch (OperationFailureException ex) {
				// If there's error from TagAccess or OperationSequence then save the exceptions
				operationFailureException = ex;
			}
			this.Actions.TagAccess.m_IsUTCClockSupported = this.Config.m_ReaderCaps.isUTCClockSupported();
			this.Events.m_IsUTCClockSupported = this.Config.m_ReaderCaps.isUTCClockSupported();	
		}
		
		// If we have errors from these steps then post the exception of reader capabilities else post success
		if (this.m_bCapabilitiesNotUpdated && operationFailureException != null) {
			if (operationFailureException.getResults() == RFIDResults.RFID_COMM_NO_CONNECTION) {
				this.Events.setRfidConnectionState(RfidConnectionState.READER_INITIATED_DISCONNECTION);
			}
			
			ProcessErrorCode.ThrowException(m_hReaderHandle, "Connect", operationFailureException.getResults(), true);
		}
		
		// For batch mode or password results the handle stays open, and the caller receives the
		// result as an exception.
		if (results != RFIDResults.RFID_API_SUCCESS)
			ProcessErrorCode.ThrowException(m_hReaderHandle, "Connect", results, false);
	}


	/**
	 * Builds a session from an existing socket descriptor instead of a host and port. A zero
	 * descriptor gives RFID_INVALID_SOCKET without a native call.
	 */
	public void AcceptConnection(long hSocketDesc) throws InvalidUsageException {
		initRFID();

		if (true == m_bDisposed)
		{
			throw new InvalidUsageException ("Accept : ","ERROR_DISPOSEDOBJECTACCESS");
		}

		// Unlike connect, CONNECTION_LOST is refused here.
		if (this.Events.getRfidConnectionState() != RfidConnectionState.CONNECTION_IDLE &&
				this.Events.getRfidConnectionState() != RfidConnectionState.READER_INITIATED_DISCONNECTION) {
			throw new InvalidUsageException ("Accept : ","ERROR_CONNECTION_NOT_IDLE");
		}

		RFIDResults results = RFIDResults.RFID_API_SUCCESS;
		int[] hHandle = new int[1];// receives the reader handle from AcceptConnection
		
		if(hSocketDesc == 0)
		{
			results = RFIDResults.RFID_INVALID_SOCKET;
		}
		else
		{
			results = API3Wrapper.AcceptConnection(hHandle, hSocketDesc, this.m_nTimeout, this.SecureConnectionInfo);
		}

		// Only full success is kept; batch mode and password results are treated as failures here.
		if(RFIDResults.RFID_API_SUCCESS == results)
		{
			this.m_hReaderHandle = hHandle[0];
			postConnectInitialize(results);
		}
		else
		{

			// Dispose() goes through Dispose(true), which disconnects only if connected and then
			// marks the reader disposed. The next connect or accept calls initRFID, which clears
			// that flag, so the same object can retry. Dispose errors are ignored so that the
			// native result is what gets thrown.
			try 
			{
				Dispose();
			}
			catch (Exception e)
			{
				;
			}
			this.Events.setRfidConnectionState(RfidConnectionState.CONNECTION_IDLE);
			ProcessErrorCode.ThrowException(this.m_hReaderHandle, "AcceptConnection", results, true);
		}
	}

	/**
	 * A second call throws a plain Exception, whereas the private Dispose(boolean) just returns.
	 */
	public void Dispose() throws Exception {
		if (true == m_bDisposed) {
			throw new Exception("Dispose : ERROR_DISPOSEDOBJECTACCESS");
		}

		Dispose(true);
	} 

	/**
	 * Repeats the capability-based steps of postConnectInitialize. A getReaderCaps failure
	 * propagates before the flag is cleared, while TagAccess and OperationSequence failures are
	 * ignored.
	 */
	public void PostConnectReaderUpdate() {
		this.ReaderCapabilities.getReaderCaps();
		this.m_bCapabilitiesNotUpdated = false;
		this.Config.init(this.m_nativeLibParams);
		this.Actions.init(this.m_nativeLibParams, this.Config.m_ReaderCaps.isUTCClockSupported());
		try {
			this.Actions.TagAccess.init(this.m_nativeLibParams);
			this.Actions.TagAccess.OperationSequence.init();
		} catch (OperationFailureException ex) {
		}
		this.Actions.TagAccess.m_IsUTCClockSupported = this.Config.m_ReaderCaps.isUTCClockSupported();
		this.Events.m_IsUTCClockSupported = this.Config.m_ReaderCaps.isUTCClockSupported();
	}

	

	public void connect(){
		try {
			RFIDResults results;
			
			// connect and disconnect of every RFIDReader instance share this one lock.
			synchronized (Readers.syncObject) {
				
				int[] hHandle = new int[1];// receives the reader handle from Connect

				initRFID();//To ensure all are null then only initialize
				if (true == m_bDisposed) {
					throw new InvalidUsageException("Connect : ", "ERROR_DISPOSEDOBJECTACCESS");
				}

				// Allowed from idle, reader-initiated disconnection or lost connection. Any other
				// state, such as CONNECTED, is printed to standard output and refused.
				if (this.Events.getRfidConnectionState() != RfidConnectionState.CONNECTION_IDLE &&
						this.Events.getRfidConnectionState() != RfidConnectionState.READER_INITIATED_DISCONNECTION && 
						this.Events.getRfidConnectionState() != RfidConnectionState.CONNECTION_LOST) {
					System.out.println(this.Events.getRfidConnectionState());
					throw new InvalidUsageException("Connect : ", "ERROR_CONNECTION_NOT_IDLE");
				}
				
				// If the first connect attempt times out, wait briefly and retry once.
		
				results = API3Wrapper.Connect(hHandle,this.m_sHostName,this.m_nPort,this.m_nTimeout, this.SecureConnectionInfo,
						this.m_sProtocol,this.m_sTransport,this.m_sPassword);
				
				// Only a command timeout triggers the single retry. An interrupt only ends the 500
				// ms pause early, and the retry still runs.
				if(results == RFIDResults.RFID_API_COMMAND_TIMEOUT)
				{

					try
					{
						Thread.sleep(500);
					}
					catch(InterruptedException e)
					{
						
					}
					
					results = API3Wrapper.Connect(hHandle,this.m_sHostName,this.m_nPort,this.m_nTimeout, this.SecureConnectionInfo,
							this.m_sProtocol,this.m_sTransport,this.m_sPassword);
				}	
				
				// Batch mode and password error keep the handle, and postConnectInitialize raises
				// them after setup.
				if(RFIDResults.RFID_API_SUCCESS == results ||
							RFIDResults.RFID_BATCHMODE_IN_PROGRESS == results || RFIDResults.RFID_CONNECTION_PASSWORD_ERROR == results)
				{
					//All values updating for different module to accept the change
					this.m_hReaderHandle = hHandle[0];
					postConnectInitialize(results);
						
				}
				else
				{
					try
					{
						Dispose();
					}
					catch (Exception e)
					{
						;
					}
					this.Events.setRfidConnectionState(RfidConnectionState.CONNECTION_IDLE);
					ProcessErrorCode.ThrowException(this.m_hReaderHandle, "Connect", results, true);
				}
			}
		} catch (Throwable undeclared) {
			// connect declares no exceptions, so checked exceptions such as InvalidUsageException
			// leave through this rethrow as the original object, not wrapped.
			throw sneakyThrow(undeclared);
		}

	}

	// Rethrows any throwable without requiring it to be declared
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the throwable is thrown as it is. The
		// RuntimeException return type lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}

	public void disconnect() throws InvalidUsageException{

		synchronized (Readers.syncObject) {
			if (true == m_bDisposed)
			{
				throw new InvalidUsageException ("Disconnect : ","ERROR_DISPOSEDOBJECTACCESS");
			}

			// The sub components are released and nulled, and the disposed flag is set, before the
			// native Disconnect. If that call fails the exception is raised with the object
			// already disposed, and the next connect rebuilds everything through initRFID.
			Dispose(false);
			RFIDResults results = API3Wrapper.Disconnect(m_hReaderHandle);
			if(RFIDResults.RFID_API_SUCCESS == results)
				m_bIsConnected = false;
			else
				ProcessErrorCode.ThrowException(m_hReaderHandle, "Disconnect", results, true);
		}
	}

	/*
	 * Destructor of RFID Reader
	 */
	protected void finalize() throws InvalidUsageException {
		// Releases the sub components without a native disconnect, and returns at once if the
		// reader is already disposed.
		Dispose(false);
	}

	/**
	 * Returns the text before the first devicestr occurrence, e.g. "reader1::EAx" gives "reader1".
	 */
	public String getHostName() {return m_sHostName.split(devicestr)[0];}
	public String getPassword() {return m_sPassword;}
	public int getPort() {return m_nPort;}
	public int getTimeout() {return m_nTimeout;}
	public String getTransport() {return m_sTransport;}
	public boolean isCapabilitiesReceived() {return !this.m_bCapabilitiesNotUpdated;}


	/**
	 * Recomputes the flag from the Events state on each call, so a state change recorded in Events
	 * shows here. A disposed reader never reads Events, which may then be null.
	 */
	public boolean isConnected() {
		if(true == m_bDisposed){
			m_bIsConnected = false;
		}
		else{
			if(this.Events.getRfidConnectionState() == RfidConnectionState.CONNECTED){
				m_bIsConnected = true;
			}
			else{
				m_bIsConnected = false;
			}
		}
		return m_bIsConnected;
	}


	public void reconnect() throws InvalidUsageException{

		if (true == m_bDisposed)
		{
			throw new InvalidUsageException ("Reconnect : ","ERROR_DISPOSEDOBJECTACCESS");
		}

		if (this.Events.getRfidConnectionState() == RfidConnectionState.CONNECTION_IDLE)
		{
			throw new InvalidUsageException ("Reconnect : ","ERROR_RECONNECTION_STATE_IDLE");
		}

		// Reuses the current handle and the stored password, and needs any state other than
		// CONNECTION_IDLE.
		RFIDResults results = API3Wrapper.Reconnect(m_hReaderHandle, m_sPassword);
		if(RFIDResults.RFID_API_SUCCESS == results || results== RFIDResults.RFID_BATCHMODE_IN_PROGRESS)
		{
			m_bIsConnected = true;
			this.Events.setRfidConnectionState(RfidConnectionState.CONNECTED);
			// On batch mode the reader is already marked CONNECTED when the exception reaches the
			// caller.
			if(RFIDResults.RFID_BATCHMODE_IN_PROGRESS == results)
				ProcessErrorCode.ThrowException(m_hReaderHandle, "Reconnect", results, true);
			if(RFIDResults.RFID_COMM_NO_CONNECTION==results)
				ProcessErrorCode.ThrowException(m_hReaderHandle, "Reconnect", results, true);

			// A false result raises RFID_RECONNECT_FAILED while the state stays CONNECTED.
			if(!this.Events.setRfidReConnectionStateEvents())
				ProcessErrorCode.ThrowException(m_hReaderHandle, "Reconnect", RFIDResults.RFID_RECONNECT_FAILED, true);
		}
		else
			ProcessErrorCode.ThrowException(m_hReaderHandle, "Reconnect",results, true);

	}

	/**
	 * secureConnection and switchMode are static calls that use no handle or setting from this
	 * reader.
	 */
	public void secureConnection(boolean bEnable)
	{
		API3TransportWrapper.SecureConnection(bEnable);
	}

	/**
	 * These setters change only the stored values read by the next connect; reconnect also reads
	 * the stored password.
	 */
	public void setHostName(String hostName) {this.m_sHostName = hostName;}
	public void setPassword(String password) {this.m_sPassword = password;}
	public void setPort(int port) {this.m_nPort = port;}
	public void setTimeout(int timeout) {this.m_nTimeout = timeout;}
	public void switchMode(){
		API3TransportWrapper.switchMode();
	}

	public VersionInfo versionInfo() throws InvalidUsageException{
		if (true == m_bDisposed)
		{
			throw new InvalidUsageException ("VersionInfo : ","ERROR_DISPOSEDOBJECTACCESS");
		}

		if(!isConnected()) {
			throw new InvalidUsageException ("VersionInfo : ","ERROR_READER_NOTCONNECTED");			
		}
		
		return this.m_VersionInfo;
	}

	public static final int DEFAULT_LLRP_TXN_RSP_TIMEOUT = 5000;

	/**
	 * Static and shared by all readers, and set only by the three-argument constructor when its
	 * timeout is zero.
	 */
	static public int m_defaultLLRPTransactReceiveRespTime;

	public void reinitTransport(){
		API3TransportWrapper.AssignMethods(this.m_sTransport);
	}
	
	/**
	 * Port 0 falls back to LLRP_PORT, and timeout 0 falls back to DEFAULT_LLRP_TXN_RSP_TIMEOUT
	 * milliseconds. The protocol and transport are fixed to "FX". m_bDisposed is set to true here,
	 * but initRFID clears it because a new object has no Events yet.
	 */
	public RFIDReader(String hostName, int port, int timeout) {
		m_bDisposed = true;
		this.SecureConnectionInfo = null;
		this.m_sHostName = hostName;
		this.m_nPort = port;
		this.m_nTimeout = timeout;
		this.m_nativeLibParams = null;
		
		if(port == 0) {
			this.m_nPort = LLRP_PORT;
		} 
		if(timeout == 0) {
			m_defaultLLRPTransactReceiveRespTime = DEFAULT_LLRP_TXN_RSP_TIMEOUT;
			this.m_nTimeout = DEFAULT_LLRP_TXN_RSP_TIMEOUT;
		}
		
		if(this.m_nTimeout < 2000) {
			try {
			throw new InvalidUsageException("Connect : ","RFID_API_PARAM_OUT_OF_RANGE");
			}
			  catch (InvalidUsageException e) {
			}
		}
		this.m_sProtocol="FX";
		this.m_sTransport="FX";

		initRFID();
	}
	/**
	 * Applies no port or timeout defaults, so zero values are passed to connect as given.
	 */
	public RFIDReader(String hostName, int port, int timeout,String protocol,String transport) {
		m_bDisposed = true;
		this.SecureConnectionInfo = null;
		this.m_sHostName = hostName;
		this.m_nPort = port;
		this.m_nTimeout = timeout;
		this.m_nativeLibParams = null;
		this.m_sProtocol=protocol;
		this.m_sTransport=transport;

		initRFID();
	}

	public Actions Actions;
	public Config Config;
	public Events Events;
	/**
	 * Passed to the native Connect and AcceptConnection calls, so it must be set before
	 * connecting.
	 */
	public SecureConnectionInfo SecureConnectionInfo = null;
	public ReaderCapabilities ReaderCapabilities;
	/**
	 * Static logger shared by all instances; Logger below is a per-instance logger with the same
	 * name.
	 */
	public static final IRFIDLogger LOGGER = IRFIDLogger.getLogger("RFIDAPI3");
	public IRFIDLogger Logger; 

	NativeLibParams m_nativeLibParams;

	private String m_sHostName;
	private int    m_nPort;
	private String m_sPassword;
	private int    m_nTimeout;    // timeout in milliseconds for api commands
	private static final int LLRP_PORT = 5084;
	private static final String devicestr="::EA";
	private boolean m_bDisposed;
	private boolean m_bIsConnected;
	private boolean m_bCapabilitiesNotUpdated;
	private VersionInfo m_VersionInfo;
	/**
	 * Shared by every reader in the process, and collects the formatted records that memoryHandler
	 * pushes.
	 */
	static ByteArrayOutputStream LogBuffer = new ByteArrayOutputStream();
	static StreamHandler streamHandler;
	static MemoryHandler memoryHandler;

	static Level logLevel = Level.OFF;
	
	private String m_sProtocol;
	private String m_sTransport;

	/**
	 * With true it only disconnects if connected, and disconnect itself calls this method with
	 * false. With false it releases the sub components and frees native tag data when that handle
	 * is non-zero. Either way the reader ends up disposed. Example: for a connected reader,
	 * Dispose(true) calls disconnect, Dispose(false) releases the components, Disconnect runs, and
	 * the flag is set again here.
	 */
	private void Dispose(boolean disconnectBeforeDispose) throws InvalidUsageException {
		if (this.m_bDisposed)
			return;

		if (disconnectBeforeDispose) {	
			if (true == this.isConnected())
				this.disconnect();
		}
		else {
			this.Events.dispose();
			this.Events = null;
			this.Config.dispose();
			this.Config = null;
			this.Actions.Dispose();
			this.Actions = null;
			this.m_VersionInfo.Dispose();
			this.m_VersionInfo = null;
			this.ReaderCapabilities.dispose();
			this.ReaderCapabilities = null;
			// The tag data is freed while the reader handle is still set, because disconnect calls
			// this before its native Disconnect.
			if(m_nativeLibParams.getTagDataHandle() != 0) {
				API3Wrapper.DeallocateTag(m_hReaderHandle, m_nativeLibParams.getTagDataHandle());
			}			
		}
		m_bDisposed = true;
	}
}
