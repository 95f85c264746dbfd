package com.zebra.rfid.api3;

// The ZIOTC transport; it goes over the same sockets as the others
public class ZIOTCTransportWrapper extends API3TransportWrapper
{
}
