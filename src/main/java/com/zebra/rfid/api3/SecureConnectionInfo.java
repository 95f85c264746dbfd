package com.zebra.rfid.api3;

// TLS comes from the transport's secure mode and the JVM's key and trust stores, so nothing is held here
public class SecureConnectionInfo
{
}
