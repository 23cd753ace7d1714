import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Loads the data files, which all lie in /res: a named file under its own name, and resource id
 * 0x10000 + n as the file named n.
 */
public class Resources
{
    public static InputStream openStream(String name)
    {
        return Resources.class.getResourceAsStream("/res/" + name);
    }

    /**
     * Returns null for a missing or unreadable file.
     */
    public static byte[] readResource(String name)
    {
        InputStream in = openStream(name);
        if(in == null)
            return null;
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for(int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        }
        catch(Exception e)
        {
            return null;
        }
    }

    public static byte[] readResourceById(int id)
    {
        return readResource(String.valueOf(id - 0x10000));
    }
}
