// Stand-in for the Bio-Formats class loci.formats.ImageReader, which no registry here serves.
package loci.formats;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import loci.formats.meta.MetadataStore;

/**
 * Reads a file with the first of its readers that takes it.
 */
public class ImageReader implements IFormatReader
{
    private final List<IFormatReader> readers = new ArrayList<IFormatReader>();
    private IFormatReader current = null;
    private boolean collect = true;
    private boolean populate = false;
    private boolean filter = false;
    private MetadataStore store = null;

    public ImageReader(ClassList<IFormatReader> classes) throws ReflectiveOperationException
    {
        for (Class<? extends IFormatReader> c : classes.getClasses())
            readers.add(c.getDeclaredConstructor().newInstance());
    }

    public void setMetadataCollected(boolean collect) { this.collect = collect; }
    public void setOriginalMetadataPopulated(boolean populate) { this.populate = populate; }
    public void setMetadataFiltered(boolean filter) { this.filter = filter; }
    public void setMetadataStore(MetadataStore store) { this.store = store; }
    public MetadataStore getMetadataStore() { return store; }

    /**
     * This stub picks a reader by calling setId on each in turn and keeping the first that does
     * not throw FormatException; Bio-Formats instead picks the reader by its isThisType check
     * before opening the file.
     */
    public void setId(String id) throws FormatException, IOException
    {
        for (IFormatReader reader : readers)
        {
            reader.setMetadataCollected(collect);
            reader.setOriginalMetadataPopulated(populate);
            reader.setMetadataFiltered(filter);
            reader.setMetadataStore(store);
            try
            {
                reader.setId(id);
                current = reader;
                return;
            }
            catch (FormatException exc) { } // not this reader's format: try the next one
        }
        throw new FormatException("No reader takes the file " + id);
    }

    public int getImageCount() { return current.getImageCount(); }
    public int getSizeX() { return current.getSizeX(); }
    public int getSizeY() { return current.getSizeY(); }
    public int getSizeZ() { return current.getSizeZ(); }
    public int getSizeC() { return current.getSizeC(); }
    public int getSizeT() { return current.getSizeT(); }
    public String getDimensionOrder() { return current.getDimensionOrder(); }
    public int getRGBChannelCount() { return current.getRGBChannelCount(); }

    public BufferedImage openImage(int no) throws FormatException, IOException
    {
        return current.openImage(no);
    }

    public void close() throws IOException
    {
        current.close();
    }
}
