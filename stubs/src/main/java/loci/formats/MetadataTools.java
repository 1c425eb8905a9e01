// Stand-in for the Bio-Formats class loci.formats.MetadataTools, which no registry here serves.
package loci.formats;

import loci.formats.ome.OMEXMLMetadata;

public class MetadataTools
{
    /** An empty store, which reads back what it is given. */
    public static OMEXMLMetadata createOMEXMLMetadata()
    {
        return new OMEXMLMetadata();
    }
}
