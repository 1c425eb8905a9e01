// Stand-in for the Bio-Formats interface loci.formats.meta.MetadataStore, which no registry here serves.
package loci.formats.meta;

/**
 * Takes an image's metadata, by image index and pixels index.
 */
public interface MetadataStore
{
    void setPixelsSizeZ(Integer sizeZ, int imageIndex, int pixelsIndex);
    void setPixelsSizeC(Integer sizeC, int imageIndex, int pixelsIndex);
    void setPixelsSizeT(Integer sizeT, int imageIndex, int pixelsIndex);
    void setPixelsDimensionOrder(String dimensionOrder, int imageIndex, int pixelsIndex);
    void setDimensionsPhysicalSizeX(Double physicalSizeX, int imageIndex, int pixelsIndex);
    void setDimensionsPhysicalSizeY(Double physicalSizeY, int imageIndex, int pixelsIndex);
    void setDimensionsPhysicalSizeZ(Double physicalSizeZ, int imageIndex, int pixelsIndex);
    void setDimensionsTimeIncrement(Double timeIncrement, int imageIndex, int pixelsIndex);
    void setImageCreationDate(String creationDate, int imageIndex);
}
