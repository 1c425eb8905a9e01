// Stand-in for the Bio-Formats interface loci.formats.meta.MetadataRetrieve, which no registry here serves.
package loci.formats.meta;

/**
 * Gives back an image's metadata, by image index and pixels index; a value never set is null.
 */
public interface MetadataRetrieve
{
    Integer getPixelsSizeZ(int imageIndex, int pixelsIndex);
    Integer getPixelsSizeC(int imageIndex, int pixelsIndex);
    Integer getPixelsSizeT(int imageIndex, int pixelsIndex);
    String getPixelsDimensionOrder(int imageIndex, int pixelsIndex);
    Double getDimensionsPhysicalSizeX(int imageIndex, int pixelsIndex);
    Double getDimensionsPhysicalSizeY(int imageIndex, int pixelsIndex);
    Double getDimensionsPhysicalSizeZ(int imageIndex, int pixelsIndex);
    Double getDimensionsTimeIncrement(int imageIndex, int pixelsIndex);
    String getImageCreationDate(int imageIndex);
}
