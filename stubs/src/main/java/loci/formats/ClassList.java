// Stand-in for the Bio-Formats class loci.formats.ClassList, which no registry here serves.
package loci.formats;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The classes named in a list file on the class path, beside this class, that are of the base type.
 * The file holds one class name a line; blank lines and lines starting with # are skipped.
 */
public class ClassList<T>
{
    private final List<Class<? extends T>> classes = new ArrayList<Class<? extends T>>();

    public ClassList(String file, Class<T> base) throws IOException
    {
        BufferedReader input = new BufferedReader(new InputStreamReader(
            ClassList.class.getResourceAsStream(file), StandardCharsets.UTF_8));
        try
        {
            String line;
            while ((line = input.readLine()) != null)
            {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) continue;
                try
                {
                    Class<?> c = Class.forName(line);
                    if (base.isAssignableFrom(c)) classes.add(c.asSubclass(base));
                }
                catch (ClassNotFoundException exc) { } // a listed class that is not here is left out
            }
        }
        finally
        {
            input.close();
        }
    }

    public List<Class<? extends T>> getClasses()
    {
        return classes;
    }
}
