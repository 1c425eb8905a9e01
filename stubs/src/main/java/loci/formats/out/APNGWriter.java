// Stand-in for the Bio-Formats class loci.formats.out.APNGWriter, which no registry here serves.
// It writes through the JDK's javax.imageio PNG plug-in.
package loci.formats.out;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import loci.formats.FormatException;
import loci.formats.meta.MetadataRetrieve;

/**
 * Writes one plane as a PNG of the same bit depth: 8- or 16-bit gray, or RGB. PNG has no place for
 * the OME metadata, so the retrieve is not used.
 */
public class APNGWriter
{
    private String id = null;

    public void setMetadataRetrieve(MetadataRetrieve retrieve) { }

    public void setId(String id)
    {
        this.id = id;
    }

    public void saveImage(BufferedImage image, boolean last) throws FormatException, IOException
    {
        if (id == null) throw new FormatException("No file is open");
        if (!ImageIO.write(image, "png", new File(id))) throw new FormatException(id + ": PNG cannot hold this plane");
    }

    /** Ends the work on this file; a further plane needs a new setId. */
    public void close()
    {
        id = null;
    }
}
