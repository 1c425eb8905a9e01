// Stand-in for the Bio-Formats class loci.formats.ome.OMEXMLMetadata, which no registry here serves.
package loci.formats.ome;

import java.util.HashMap;
import java.util.Map;

import loci.formats.meta.MetadataRetrieve;
import loci.formats.meta.MetadataStore;

/**
 * Holds the values of the OME-XML model that the converter uses, per image. Each image has one
 * pixels set, so the pixels index is not kept.
 */
public class OMEXMLMetadata implements MetadataStore, MetadataRetrieve
{
    private final Map<String, Object> values = new HashMap<String, Object>();

    private void set(String name, int imageIndex, Object value)
    {
        values.put(name + "/" + imageIndex, value);
    }

    private Object get(String name, int imageIndex)
    {
        return values.get(name + "/" + imageIndex);
    }

    /**
     * Every pixelsIndex reads and writes the same value here, so a second pixels set overwrites
     * the first, unlike Bio-Formats, where each pixels index is its own Pixels element of the
     * OME-XML model.
     */
    public void setPixelsSizeZ(Integer sizeZ, int imageIndex, int pixelsIndex) { set("SizeZ", imageIndex, sizeZ); }
    public void setPixelsSizeC(Integer sizeC, int imageIndex, int pixelsIndex) { set("SizeC", imageIndex, sizeC); }
    public void setPixelsSizeT(Integer sizeT, int imageIndex, int pixelsIndex) { set("SizeT", imageIndex, sizeT); }
    public void setPixelsDimensionOrder(String dimensionOrder, int imageIndex, int pixelsIndex) { set("DimensionOrder", imageIndex, dimensionOrder); }
    public void setDimensionsPhysicalSizeX(Double physicalSizeX, int imageIndex, int pixelsIndex) { set("PhysicalSizeX", imageIndex, physicalSizeX); }
    public void setDimensionsPhysicalSizeY(Double physicalSizeY, int imageIndex, int pixelsIndex) { set("PhysicalSizeY", imageIndex, physicalSizeY); }
    public void setDimensionsPhysicalSizeZ(Double physicalSizeZ, int imageIndex, int pixelsIndex) { set("PhysicalSizeZ", imageIndex, physicalSizeZ); }
    public void setDimensionsTimeIncrement(Double timeIncrement, int imageIndex, int pixelsIndex) { set("TimeIncrement", imageIndex, timeIncrement); }
    public void setImageCreationDate(String creationDate, int imageIndex) { set("AcquisitionDate", imageIndex, creationDate); }

    public Integer getPixelsSizeZ(int imageIndex, int pixelsIndex) { return (Integer) get("SizeZ", imageIndex); }
    public Integer getPixelsSizeC(int imageIndex, int pixelsIndex) { return (Integer) get("SizeC", imageIndex); }
    public Integer getPixelsSizeT(int imageIndex, int pixelsIndex) { return (Integer) get("SizeT", imageIndex); }
    public String getPixelsDimensionOrder(int imageIndex, int pixelsIndex) { return (String) get("DimensionOrder", imageIndex); }
    public Double getDimensionsPhysicalSizeX(int imageIndex, int pixelsIndex) { return (Double) get("PhysicalSizeX", imageIndex); }
    public Double getDimensionsPhysicalSizeY(int imageIndex, int pixelsIndex) { return (Double) get("PhysicalSizeY", imageIndex); }
    public Double getDimensionsPhysicalSizeZ(int imageIndex, int pixelsIndex) { return (Double) get("PhysicalSizeZ", imageIndex); }
    public Double getDimensionsTimeIncrement(int imageIndex, int pixelsIndex) { return (Double) get("TimeIncrement", imageIndex); }
    public String getImageCreationDate(int imageIndex) { return (String) get("AcquisitionDate", imageIndex); }
}
