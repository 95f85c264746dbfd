package com.zebra.rfid.api3;

// The reader's operations and the reads they give
public class Actions
{
	public Inventory Inventory = new Inventory();
	public TagAccess TagAccess = new TagAccess();
	public TagLocationing TagLocationing = new TagLocationing();
	public PreFilters PreFilters = new PreFilters();
	public MultiTagLocate MultiTagLocate = new MultiTagLocate(this);
	int m_hReaderHandle;

	void init(NativeLibParams nativeLibParams, boolean isUTCClockSupported) {
		// reads are parsed as they come, so there is no tag buffer to set up
	}

	// Stops a running multi-tag locate; its failures are ignored
	void Dispose() {
		// Stop failures are ignored so that disposal goes on even when the connection is already
		// lost.
		if (MultiTagLocate.isMultiTagLocatePerforming()) {
			try {
				MultiTagLocate.stop();
			} catch (Exception e) {
			}
		}
	}

	// Reads up to maxTags tags from the reader; null when none
	TagData[] preGetReadTags(int maxTags) {
		return API3Wrapper.GetReadTags(m_hReaderHandle, maxTags);
	}

	// While a multi-tag locate runs, only its tags are given
	public TagData[] getReadTags(int maxTags) {
		if (MultiTagLocate.isMultiTagLocatePerforming()) {
			// The filter runs on every call, before the locate's tags are taken.
			MultiTagLocate.filterTagList(false);
			return MultiTagLocate.getMultiTagLocateTagInfo(maxTags);
		}
		return preGetReadTags(maxTags);
	}

	public static class Inventory
	{
		int m_hReaderHandle;
	}

	public static class TagLocationing
	{
		int m_hReaderHandle;
	}

	public static class PreFilters
	{
		int m_hReaderHandle;
	}
}
