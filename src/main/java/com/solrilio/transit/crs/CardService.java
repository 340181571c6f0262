/*
 * Declares the card operations a caller uses: listing transit apps, getting the selected one, and
 * sending data, batches, records or raw commands, each send reporting success as a boolean.
 */
package com.solrilio.transit.crs;

import java.util.List;

public interface CardService
{
    public List getAppList();

    public TransitApp getSelectedApp();

    public boolean sendData(byte[] data);

    public boolean sendDataAlt(byte[] data);

    public boolean sendDataBatch(byte[][] data);

    public boolean sendDataBatchAlt(byte[][] data);
    
	public boolean sendRecord(byte[] data);

	public boolean sendCommand(byte[] data);
}
