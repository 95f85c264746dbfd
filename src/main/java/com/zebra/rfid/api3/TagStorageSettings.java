package com.zebra.rfid.api3;

// The fields that the reader reports with each tag
public class TagStorageSettings
{
	/**
	 * Empty, not null, by default. The getter returns this array itself, so changing it changes
	 * the settings.
	 */
	private TAG_FIELD[] m_TagFields = new TAG_FIELD[0];

	public TAG_FIELD[] getTagFields() {return m_TagFields;}
	public void setTagFields(TAG_FIELD[] tagFields) {m_TagFields = tagFields;}
}
