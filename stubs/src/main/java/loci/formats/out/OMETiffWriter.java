// Stand-in for the Bio-Formats class loci.formats.out.OMETiffWriter, which no registry here serves.
// It writes through the JDK's javax.imageio TIFF plug-in.
package loci.formats.out;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import loci.formats.FormatException;
import loci.formats.meta.MetadataRetrieve;

/**
 * Writes planes as the pages of one OME-TIFF. The first page's ImageDescription holds the OME-XML,
 * with the sizes, dimension order and physical sizes of the retrieve's image 0. No file is held open
 * between calls: after each saveImage the file is a whole TIFF of the planes saved since setId.
 */
public class OMETiffWriter
{
    private static final String NAMESPACE = "http://www.openmicroscopy.org/Schemas/OME/2016-06";
    // OME pixel types by java.awt.image.DataBuffer type: BYTE, USHORT, SHORT, INT, FLOAT, DOUBLE.
    private static final String[] TYPES = {"uint8", "uint16", "int16", "int32", "float", "double"};

    private MetadataRetrieve retrieve = null;
    private String id = null;
    private int planes = 0;

    public void setMetadataRetrieve(MetadataRetrieve retrieve)
    {
        this.retrieve = retrieve;
    }

    public void setId(String id)
    {
        this.id = id;
        planes = 0;
    }

    /** Adds the plane as the next page. After the last plane the file is finished. */
    public void saveImage(BufferedImage image, boolean last) throws FormatException, IOException
    {
        if (id == null) throw new FormatException("No file is open: its last plane was saved already");
        File file = new File(id);
        if (planes == 0) file.delete();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        ImageOutputStream stream = ImageIO.createImageOutputStream(file);
        try
        {
            writer.setOutput(stream);
            if (planes == 0)
            {
                TIFFDirectory directory = TIFFDirectory.createFromMetadata(
                    writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), writer.getDefaultWriteParam()));
                directory.addTIFFField(new TIFFField(
                    BaselineTIFFTagSet.getInstance().getTag(BaselineTIFFTagSet.TAG_IMAGE_DESCRIPTION),
                    TIFFTag.TIFF_ASCII, 1, new String[] {omeXml(image)}));
                writer.write(null, new IIOImage(image, null, directory.getAsMetadata()), null);
            }
            else writer.writeInsert(-1, new IIOImage(image, null, null), null);
        }
        finally
        {
            stream.close();
            writer.dispose();
        }
        planes++;
        if (last) id = null;
    }

    private String omeXml(BufferedImage image) throws FormatException
    {
        try
        {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element ome = (Element) doc.appendChild(doc.createElementNS(NAMESPACE, "OME"));
            Element img = (Element) ome.appendChild(doc.createElementNS(NAMESPACE, "Image"));
            img.setAttribute("ID", "Image:0");
            Element pixels = (Element) img.appendChild(doc.createElementNS(NAMESPACE, "Pixels"));
            pixels.setAttribute("ID", "Pixels:0");
            // Only image 0 is described, with these few Pixels attributes and channels that carry
            // just an ID and SamplesPerPixel. The Bio-Formats writer instead turns the retrieve's
            // whole metadata into the OME-XML, covering every image, channel names and the rest of
            // the store.
            attribute(pixels, "DimensionOrder", retrieve.getPixelsDimensionOrder(0, 0));
            attribute(pixels, "Type", TYPES[image.getRaster().getDataBuffer().getDataType()]);
            attribute(pixels, "SizeX", image.getWidth());
            attribute(pixels, "SizeY", image.getHeight());
            attribute(pixels, "SizeZ", retrieve.getPixelsSizeZ(0, 0));
            attribute(pixels, "SizeC", retrieve.getPixelsSizeC(0, 0));
            attribute(pixels, "SizeT", retrieve.getPixelsSizeT(0, 0));
            attribute(pixels, "PhysicalSizeX", retrieve.getDimensionsPhysicalSizeX(0, 0));
            attribute(pixels, "PhysicalSizeY", retrieve.getDimensionsPhysicalSizeY(0, 0));
            attribute(pixels, "PhysicalSizeZ", retrieve.getDimensionsPhysicalSizeZ(0, 0));
            attribute(pixels, "TimeIncrement", retrieve.getDimensionsTimeIncrement(0, 0));
            for (int c = 0; c < retrieve.getPixelsSizeC(0, 0); c++)
            {
                Element channel = (Element) pixels.appendChild(doc.createElementNS(NAMESPACE, "Channel"));
                channel.setAttribute("ID", "Channel:0:" + c);
                attribute(channel, "SamplesPerPixel", image.getRaster().getNumBands());
            }
            pixels.appendChild(doc.createElementNS(NAMESPACE, "TiffData"));

            StringWriter xml = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
            return xml.toString();
        }
        catch (Exception exc)
        {
            throw new FormatException("The OME-XML cannot be made: " + exc.getMessage());
        }
    }

    /** Sets the attribute where the value is known. */
    private static void attribute(Element element, String name, Object value)
    {
        if (value != null) element.setAttribute(name, value.toString());
    }
}
