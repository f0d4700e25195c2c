/*
 * Reads a classpath resource into a String, one byte per char; on failure it prints the trace and
 * returns whatever was read so far.
 */
package text;

import java.io.InputStream;

class ResourceReader
{
	public final String readResource( String name)
	{
		InputStream is;
		StringBuffer sb = new StringBuffer();
		
		try
		{
			is = getClass().getResourceAsStream( name);
			
			int i;
			
			while ( (i = is.read()) != -1 )
			{
				sb.append( (char) i);
			}
			
			is.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return sb.toString();
	}
}
