// Stand-in for the Bio-Formats interface loci.formats.IFormatReader, which no registry here serves.
package loci.formats;

import java.awt.image.BufferedImage;
import java.io.IOException;

import loci.formats.meta.MetadataStore;

/**
 * A reader of one image file. Its planes are numbered from 0 to getImageCount()-1 in the order that
 * getDimensionOrder gives, a string such as "XYZCT" whose last three letters go from the fastest to
 * the slowest changing dimension.
 */
public interface IFormatReader
{
    void setMetadataCollected(boolean collect);
    void setOriginalMetadataPopulated(boolean populate);
    void setMetadataFiltered(boolean filter);
    void setMetadataStore(MetadataStore store);
    MetadataStore getMetadataStore();

    /** Opens the file. A reader that does not take the file throws FormatException. */
    void setId(String id) throws FormatException, IOException;

    int getImageCount();
    int getSizeX();
    int getSizeY();
    int getSizeZ();
    int getSizeC();
    int getSizeT();
    String getDimensionOrder();

    /** Samples in each pixel of a plane that openImage gives: 3 for RGB, 1 for gray. */
    int getRGBChannelCount();

    BufferedImage openImage(int no) throws FormatException, IOException;

    /** Closes the file. */
    void close() throws IOException;

    /**
     * The number of the plane at (z,c,t). Channels are counted as planes: an RGB plane holds
     * getRGBChannelCount() of the getSizeC() channels.
     */
    default int getIndex(int z, int c, int t)
    {
        int[] pos = {z, c, t};
        int[] sizes = {getSizeZ(), getImageCount() / (getSizeZ() * getSizeT()), getSizeT()};
        int index = 0;
        for (int k = 4; k >= 2; k--)
        {
            int d = "ZCT".indexOf(getDimensionOrder().charAt(k));
            index = index * sizes[d] + pos[d];
        }
        return index;
    }
}
