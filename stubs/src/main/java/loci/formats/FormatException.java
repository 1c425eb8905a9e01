// Stand-in for the Bio-Formats class loci.formats.FormatException, which no registry here serves.
package loci.formats;

/**
 * Thrown when a file cannot be read or written in the format asked for.
 */
public class FormatException extends Exception
{
    public FormatException(String message)
    {
        super(message);
    }
}
