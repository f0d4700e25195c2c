package text;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class RecordStorage
{
	final String storeName = "_PMR_";	// achtung, nicht mehr als 32 zeichen!!!!

	RecordStore store;

	public RecordStorage()
	{

	}

	/**
	 * Gibt die Recordid zurück, die den Record beinhaltet, der mit dem String 'filter'
	 * beginnt. -1 gibt an, daß der Record nicht gefunden wurde.
	 * 
	 * @param filter
	 * @return
	 */
	private int findRecordId( String filter)
	{
		int result = -1;

		try
		{
			RecordEnumeration re = store.enumerateRecords( null, null, false);
			byte[] rec;

			while ( re.hasNextElement() )
			{
				result = re.nextRecordId();
				rec = store.getRecord( result);
				DataInputStream dis = new DataInputStream( new ByteArrayInputStream( rec) );

				// Item mit String 'filter' gefunden?
				if ( dis.readUTF().startsWith( filter) )
				{
					// Dann merken...
					break;
				}
				else
				{
					// ... sonst Ergebnis verwerfen
					result = -1;
				}

			}

		}
		catch (Exception e)
		{
			result = -1;
		}

		return result;
	}

	/**
	 * Liest aus dem Storage den Wert mit der ID key
	 * 
	 * @param key Die ID des Wertes
	 * @return Der Wert oder "", falls kein Wert gefunden wurde.
	 */
	public final String getValue( String key)
	{
		openStore();

		String ret = "";

		try
		{
			int id = findRecordId( key);
			if ( id < 0 )
			{
				store.closeRecordStore();
				return "";				// -> not found
			}

			byte[] rec = store.getRecord( id);
			DataInputStream dis = new DataInputStream( new ByteArrayInputStream( rec) );
			// try to strip the "_key" stored with our value
			String val = dis.readUTF();
			ret = val.substring( key.length() );
			store.closeRecordStore();
		}
		catch (Exception exception)
		{
		}

		store = null;

		return ret;
	}

	private final void openStore()
	{

		try
		{
			store = RecordStore.openRecordStore( storeName, true);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Schreibt 'wert' in den Storage und zwar in eine Zeile mit dem Schlüssel 'key'.
	 * 
	 */

	public final void putValue( String wert, String key)
	{
		openStore();

		int id = findRecordId( key);

		ByteArrayOutputStream boutput = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream( boutput);

		try
		{
			output.writeUTF( key + wert);

			byte[] rec2 = boutput.toByteArray();
			if (id > -1)
				store.setRecord( id, rec2, 0, rec2.length);
			else
				store.addRecord( rec2, 0, rec2.length);

			store.closeRecordStore();

			output.close();

			store = null;
		}
		catch (Exception exception)
		{
		}
	}
}
