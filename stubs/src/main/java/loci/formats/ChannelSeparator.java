// Stand-in for the Bio-Formats class loci.formats.ChannelSeparator, which no registry here serves.
package loci.formats;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.io.IOException;

import loci.formats.meta.MetadataStore;

/**
 * Splits each RGB plane of the wrapped reader into one gray plane a channel, of the same bit depth.
 * Over a reader that is not RGB every call passes through.
 */
public class ChannelSeparator implements IFormatReader
{
    private final IFormatReader reader;

    public ChannelSeparator(IFormatReader reader)
    {
        this.reader = reader;
    }

    public void setMetadataCollected(boolean collect) { reader.setMetadataCollected(collect); }
    public void setOriginalMetadataPopulated(boolean populate) { reader.setOriginalMetadataPopulated(populate); }
    public void setMetadataFiltered(boolean filter) { reader.setMetadataFiltered(filter); }
    public void setMetadataStore(MetadataStore store) { reader.setMetadataStore(store); }
    public MetadataStore getMetadataStore() { return reader.getMetadataStore(); }
    public void setId(String id) throws FormatException, IOException { reader.setId(id); }
    public void close() throws IOException { reader.close(); }

    public int getImageCount() { return reader.getImageCount() * reader.getRGBChannelCount(); }
    public int getSizeX() { return reader.getSizeX(); }
    public int getSizeY() { return reader.getSizeY(); }
    public int getSizeZ() { return reader.getSizeZ(); }
    public int getSizeC() { return reader.getSizeC(); }
    public int getSizeT() { return reader.getSizeT(); }
    public String getDimensionOrder() { return reader.getDimensionOrder(); }
    public int getRGBChannelCount() { return 1; }

    public BufferedImage openImage(int no) throws FormatException, IOException
    {
        int samples = reader.getRGBChannelCount();
        if (samples == 1) return reader.openImage(no);

        // Finds (z,c,t) of this plane, then the RGB plane that holds channel c, and its band.
        int[] pos = new int[3];
        int[] sizes = {getSizeZ(), getSizeC(), getSizeT()};
        int rest = no;
        for (int k = 2; k <= 4; k++)
        {
            int d = "ZCT".indexOf(getDimensionOrder().charAt(k));
            pos[d] = rest % sizes[d];
            rest = rest / sizes[d];
        }
        BufferedImage rgb = reader.openImage(reader.getIndex(pos[0], pos[1] / samples, pos[2]));
        Raster band = rgb.getRaster().createChild(0, 0, rgb.getWidth(), rgb.getHeight(), 0, 0,
                                                  new int[] {pos[1] % samples});
        int type = rgb.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_BYTE
                 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_USHORT_GRAY;
        BufferedImage gray = new BufferedImage(rgb.getWidth(), rgb.getHeight(), type);
        gray.getRaster().setRect(band);
        return gray;
    }
}
