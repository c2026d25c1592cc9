package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A RecordTable is for storing many tables with the same structure
 * and minimizing the amount of bytes used by field names.
 */
public final class RecordTable {

	private String resourcePath;
	private byte fieldCount;
	private byte[] fieldTypes;
	public int recordCount;
	private int[] recordOffsets;
	private int dataOffset;
	
	private boolean loaded = false;
	private Vector records = new Vector();
	
	/**
	 * Resource layout: one byte field count, one type byte per field, an int record count, one int
	 * offset per record, then the record data.
	 */
	public RecordTable(String resourcePath) {
		this.resourcePath = resourcePath;
		
		DataInputStream in = null;
		
		try {
			in = new DataInputStream(getClass().getResourceAsStream(resourcePath));
			
			//Read table information.
			fieldCount = in.readByte();
			fieldTypes = new byte[fieldCount];
			for (int i = 0; i < fieldCount; i++)
				fieldTypes[i] = in.readByte();
			
			//Read record information.
			recordCount = in.readInt();
			recordOffsets = new int[recordCount];
			for (int i = 0; i < recordCount; i++)
				recordOffsets[i] = in.readInt();
			// Header size in bytes, since record offsets count from the start of the data; 3
			// fields and 10 records give 1 + 3 + 4 + 40 = 48.
			dataOffset = 1 + fieldCount + 4 + recordCount * 4;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				if (in != null)
					in.close();
			}
			catch (Exception e) {}
		}
	}
	
	public final void loadAll() {
		for (int i = 0; i < recordCount; i++) {
			DataTable table = readRecord(i);
			records.addElement(table);
		}
		// Set only after the loop, because readRecord serves from the cache once loaded is true,
		// and the cache is still being filled.
		loaded = true;
	}
	
	public final DataTable readRecord(int index) {
		if (loaded)
			return (DataTable)records.elementAt(index);
		else {
			DataTable table = new DataTable();
			Vector indices = new Vector();
			Vector stringIndices = new Vector();
			Vector strings = new Vector();
			Vector offsets = new Vector();
			Vector data = new Vector();

			
			DataInputStream in;
			try {
				in = new DataInputStream(getClass().getResourceAsStream(resourcePath));
				// Each read opens the resource again and reads its way to the record (skip may pass
				// over fewer bytes than asked), so records can be read in any order without loading
				// them all.
				in.readFully(new byte[dataOffset + recordOffsets[index]]);
				// indices gets one entry per field, in field order: the value itself for types 1
				// and 4, a position into strings for type 2, and a position into the pair list for
				// types 3 and 5.
				for (int i = 0; i < fieldCount; i++) {
					byte type = fieldTypes[i];
					
					//Read an int.
					if (type == 1)
						indices.addElement(new Integer(in.readInt()));

					//Read a UTF string.
					if (type == 2) {
						indices.addElement(new Integer(strings.size()));
						strings.addElement(in.readUTF());
					}
					
					//Read multiple UTF strings.
					if (type == 3) {
						indices.addElement(new Integer(stringIndices.size()));
						int count = in.readInt();
						stringIndices.addElement(new Integer(strings.size()));
						stringIndices.addElement(new Integer(count));
						for (int j = 0; j < count; j++)
							strings.addElement(in.readUTF());
						
					}
					
					//Read an int.
					if (type == 4)
						indices.addElement(new Integer(in.readInt()));

					//Read multiple int values.
					if (type == 5) {
						// offsets holds (start in data, count) pairs; fields with 3 and 2 values
						// give offsets [0, 3, 3, 2] and indices entries 0 and 2.
						indices.addElement(new Integer(offsets.size()));
						int count = in.readInt();
						offsets.addElement(new Integer(data.size()));
						offsets.addElement(new Integer(count));
						for (int j = 0; j < count; j++) {
							data.addElement(new Integer(in.readInt()));
						}
						
					}

					
				}
				
				in.close();
				
			}
			catch (IOException e) {};
	
			
			//Convert vectors to arrays.
			table.indices = toIntArray(indices);
			table.stringOffsets = toIntArray(stringIndices);
			table.strings = toStringArray(strings);
			table.offsets = toIntArray(offsets);
			table.data = toIntArray(data);
			
			return table;
		}
	}
	
	private static int[] toIntArray(Vector vector) {
		int[] array = new int[vector.size()];
		for (int i = 0; i < array.length; i++)
			array[i] = ((Integer)vector.elementAt(i)).intValue();
		
		return array;
	}
	
	private static String[] toStringArray(Vector vector) {
		String[] array = new String[vector.size()];
		for (int i = 0; i < array.length; i++)
			array[i] = (String)vector.elementAt(i);
		
		return array;
	}
}
