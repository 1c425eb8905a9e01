// Stand-in for the Bio-Formats class loci.formats.in.TiffReader, which no registry here serves.
// It reads through the JDK's javax.imageio TIFF plug-in.
package loci.formats.in;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageInputStream;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import loci.formats.FormatException;
import loci.formats.IFormatReader;
import loci.formats.meta.MetadataStore;

/**
 * Reads TIFF and OME-TIFF files, each page being one plane. An OME-TIFF gives its sizes, dimension
 * order and physical sizes in the OME-XML of the first page's ImageDescription. A plain TIFF has
 * one z slice a page, as many channels as samples per pixel and one time point.
 */
public class TiffReader implements IFormatReader
{
    private boolean collect = true;
    private MetadataStore store = null;
    private ImageReader tiff = null;
    private int imageCount = 0;
    private int sizeX = 0;
    private int sizeY = 0;
    private int sizeZ = 0;
    private int sizeC = 0;
    private int sizeT = 0;
    private int samples = 0;
    private String order = null;

    public void setMetadataCollected(boolean collect) { this.collect = collect; }
    // This stand-in keeps no original metadata, so these two flags change nothing.
    public void setOriginalMetadataPopulated(boolean populate) { }
    public void setMetadataFiltered(boolean filter) { }
    public void setMetadataStore(MetadataStore store) { this.store = store; }
    public MetadataStore getMetadataStore() { return store; }

    public void setId(String id) throws FormatException, IOException
    {
        // Takes only files that start with the TIFF signature, II*0 or MM0*.
        byte[] head = new byte[4];
        InputStream in = new FileInputStream(id);
        try { in.readNBytes(head, 0, 4); } finally { in.close(); }
        String signature = new String(head, "ISO-8859-1");
        // Only the classic TIFF signatures pass, so a BigTIFF file gives FormatException in this
        // stub, while the Bio-Formats TiffReader also reads BigTIFF.
        if (!signature.equals("II*\0") && !signature.equals("MM\0*"))
            throw new FormatException(id + " is not a TIFF file");

        tiff = ImageIO.getImageReadersByFormatName("tiff").next();
        tiff.setInput(ImageIO.createImageInputStream(new File(id)));
        imageCount = tiff.getNumImages(true);
        samples = tiff.getRawImageType(0).getNumBands();
        TIFFField description = TIFFDirectory.createFromMetadata(tiff.getImageMetadata(0))
                                             .getTIFFField(BaselineTIFFTagSet.TAG_IMAGE_DESCRIPTION);
        Element image = null;
        if (description != null && description.getAsString(0).contains("<OME"))
        {
            try
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                image = (Element) factory.newDocumentBuilder()
                    .parse(new InputSource(new StringReader(description.getAsString(0))))
                    .getElementsByTagNameNS("*", "Image").item(0);
            }
            catch (Exception exc)
            {
                throw new FormatException(id + ": the OME-XML cannot be read: " + exc.getMessage());
            }
        }
        Double physicalSizeX = null, physicalSizeY = null, physicalSizeZ = null, timeIncrement = null;
        String creationDate = null;
        if (image == null)
        {
            sizeX = tiff.getWidth(0);
            sizeY = tiff.getHeight(0);
            sizeZ = imageCount;
            sizeC = samples;
            sizeT = 1;
            order = "XYZCT";
        }
        else
        {
            Element pixels = (Element) image.getElementsByTagNameNS("*", "Pixels").item(0);
            sizeX = Integer.parseInt(pixels.getAttribute("SizeX"));
            sizeY = Integer.parseInt(pixels.getAttribute("SizeY"));
            sizeZ = Integer.parseInt(pixels.getAttribute("SizeZ"));
            sizeC = Integer.parseInt(pixels.getAttribute("SizeC"));
            sizeT = Integer.parseInt(pixels.getAttribute("SizeT"));
            order = pixels.getAttribute("DimensionOrder");
            physicalSizeX = number(pixels.getAttribute("PhysicalSizeX"));
            physicalSizeY = number(pixels.getAttribute("PhysicalSizeY"));
            physicalSizeZ = number(pixels.getAttribute("PhysicalSizeZ"));
            timeIncrement = number(pixels.getAttribute("TimeIncrement"));
            Node date = image.getElementsByTagNameNS("*", "AcquisitionDate").item(0);
            if (date != null) creationDate = date.getTextContent().trim();
        }

        if (collect && store != null)
        {
            // Only these fields of image 0 go into the store, with no SizeX, SizeY or pixel type,
            // where Bio-Formats fills the whole Pixels entry of the store.
            store.setPixelsSizeZ(sizeZ, 0, 0);
            store.setPixelsSizeC(sizeC, 0, 0);
            store.setPixelsSizeT(sizeT, 0, 0);
            store.setPixelsDimensionOrder(order, 0, 0);
            store.setDimensionsPhysicalSizeX(physicalSizeX, 0, 0);
            store.setDimensionsPhysicalSizeY(physicalSizeY, 0, 0);
            store.setDimensionsPhysicalSizeZ(physicalSizeZ, 0, 0);
            store.setDimensionsTimeIncrement(timeIncrement, 0, 0);
            store.setImageCreationDate(creationDate, 0);
        }
    }

    /** An attribute's number, or null where the attribute is missing. */
    private static Double number(String attribute)
    {
        return attribute.length() == 0 ? null : Double.valueOf(attribute);
    }

    public int getImageCount() { return imageCount; }
    public int getSizeX() { return sizeX; }
    public int getSizeY() { return sizeY; }
    public int getSizeZ() { return sizeZ; }
    public int getSizeC() { return sizeC; }
    public int getSizeT() { return sizeT; }
    public String getDimensionOrder() { return order; }
    public int getRGBChannelCount() { return samples; }

    public BufferedImage openImage(int no) throws FormatException, IOException
    {
        if (no < 0 || no >= imageCount) throw new FormatException("No plane " + no + " in this file");
        return tiff.read(no);
    }

    public void close() throws IOException
    {
        ((ImageInputStream) tiff.getInput()).close();
        tiff.dispose();
    }
}
