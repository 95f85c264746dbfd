package com.zebra.rfid.api3;

import android.os.SystemClock;
import android.util.ArrayMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;

//Main class that handles Multi Tag Locate operations
public class MultiTagLocate
{
    public static final IRFIDLogger LOGGER = IRFIDLogger.getLogger("API3");		

	/*List to contain Tagids of the Item list to be read*/
	private TreeMap<String, String> tagIDList = null;
	
	/*List to contain TagIDs of the Item list that were removed from the operation currently being performed*/
	private TreeMap<String, String> removedItemList = null;
	
	/*List to keep track of the list of tags that have been read*/
	private ArrayList<ReadTagObjects> readTagList = null;
	
	/*List that contains Tags read by the Multi Tag Locate operation*/
	private LinkedList<TagData> multiTagLocateTagInfoList = null;
	
	/*Input Limits on the TagItemList*/
	static final long MAX_LIST_ITEM_NO = 200;
	static final long MAX_NO_SEEN_TIME = 10000;

	private TagStorageSettings tagStorageSettings = null;		
	/*Reference to the Actions class needed for Multi Tag Locate Operations*/
	Actions m_Actions;
	
	private TAG_FIELD[] tagReportFields = null;
	private TAG_FIELD[] oldTagReportFields = null;

						
	/*Indicates if performInventory is being currently performed*/
	private boolean isMultiTagLocatePerformingFlag = false;
							
	/*Thread to keep track of the list of tags read*/
	private NotReadTagCheckThread m_noReadTagsEventThread = null;
	private boolean m_bnoReadTagsEventThread_Running = false;
	private boolean m_ToneThread_Running = false;
	private boolean isToneForTagEvent = false;
	//Take a backup of the current session and maintain it
	private SESSION old_Session = SESSION.SESSION_S0;		

	private int old_BeepVolume = 2;
	
	private int old_TransmitPowerIndex = 300;//Default value in case the return fails

	private boolean isMultiTagLocateTagReadBeepEnabled = true;
	private short m_BeeperVolume = 1;
	private Object multiTagSync = new Object();	
	private Semaphore readListsSemaphore = new Semaphore(1);

	Events m_Events;
	int m_hReaderHandle;
	/***********************************************************************************************
	 *
	 *	Name 			-		MultiTagLocate
	 *
	 *	Description 	- 		Constructor to initialize the Reference to the Action class and
	 * 			    			the internal tag lists.
	 *
	 * 	Returns 		-  		None
	 ***********************************************************************************************/		
	MultiTagLocate( Actions actionObj)
	{
		/*Initialize the tag lists*/
		multiTagLocateTagInfoList = new LinkedList<TagData>();
		readTagList = new ArrayList<ReadTagObjects>();
		m_Actions = actionObj;
	}

	/***********************************************************************************************
	 *
	 *	Name 			-		addItem
	 *
	 *	Description 	- 		Adds an Item back to the List to be Read by the Inventory Operation
	 * 							Only items previously removed with deleteItem are added again
	 *
	 *					tagID		-		String representing the TagID Value
	 *
	 * 	Returns 		-  		0 if the item was added, -1 if Operation Failed
	 ***********************************************************************************************/		
	public int addItem( String tagID, String tagType )
	{
		int itemAdded = -1;			
		if( tagIDList != null )
		{		
			// removedItemList is created only by a successful import, so this is reached only
			// after importItemList returned a count.
			boolean isItemRemovedFromDelList = removedItemList.containsKey(tagID);
			boolean returnStatus = false;
			if(isItemRemovedFromDelList)
			{
				// The ID comes back with the value it had when deleted
				tagType = removedItemList.remove(tagID);
				returnStatus = true;
			}								
			if ( returnStatus == true )
			{
				// Only an ID removed earlier with deleteItem can return; an unknown ID gives -1
				// and is not added.
				tagIDList.put(tagID, tagType);
				itemAdded = 0;					
			}
		}		
		return itemAdded;
	}

	/***********************************************************************************************
	 *
	 *	Name 			-		clearItems
	 *
	 *	Description 	- 		Purges the contents of the Item List in the Context
	 *
	 * 	Returns 		-  		0 if successful, -1 if Operation Failed
	 ***********************************************************************************************/		
	public int clearItems( )
	{
		int itemRemoved = -1;
		if( tagIDList != null )
		{					
			// The map object is kept, so addItem and deleteItem still work; removedItemList is not
			// cleared, so earlier deleted IDs can still be added back.
			tagIDList.clear();			
			itemRemoved = 0;
		}	
		return itemRemoved;			
	}

	/***********************************************************************************************
	 *
	 *	Name 			-		deleteItem
	 *
	 *	Description 	- 		Removes an existing Item from the List of Items To be read
	 *
	 *					tagID	-	String representing the TagID Value
	 *
	 * 	Returns 		-  		0 if the item was removed, -1 if Operation Failed
	 ***********************************************************************************************/		
	public int deleteItem( String tagID )
	{
		int itemRemoved = -1;
		if( tagIDList !=  null )
		{
			boolean isItemExist = tagIDList.containsKey(tagID);
			String tagType = null;
			boolean returnStatus = false;
			if(isItemExist)
			{
				tagType = tagIDList.get(tagID);
				tagIDList.remove(tagID);
				returnStatus = true;
			}

			if ( returnStatus == true )
			{
				// The tag type is kept with the removed ID so that addItem restores the same
				// value.
				removedItemList.put(tagID, tagType);
				itemRemoved = 0;
			}					
		}
		return itemRemoved;
	}

	/***********************************************************************************************
	 *
	 *	Name 			-		filterTagList
	 *
	 *	Description 	- 		Notifies the newly fetched list of TagData against the contents of the
	 * 							TagList to notify only the intersection of the two lists.
	 *
	 * 	Returns 		-  		True if tags were added to the Multi Tag Locate list
	 ***********************************************************************************************/		
	protected boolean filterTagList( boolean purgeTime)
	{
		boolean bGotMultiTagLocateTags = false;
		ReadTagObjects readTag = null;
		try
		{				
			// Held for the whole method, so the caller's read path and the check thread's purge
			// pass never touch readTagList or multiTagLocateTagInfoList at the same time; released
			// in finally even when an exception is swallowed.
			readListsSemaphore.acquireUninterruptibly();
			if(isMultiTagLocatePerformingFlag)
			{
				TagData[] tagDataObject = null;
				// With purgeTime set, only the aging pass runs, so the check thread never pulls
				// tags from the reader; new reads are fetched only on the caller's path.
				if(!purgeTime)
				{
					tagDataObject = m_Actions.preGetReadTags(100);
					if( tagDataObject != null )
					{		
						for( int tagCount = 0; tagCount < tagDataObject.length ; tagCount++ )
						{			
							// If the read tag list contains any matching tag in the Multi Tag Locate Tag List then we have 
							// to add that and also update the last seen time of the read tag
							if( tagIDList.containsKey(tagDataObject[tagCount].getTagID()) )
							{
								boolean isTagIDinList = false;
								Iterator<ReadTagObjects> iter = readTagList.iterator();
								while(iter.hasNext())
								{
									readTag = iter.next();
									// The scan continues after a match, so a duplicate entry for
									// the same ID would also have its time refreshed.
									if(readTag.m_Tag.getTagID().equals(tagDataObject[tagCount].getTagID()))
									{
										readTag.m_lastReportTime = SystemClock.uptimeMillis();
										isTagIDinList = true;
									}
								}				
								if( !isTagIDinList ) /*This is a new tag - Add to the list*/
								{
									readTagList.add(new ReadTagObjects(tagDataObject[tagCount], SystemClock.uptimeMillis()));
								}
								tagDataObject[tagCount].m_bContainsMultiTagLocateInfo = true;
								// The string stored with the tag ID at import is passed on as the
								// RSSI limit for that tag.
								tagDataObject[tagCount].MultiTagLocateInfo.setRssiValueLimit(tagIDList.get(tagDataObject[tagCount].getTagID()));
								multiTagLocateTagInfoList.add(tagDataObject[tagCount]);
								bGotMultiTagLocateTags = true;
							}
						}
					}							
				}
				try
				{
					if(readTagList.size() > 0 ) 
					{
						/*Now check against the read Tag list and then check if the difference between last seen and present time is 
						  greater than MAX_NO_SEEN_TIME  
						  If it is, then report that tag as a not read tag. (Add to the list of tags obtained while filtering above)*/
						ArrayList<ReadTagObjects> removeItemList = new ArrayList<ReadTagObjects>();
						Iterator<ReadTagObjects> iter = readTagList.iterator();		
						while(iter.hasNext())
						{
							readTag = iter.next() ;
							// A tag counts as not read once it has gone unseen for more than
							// MAX_NO_SEEN_TIME; for example, last seen at uptime 50000 ms, it is
							// reported at any check after 60000 ms.
							if( SystemClock.uptimeMillis() > (readTag.m_lastReportTime + MAX_NO_SEEN_TIME))
							{
								// A peak RSSI of 0 in the reported TagData marks the tag as no
								// longer seen; the same TagData object is queued again, so it
								// carries its last ID and locate info.
								readTag.m_Tag.m_PeakRSSI = 0;
								multiTagLocateTagInfoList.add(readTag.m_Tag);
								bGotMultiTagLocateTags = true;
								removeItemList.add(readTag);
							}					
						}
						// Removal happens after the scan over a separate list, because removing
						// from readTagList while its iterator is open would throw
						// ConcurrentModificationException.
						if(removeItemList.size() > 0)
						{
							iter = removeItemList.iterator();
							while(iter.hasNext())
							{
								readTag = iter.next() ;			
								readTagList.remove(readTag);
							}		
						}
						removeItemList.clear();			
					}
				}
				catch (Exception e)
				{}
			}
			else
			{
				/*No locate operation running - report true*/
				bGotMultiTagLocateTags = true;
			}
		}
		catch(Exception ex)
		{}
		finally
		{
			readListsSemaphore.release();
		}
		return bGotMultiTagLocateTags;
	}

	/***********************************************************************************************
	 *
	 *	Name 			-		getMultiTagLocateTagInfo
	 *
	 *	Description 	- 		Fetches the list of TagData read for Multi Tag Locate Operations
	 *
	 *					maxTags			-	Maximum number of Tags to be updated
	 * 	Returns 		-  		List of Tagdata objects
	 ***********************************************************************************************/		
	protected TagData[] getMultiTagLocateTagInfo(int maxTags)
	{
		int itemCount = 0;
		TagData[] tagData = null;

		// The check thread appends aged tags to the same queue, so it is read under the semaphore
		readListsSemaphore.acquireUninterruptibly();
		try
		{
			if( multiTagLocateTagInfoList != null )
			{
				// At most maxTags entries are taken from the front of the queue; the rest stay for
				// the next call. A maxTags of 0 or less than 0 gives an empty array or an
				// exception that is swallowed, giving null.
				if(multiTagLocateTagInfoList.size() > maxTags)
					itemCount = maxTags;
				else
					itemCount = multiTagLocateTagInfoList.size();
				tagData = new TagData[itemCount] ;
				for(int i  = 0; i < itemCount; i++)
				{
					tagData[i] =multiTagLocateTagInfoList.removeFirst();
				}
			}
		}
		catch (Exception e)
		{}
		finally
		{
			readListsSemaphore.release();
		}
		return tagData;
	}

	/***********************************************************************************************
	 *
	 *	Name 			-		getItemList
	 *
	 *	Description 	- 		Returns the TagID List
	 * 	Returns 		-  		TreeMap<String, String>
	 ***********************************************************************************************/		
	public TreeMap<String, String> getItemList( )
	{
		return tagIDList;
	}

	/***********************************************************************************************
	 *
	 *	Name 			-		importItemList
	 *
	 *	Description 	- 		Adds the contents of an ArrayMap to the TagID List
	 *					itemList - List from which to import the itemList
	 * 	Returns 		-  		The Number of items added to the TagID List, -1 if Operation Failed
	 ***********************************************************************************************/		
	public int importItemList( ArrayMap<String, String> itemList)
	{
		int totalItems = -1;
		// An import is accepted only while no list exists; purgeItemList must run first. When the
		// map holds more than MAX_LIST_ITEM_NO (200) entries, the list is rejected: none is kept
		// and -1 is returned.
		if( tagIDList == null )
		{	
			// A TreeMap keeps the tag IDs sorted and drops duplicate keys; a null itemList throws
			// here.
			tagIDList = new TreeMap<String, String>(itemList);

			if(tagIDList.size() <= MAX_LIST_ITEM_NO)
			{
				removedItemList = new TreeMap<String, String>();
				totalItems = tagIDList.size();
				// Read history from an earlier list is dropped so tags no longer in the list are
				// not aged and reported.
				readTagList.clear();
			}	
			else
				tagIDList = null;
		}		
		return totalItems;
	}

	/***********************************************************************************************
	 *
	 *	Name 			-		isMultiTagLocatePerforming
	 *
	 *	Description 	- 		Indicates if a perform inventory action is currently open
	 *
	 * 	Returns 		-  		True if an inventory operation is open, false otherwise
	 ***********************************************************************************************/		
	public boolean  isMultiTagLocatePerforming()
	{
		return isMultiTagLocatePerformingFlag;
	}

	/***********************************************************************************************
	 *
	 *	Name 			-		perform
	 *
	 *	Description 	- 		Initiates the Multi Tag Locate Operation for the imported Item List
	 *
	 * 	Returns 		-  		None
	 ***********************************************************************************************/		
	public void perform() throws InvalidUsageException 
	{
		RFIDResults results;		
		synchronized(multiTagSync)
		{   
			//get current session
			Antennas antennas = new Antennas(m_hReaderHandle, 1);
			Antennas.SingulationControl singulationControl = antennas.getSingulationControl(1);
			// The session in use is saved so stop() can restore it; session S0 is used while the
			// locate runs.
			old_Session = singulationControl.getSession();
			singulationControl.setSession(SESSION.SESSION_S0);
			antennas.setSingulationControl(1, singulationControl);

			tagStorageSettings = new TagStorageSettings();
			API3Wrapper.GetTagStorageSettings(this.m_hReaderHandle, tagStorageSettings);
			tagReportFields = tagStorageSettings.getTagFields();	
			boolean isPeakRSSIMissing = true;

			ArrayList<TAG_FIELD> list = new ArrayList<TAG_FIELD>();

			for(int i = 0; i < tagReportFields.length;i++)
			{
				list.add(tagReportFields[i]);
				if(tagReportFields[i] == TAG_FIELD.PEAK_RSSI)
					isPeakRSSIMissing = false;
			}

			// The original fields are saved before PEAK_RSSI is added, so stop() puts back exactly
			// what was configured.
			oldTagReportFields = tagReportFields;
			if(isPeakRSSIMissing)
			{	   	     
				// PEAK_RSSI is added only when absent, because locate results depend on the peak
				// RSSI of each tag.
				list.add(TAG_FIELD.PEAK_RSSI);
				tagStorageSettings.setTagFields(list.toArray(new TAG_FIELD[list.size()]));
				API3ProtocolWrapper.SetTagStorageSettings(this.m_hReaderHandle, tagStorageSettings);
			}

			//back up the current power level
			Antennas.AntennaRfConfig antRfConfig = antennas.getAntennaRfConfig(1);
			// The power index is saved for stop(); the config is written back without change.
			old_TransmitPowerIndex = antRfConfig.getTransmitPowerIndex();
			antennas.setAntennaRfConfig(1, antRfConfig);
			//back up the beeper volume, kept at its default when the reader fails, and use the locate's
			int[] beepVolume = new int[1];
			if(RFIDResults.RFID_API_SUCCESS == API3Wrapper.GetBeeperVolume(this.m_hReaderHandle, beepVolume))
				old_BeepVolume = beepVolume[0];
			API3Wrapper.SetBeeperVolume(this.m_hReaderHandle, m_BeeperVolume);
			/*Indicate this in the Context*/
			multiTagLocateTagInfoList.clear();
			isMultiTagLocatePerformingFlag = true;

			/*Start the Thread that does the process of checking of the last seen time for a tag* 
			  Also indicate that the thread is running and that it needs to run*/
			if(!m_bnoReadTagsEventThread_Running)
			{
				m_noReadTagsEventThread = new NotReadTagCheckThread();
				m_noReadTagsEventThread.start();
				m_bnoReadTagsEventThread_Running = true;
			}   

			// Tags buffered before the start are purged, so only reads from this inventory reach
			// the filter.
			API3Wrapper.PurgeTags(m_hReaderHandle);
			results = API3Wrapper.PerformInventory(this.m_hReaderHandle, null, null, null);

			// On failure the flag, thread and reader settings are undone before the exception, so
			// stop() is not needed to recover.
			if(RFIDResults.RFID_API_SUCCESS != results)
			{
				/*Operation failed...need to shut off the thread.
				  Also indicate in the Context that the Multi Tag Locate operation has not started*/
				isMultiTagLocatePerformingFlag = false;
				if(m_bnoReadTagsEventThread_Running)
				{
					m_noReadTagsEventThread.interrupt();
					m_bnoReadTagsEventThread_Running = false; 
				}
				singulationControl.setSession(old_Session);
				antennas.setSingulationControl(1, singulationControl);
				tagStorageSettings.setTagFields(oldTagReportFields);
				API3ProtocolWrapper.SetTagStorageSettings(this.m_hReaderHandle, tagStorageSettings);
				API3Wrapper.SetBeeperVolume(this.m_hReaderHandle, old_BeepVolume);
				ProcessErrorCode.ThrowException(this.m_hReaderHandle,"PerformMultiTagLocate", results, true);
			}
		}		
	}

	/***********************************************************************************************
	 *
	 *	Name 			-		purgeItemList
	 *
	 *	Description 	- 		Destroys the Tag Item List Object
	 *
	 * 	Returns 		-  		0, if successful, -1 otherwise
	 ***********************************************************************************************/		
	public int purgeItemList( )
	{
		int itemPurged = -1;

		if(null != tagIDList)
		{
			tagIDList.clear();
			// Setting the list to null allows a new importItemList call.
			tagIDList = null;
			itemPurged = 0;
		}

		return itemPurged;
	}

	/***********************************************************************************************
	 *
	 *	Name 			-		setBeeperVolume
	 *
	 *	Description 	- 		Sets the beeper volume for tag reading
	 *
	 *					volume			-	Values from 0 to 2 enable the tag read beep.
	 *										Other values disable the Tag read beep
	 * 	Returns 		-  		None
	 ***********************************************************************************************/		
	public void setBeeperVolume(short volume)
	{
		// Volumes 0 to 2 enable the read beep; any other value disables it and stores 3.
		if ( ( volume < 3 ) && ( volume >= 0 ))
		{
			isMultiTagLocateTagReadBeepEnabled = true;
			m_BeeperVolume = volume;	
		}
		else
		{
			isMultiTagLocateTagReadBeepEnabled = false;
			m_BeeperVolume = 3;				
		}	
	}

	/***********************************************************************************************
	 *
	 *	Name 			-		setEventsObj
	 *
	 *	Description 	- 		Sets the Context's Event Object
	 *					evntObj			-	Reference to Event Class
	 *
	 * 	Returns 		-  		None
	 ***********************************************************************************************/		
	protected void setEventsObj(Events evntObj )
	{
		m_Events = evntObj ;
	}
	/***********************************************************************************************
	 *
	 *	Name 			-		stop
	 *
	 *	Description 	- 		Stops the performInventory operation
	 *
	 * 	Returns 		-  		None
	 ***********************************************************************************************/		
	public void stop() throws InvalidUsageException
	{
		// StopInventory runs outside the lock, so a stop can reach the reader while perform()
		// holds multiTagSync.
		RFIDResults results = API3Wrapper.StopInventory(this.m_hReaderHandle);
		synchronized(multiTagSync)
		{
			// Clearing the flag ends the check thread's loop even when the interrupt arrives
			// during filterTagList.
			isMultiTagLocatePerformingFlag = false;

			if(null != m_noReadTagsEventThread)
			{			
				m_noReadTagsEventThread.interrupt();
			}

			for(short count = 0; m_bnoReadTagsEventThread_Running == true && m_ToneThread_Running == true && (count < 3); count++)
			{
				//Busy wait till the Thread Running has been stopped
			}

			try {
				// The pause gives the check thread and any outstanding reads time to finish before
				// reader settings are restored.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				LOGGER.log(Level.INFO, e.getMessage());
			}

			// oldTagReportFields is set only by perform(), so the stored settings are restored only
			// after a locate has been started.
			if(oldTagReportFields != null)
			{
				//restore power level
				Antennas antennas = new Antennas(m_hReaderHandle, 1);
				Antennas.AntennaRfConfig antRfConfig = antennas.getAntennaRfConfig(1);
				antRfConfig.setTransmitPowerIndex(old_TransmitPowerIndex);
				antennas.setAntennaRfConfig(1, antRfConfig);

				tagStorageSettings = new TagStorageSettings();
				API3Wrapper.GetTagStorageSettings(this.m_hReaderHandle, tagStorageSettings);			
				tagStorageSettings.setTagFields(oldTagReportFields);			  
				API3ProtocolWrapper.SetTagStorageSettings(this.m_hReaderHandle, tagStorageSettings);		

				//set back the old session
				Antennas.SingulationControl singulationControl = antennas.getSingulationControl(1);
				singulationControl.setSession(old_Session);
				antennas.setSingulationControl(1, singulationControl);
				//set back the old beeper volume
				API3Wrapper.SetBeeperVolume(this.m_hReaderHandle, old_BeepVolume);
			}
			// RFID_NO_INVENTORY_IN_PROGRESS is not an error here, so stop() can be called when no
			// inventory is running.
			if( (RFIDResults.RFID_API_SUCCESS != results) && (RFIDResults.RFID_NO_INVENTORY_IN_PROGRESS != results))
			{
				ProcessErrorCode.ThrowException(this.m_hReaderHandle,"StopMultiTagLocate", results, true);
			}
		}		
	}

	/***********************************************************************************************
	 *
	 *	Name 			-		NotReadTagCheckThread
	 *
	 *	Description 	- 		Class that implements the Threading needed to check all the tags
	 * 							Inherits the Thread class
	 ***********************************************************************************************/		
	private class NotReadTagCheckThread extends Thread 
	{
		/**
		 * 8 loops of 250 ms give one aging pass about every 2 seconds, while the short sleep lets
		 * the thread notice the end flag within about 250 ms.
		 */
		static final short EVENT_LOOP_COUNT = 8; //8x250ms Loop = 2000ms = 2sec
		static final short LOOP_TIME_OUT	= 250;
		short eventCheckLoop = 0;
		public NotReadTagCheckThread()
		{ 
		}

		/***********************************************************************************************
		 *
		 *	Name 			-		run
		 *
		 *	Description 	- 		Implements the main loop of the Thread
		 *
		 * 	Returns 		-  		None
		 ***********************************************************************************************/		
		@Override
		public void run() 
		{  
			//Runs every 2 seconds
			try
			{
				while(isMultiTagLocatePerformingFlag)
				{//Check if the inventory operation is still going on
					Thread.sleep(LOOP_TIME_OUT);
					eventCheckLoop++;
					if(eventCheckLoop >= EVENT_LOOP_COUNT)
					{
						// The read event is raised only when tags aged out, so listeners learn
						// about tags that are no longer seen even when no new reads arrive.
						if( filterTagList(true) == true)
						{
							if(null != m_Events)
							{
								m_Events.notifyReadEventSchedule();
							} 
						}
						eventCheckLoop = 0;
					}
				}
				m_bnoReadTagsEventThread_Running = false;			
			}
			catch ( InterruptedException ex)
			{  	
			}
			finally
			{
				// Cleared in finally so an interrupt during sleep also marks the thread stopped,
				// letting the next perform start a new one.
				m_bnoReadTagsEventThread_Running = false;
				eventCheckLoop = 0;				
			}    
		} 		
	}
}
