/*
 * Batch-converts every file in the IN/ directory into OME-TIFF or PNG output under OUT/, using a
 * Bio-Formats reader to open each input and a Bio-Formats writer to save its planes. main first
 * calls readSettings, which fills the static savemode and stackmode from settings.txt; main then
 * picks one of the five save methods for every input file from those two values. Each save method
 * builds its own reader with the static metadata flags, prints the image dimensions, then walks
 * the time, channel and Z loops and maps each (z,c,t) triple to a plane number with getIndex. The
 * methods differ in how many planes go into each output file: one per file, one Z stack, one
 * Z-by-C block per time point, or the whole image. progress and Round print the share of planes
 * done on one console line.
 */
package aldevan;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

import loci.formats.ChannelSeparator;
import loci.formats.ClassList;
import loci.formats.FormatException;
import loci.formats.IFormatReader;
import loci.formats.ImageReader;
import loci.formats.MetadataTools;
import loci.formats.meta.MetadataRetrieve;
import loci.formats.meta.MetadataStore;
import loci.formats.out.APNGWriter;
import loci.formats.out.OMETiffWriter;

public class Main
{
    private static boolean imageopen =false;
    private static String filename = "";
    /**
     * These three flags are handed to every reader before setId, so they decide what metadata the
     * reader gathers for all five save methods.
     */
    private static boolean collectmeta = true;
    private static boolean collectmetaorig = false;
    private static boolean filtermeta = true;
    private static int savemode=0;          //0-NULL 1-OMETIFF 2-PNG
    /**
     * Set by readSettings: 1 single planes, 2 Z stacks, 3 Z-by-C stacks, 4 one whole-image stack;
     * 0 means the key was absent or unrecognised, and main then refuses to run.
     */
    private static int stackmode=0;
 
    //==============================================================================================================
    public static void progress(int i, int size)
    {
        // Percent of planes done, taken from the plane index rather than the loop count; the cast
        // keeps the division out of integer arithmetic. With size=3, i=0 gives 33.333, printed as
        // 33.33, and i=2 gives exactly 100. Since getIndex peaks only when z, c and t all peak,
        // 100 is reached on the last plane of each save method.
        float prog = (float)(i+1)/size *100;
        // Round works in float, so the printed value is the nearest float to two decimals, such as
        // 33.33, not an exact decimal.
        prog = Round(prog,2);
        // The carriage return moves back to the start of the line, so each call overwrites the
        // previous figure instead of adding a line.
        System.out.print("\r\r      Progress = " + prog + " %");
        // An exact float compare works because (i+1)/size is exactly 1 when i+1 equals size, and
        // Round returns 100 unchanged; the newline then ends the overwritten progress line.
        if(prog==100) System.out.println("\n");
    }

    //==============================================================================================================
    public static float Round(float Rval, int Rpl)
    {
        // Scales by ten to the power Rpl, rounds to the nearest integer and scales back. With
        // Rval=33.333334 and Rpl=2: times 100 is 3333.3335, Math.round gives 3333, and 3333/100
        // gives 33.33. Math.round on a float returns an int, so values whose scaled form passes
        // the int range are clamped.
        float p = (float)Math.pow(10,Rpl);
        Rval = Rval * p;
        return Math.round(Rval)/p;
    }
 
    //==============================================================================================================
    public static void saveImageToOMETIFF(String in_fn, String out_dn) throws Exception
    {
        // Each save method begins with these two checks; an empty input or output name prints an
        // error and the method returns without writing anything.
        if(in_fn.length()==0){System.out.println("\nERROR: Input filename is NULL!\n");return;}
        if(out_dn.length()==0){System.out.println("\nERROR: Output dirname is NULL!\n");return;}
       
        //==============================================================================================================
        MetadataStore meta = MetadataTools.createOMEXMLMetadata();

        // The class list named in readers.txt sets which format readers ImageReader may choose
        // from when it detects the input's format.
        ClassList defaultClasses = new ClassList("readers.txt", IFormatReader.class);
        IFormatReader myimagereader = new ImageReader(defaultClasses);

        // These settings and the store must be set before setId, because the reader gathers
        // metadata while it opens the file.
        myimagereader.setMetadataCollected(collectmeta);
        myimagereader.setOriginalMetadataPopulated(collectmetaorig);
        myimagereader.setMetadataFiltered(filtermeta);
        myimagereader.setMetadataStore(meta);
        // ChannelSeparator splits packed RGB planes into one plane per channel, so getSizeC,
        // getImageCount and getIndex all count separated channels.
        myimagereader = new ChannelSeparator(myimagereader);
        // Unlike the stack methods, no exception is caught here: a file the reader can't open
        // throws out of this method and out of main, ending the whole run.
        myimagereader.setId(in_fn);

        MetadataRetrieve metaretrieve = (MetadataRetrieve)myimagereader.getMetadataStore();

        int numbimgs = myimagereader.getImageCount(); //total number of images to save
        int xres = myimagereader.getSizeX();
        int yres = myimagereader.getSizeY();
        int zres = myimagereader.getSizeZ();
        int cres = myimagereader.getSizeC();
        int tres = myimagereader.getSizeT();

        // Printed only; the loops below don't depend on it, since getIndex turns any (z,c,t) into
        // the right plane number for this order.
        String dimorder = myimagereader.getDimensionOrder();

        System.out.println("    Image INFO:");
        System.out.println("    (" + xres + "," + yres + "," + zres + ") (" + cres + "," + tres + ")");
        System.out.println("    Number of images to save: " + numbimgs);
        System.out.println("    Dimensions Order: " + dimorder );
        // Physical sizes, time step and creation date are read from image 0, pixels 0, that is,
        // from the reader's first series.
        System.out.println("    (voxel size) X: " + metaretrieve.getDimensionsPhysicalSizeX(0,0) + " Y: " +
                            metaretrieve.getDimensionsPhysicalSizeY(0,0) + " Z: " +
                            metaretrieve.getDimensionsPhysicalSizeZ(0,0) );
        System.out.println("    TimeStep: (sec) " + metaretrieve.getDimensionsTimeIncrement(0,0));
        System.out.println("    TimeStart: (sec) " + metaretrieve.getImageCreationDate(0));
        System.out.println("    =============================================");
        System.out.println("    Saving to OME-TIFF...");

        //==============================================================================================================
        //We save information about the image
        FileWriter fstream = new FileWriter(out_dn + "metadata.txt");
        BufferedWriter out = new BufferedWriter(fstream);

        out.write("Image Dimensions (XYZ)(CT): (" + xres + "," + yres + "," + zres + ") (" + cres + "," + tres + ")");
        out.newLine();
        out.write("Voxel Physical Size X: " + metaretrieve.getDimensionsPhysicalSizeX(0,0) + " Y: " + metaretrieve.getDimensionsPhysicalSizeY(0,0) + " Z: " + metaretrieve.getDimensionsPhysicalSizeZ(0,0));
        out.newLine();
        out.write("TimeStart: (sec) " + metaretrieve.getImageCreationDate(0));
        out.newLine();
        out.write("TimeStepSize: (sec) " + metaretrieve.getDimensionsTimeIncrement(0,0));
        // The last line has no trailing newline; close flushes the buffered text to disk.
        out.close();

        // Keeps only the part after the last forward slash, then turns dots into underscores:
        // "IN/cell.lif" gives "cell.lif" and then "cell_lif". Backslashes aren't treated as
        // separators.
        int index = in_fn.lastIndexOf("/");
        String infilname;
        if(index != -1) {
            infilname = in_fn.substring(index+1,in_fn.length());
        }else{
            infilname = in_fn;
        }
        infilname = infilname.replace('.','_');

        BufferedImage buffimage = null;

        //==============================================================================================================
        //Saving Images...

        for(int t=0; t<tres; t++)   //TIME: start with time loop
        {
            //Develop File Names
            int tdigits= Integer.toString(t).length();
            // Pads to three digits so names sort in order: 7 becomes "007", 42 becomes "042", and
            // 123 or 1000 are left as they are.
            String tnumb = Integer.toString(t);
            if(tdigits==1)tnumb = "00" + tnumb;
            else if(tdigits==2)tnumb = "0" + tnumb;

            //create sub directory
            String timeoutdirname = out_dn + "T" + tnumb +"/";
            // mkdir makes only the last folder, so out_dn must already exist; its false result for
            // a folder that already exists is ignored.
            new File(timeoutdirname).mkdir();

            // The loops run T, then Z, then C, so every output folder gets its planes written as
            // the loops reach it, not in the reader's plane order.
            for(int z=0; z<zres; z++)   //Z: second loop is z
            {
                //Develop File Names
                int zdigits= Integer.toString(z).length();
                String znumb = Integer.toString(z);
                // Same three-digit padding as for t: z=5 gives "005".
                if(zdigits==1)znumb = "00" + znumb;
                else if(zdigits==2)znumb = "0" + znumb;

                for(int c=0; c<cres; c++)   //third loop is c
                {
                    //Develop File Names
                    int cdigits= Integer.toString(c).length();
                    String cnumb = Integer.toString(c);
                    // Same padding for the channel number, which names both the channel folder and
                    // the file.
                    if(cdigits==1)cnumb = "00" + cnumb;
                    else if(cdigits==2)cnumb = "0" + cnumb;         

                    //Create Sub Directory
                    String channeloutdirname = timeoutdirname + "C" + cnumb +"/";
                    // This runs once per (t,z,c); on every z after the first the folder already
                    // exists and mkdir just returns false.
                    new File(channeloutdirname).mkdir();

                   
                    // Because the loop order differs from the plane order, i isn't visited in
                    // sequence. With order XYZCT, zres=2 and cres=2, the loops visit i=0,2,1,3, so
                    // progress prints 25, 75, 50 and then 100.
                    int i = myimagereader.getIndex(z,c,t);  //std Z  CT order
                    // openImage returns one plane as a BufferedImage; with the ChannelSeparator
                    // wrapper it holds one channel.
                    buffimage = myimagereader.openImage(i);

                    // Each plane gets its own file inside its channel folder, such as
                    // "OUT/cell_lif/T000/C001/cell_lif_T000_Z003_C001.tif".
                    String savefilename = channeloutdirname + infilname + "_T" + tnumb +"_Z" + znumb +"_C" +cnumb + ".tif";
                    progress(i,numbimgs);

                    // Only at z=0, so each channel folder gets its voxelscale.txt and
                    // voxelspacing.txt written once per time point. Both files get the same three
                    // lines of physical sizes from image 0.
                    if(z==0)
                    {
                        //Write voxelscale.txt and voxelspacing.txt files
                        fstream = new FileWriter(channeloutdirname + "voxelscale.txt");
                        out = new BufferedWriter(fstream);
                        out.write("x " + metaretrieve.getDimensionsPhysicalSizeX(0,0));
                        out.newLine();
                        out.write("y " + metaretrieve.getDimensionsPhysicalSizeY(0,0));
                        out.newLine();
                        out.write("z " + metaretrieve.getDimensionsPhysicalSizeZ(0,0));
                        out.newLine();
                        out.close();

                        fstream = new FileWriter(channeloutdirname + "voxelspacing.txt");
                        out = new BufferedWriter(fstream);
                        out.write("x " + metaretrieve.getDimensionsPhysicalSizeX(0,0));
                        out.newLine();
                        out.write("y " + metaretrieve.getDimensionsPhysicalSizeY(0,0));
                        out.newLine();
                        out.write("z " + metaretrieve.getDimensionsPhysicalSizeZ(0,0));
                        out.newLine();
                        out.close();
                    }

                    //==============================================================================================================
                    OMETiffWriter ometiffwriter = new OMETiffWriter();
                    ometiffwriter.setMetadataRetrieve(metaretrieve);
                    ometiffwriter.setId(savefilename);
                    // true marks this plane as the last one for this writer, so the file is
                    // finished after this single plane.
                    ometiffwriter.saveImage(buffimage,true);
                }//C
            }//Z
        }//T
        // Frees the input file once every plane has been written; an exception in the loops leaves
        // this step unreached.
        myimagereader.close();
               
    }//method
 
    //==============================================================================================================
    //==============================================================================================================
    //==============================================================================================================
     public static void saveImageToOMETIFF_Zstack(String in_fn, String out_dn) throws Exception
    {
        if(in_fn.length()==0){System.out.println("\nERROR: Input filename is NULL!\n");return;}
        if(out_dn.length()==0){System.out.println("\nERROR: Output dirname is NULL!\n");return;}

        //==============================================================================================================
        MetadataStore meta = MetadataTools.createOMEXMLMetadata();

        ClassList defaultClasses = new ClassList("readers.txt", IFormatReader.class);
        IFormatReader myimagereader = new ImageReader(defaultClasses);

        myimagereader.setMetadataCollected(collectmeta);
        myimagereader.setOriginalMetadataPopulated(collectmetaorig);
        myimagereader.setMetadataFiltered(filtermeta);
        myimagereader.setMetadataStore(meta);
        myimagereader = new ChannelSeparator(myimagereader);
        // A failure to open the input is printed and not rethrown: this file is skipped, and the
        // run goes on with the next one.
        try{ myimagereader.setId(in_fn);} catch(FormatException exc) { exc.printStackTrace(); return; }
                                          catch(IOException exc) { exc.printStackTrace(); return; }
        // getMetadataStore returns the store set above, so metarestore, meta and metaretrieve are
        // one object; changes made through metarestore below are what the writer reads.
        MetadataStore metarestore = myimagereader.getMetadataStore();



        MetadataRetrieve metaretrieve = (MetadataRetrieve)metarestore;


        // The loops below call openImage once for each (z,c,t) triple, and progress divides by
        // this count.
        int numbimgs = myimagereader.getImageCount(); //total number of images to save
        int xres = myimagereader.getSizeX();
        int yres = myimagereader.getSizeY();
        int zres = myimagereader.getSizeZ();
        int cres = myimagereader.getSizeC();
        int tres = myimagereader.getSizeT();

        String dimorder = myimagereader.getDimensionOrder();

        System.out.println("    Image INFO:");
        System.out.println("    (" + xres + "," + yres + "," + zres + ") (" + cres + "," + tres + ")");
        System.out.println("    Number of images to save: " + numbimgs);
        System.out.println("    Dimensions Order: " + dimorder );
        System.out.println("    (voxel size) X: " + metaretrieve.getDimensionsPhysicalSizeX(0,0) + " Y: " +
                            metaretrieve.getDimensionsPhysicalSizeY(0,0) + " Z: " +
                            metaretrieve.getDimensionsPhysicalSizeZ(0,0) );
        System.out.println("    TimeStep: (sec) " + metaretrieve.getDimensionsTimeIncrement(0,0));
        System.out.println("    TimeStart: (sec) " + metaretrieve.getImageCreationDate(0));
        System.out.println("    =============================================");
        System.out.println("    Saving to OME-TIFF...");

        BufferedImage buffimage = null;
        boolean eostack = false;

        int index = in_fn.lastIndexOf("/");
        String infilname;
        if(index != -1) {
            infilname = in_fn.substring(index+1,in_fn.length());
        }else{
            infilname = in_fn;
        }
        // Same base-name rule as in saveImageToOMETIFF: text after the last slash, with dots
        // turned into underscores.
        infilname = infilname.replace('.','_');

        for(int t=0; t<tres; t++)   //TIME: start with time loop
        {
            //Develop File Names
            int tdigits= Integer.toString(t).length();
            String tnumb = Integer.toString(t);
            // The letter prefix is built into the padded string here: t=7 gives "T007", and 123 or
            // more gives "T" plus the number.
            if(tdigits==1)tnumb = "T00" + tnumb;
            else if(tdigits==2)tnumb = "T0" + tnumb;
            else tnumb = "T" + tnumb;

            for(int c=0; c<cres; c++)   //second loop is c
            {
                //Develop File Names
                int cdigits= Integer.toString(c).length();
                String cnumb = Integer.toString(c);
                // The prefix goes in the same way: c=1 gives "C001".
                if(cdigits==1)cnumb = "C00" + cnumb;
                else if(cdigits==2)cnumb = "C0" + cnumb;
                else cnumb = "C" + cnumb;

                //Develop File Names
                String savefilename = out_dn + tnumb + "_"+ cnumb + "_" + infilname+".tiff";

                //==============================================================================================================
                //==============================================================================================================
                OMETiffWriter ometiffwriter = new OMETiffWriter();
                ometiffwriter.setMetadataRetrieve(metaretrieve);
                ometiffwriter.setId(savefilename);

                for(int z=0; z<zres; z++)   //Z: third loop is z
                {
                    int i = myimagereader.getIndex(z,c,t);  //std Z  CT order
                    // Progress comes from the plane index, so with dimension order XYZCT it rises
                    // steadily, and with other orders it may jump.
                    progress(i,numbimgs);
                    eostack =false;
                    // Only the final slice carries the last flag, so the writer finishes the file
                    // after slice zres-1. A wrong flag would either end the file early or leave it
                    // unfinished.
                    if(z==zres-1)eostack=true;

                    buffimage = myimagereader.openImage(i);

                    // These edits set image 0, pixels 0 in the shared store to one channel, one
                    // time point and zres slices, matching what this file holds. They run for each
                    // plane, and the values never change.
                    metarestore.setPixelsSizeC(1, 0, 0);             //set this tiff as only 1 channel
                    metarestore.setPixelsSizeT(1, 0, 0);             //as only 1 time frame
                    metarestore.setPixelsSizeZ(zres, 0, 0);          //as z = number of slices
                    // Planes reach the writer in z order 0 to zres-1, which is the order of the
                    // slices in the file.
                    ometiffwriter.saveImage(buffimage,eostack);
                    //==============================================================================================================
                }//Z
            }//C
        }//T
        // The reader stays open across all files written above and is freed only at the end.
        myimagereader.close();
               
    }//method

    //==============================================================================================================
    //==============================================================================================================
    //==============================================================================================================
    public static void saveImageToOMETIFF_ZCstack(String in_fn, String out_dn) throws Exception
    {
        if(in_fn.length()==0){System.out.println("\nERROR: Input filename is NULL!\n");return;}
        if(out_dn.length()==0){System.out.println("\nERROR: Output dirname is NULL!\n");return;}

        //==============================================================================================================
        MetadataStore meta = MetadataTools.createOMEXMLMetadata();

        ClassList defaultClasses = new ClassList("readers.txt", IFormatReader.class);
        IFormatReader myimagereader = new ImageReader(defaultClasses);

        myimagereader.setMetadataCollected(collectmeta);
        myimagereader.setOriginalMetadataPopulated(collectmetaorig);
        myimagereader.setMetadataFiltered(filtermeta);
        myimagereader.setMetadataStore(meta);
        myimagereader = new ChannelSeparator(myimagereader);
        // As in the Z-stack method, an input that fails to open is printed and skipped, and main
        // goes on with the next file.
        try{ myimagereader.setId(in_fn);} catch(FormatException exc) { exc.printStackTrace(); return; }
                                          catch(IOException exc) { exc.printStackTrace(); return; }
        MetadataStore metarestore = myimagereader.getMetadataStore();



        // Same shared-object rule as in the Z-stack method: the writer sees every edit made
        // through metarestore.
        MetadataRetrieve metaretrieve = (MetadataRetrieve)metarestore;


        int numbimgs = myimagereader.getImageCount(); 
        int xres = myimagereader.getSizeX();
        int yres = myimagereader.getSizeY();
        int zres = myimagereader.getSizeZ();
        int cres = myimagereader.getSizeC();
        int tres = myimagereader.getSizeT();

        String dimorder = myimagereader.getDimensionOrder();

        System.out.println("    Image INFO:");
        System.out.println("    (" + xres + "," + yres + "," + zres + ") (" + cres + "," + tres + ")");
        System.out.println("    Number of images to save: " + numbimgs);
        System.out.println("    Dimensions Order: " + dimorder );
        System.out.println("    (voxel size) X: " + metaretrieve.getDimensionsPhysicalSizeX(0,0) + " Y: " +
                            metaretrieve.getDimensionsPhysicalSizeY(0,0) + " Z: " +
                            metaretrieve.getDimensionsPhysicalSizeZ(0,0) );
        System.out.println("    TimeStep: (sec) " + metaretrieve.getDimensionsTimeIncrement(0,0));
        System.out.println("    TimeStart: (sec) " + metaretrieve.getImageCreationDate(0));
        System.out.println("    =============================================");
        System.out.println("    Saving to OME-TIFF...");

        BufferedImage buffimage = null;
        boolean eostack = false;

        // Same base-name rule: last path segment, with dots turned into underscores.
        int index = in_fn.lastIndexOf("/");
        String infilname;
        if(index != -1) {
            infilname = in_fn.substring(index+1,in_fn.length());
        }else{
            infilname = in_fn;
        }
        infilname = infilname.replace('.','_');

        for(int t=0; t<tres; t++)   //TIME: start with time loop
        {
            //Develop File Names
            int tdigits= Integer.toString(t).length();
            String tnumb = Integer.toString(t);
            // Same prefixed padding as in the Z-stack method: t=12 gives "T012".
            if(tdigits==1)tnumb = "T00" + tnumb;
            else if(tdigits==2)tnumb = "T0" + tnumb;
            else tnumb = "T" + tnumb;

            //Develop File Names
            String savefilename = out_dn + tnumb + "_" + infilname+".tiff";

            //==============================================================================================================
            //==============================================================================================================
            OMETiffWriter ometiffwriter = new OMETiffWriter();
            ometiffwriter.setMetadataRetrieve(metaretrieve);
            ometiffwriter.setId(savefilename);

            for(int c=0; c<cres; c++)   //second loop is c
            {
                // Z runs inside C, so within the file z changes fastest, then c; the XYZCT order
                // set below describes exactly this layout.
                for(int z=0; z<zres; z++)   //third loop is z
                {

                    int i = myimagereader.getIndex(z,c,t);  //std Z  CT order
                    // Progress comes from the plane index, so the figure follows the reader's
                    // dimension order, not the loop order.
                    progress(i,numbimgs);
                    eostack =false;
                    // This is true for the last plane of this time point: the final pass of both
                    // loops, where c and z are at their last value.
                    if(c==cres-1 && z==zres-1)eostack=true;

                    // Each separated channel plane is read in turn; the writer receives them one
                    // after another in c-then-z order.
                    buffimage = myimagereader.openImage(i);

                    // The header now claims cres channels, one time point and zres slices for
                    // image 0, pixels 0, which matches the cres*zres planes in this file.
                    metarestore.setPixelsSizeC(cres, 0, 0);             //set this tiff as cres channel
                    metarestore.setPixelsSizeT(1, 0, 0);                //as only 1 time frame
                    metarestore.setPixelsSizeZ(zres, 0, 0);             //as z = number of slices
                    metarestore.setPixelsDimensionOrder("XYZCT", 0, 0); //as written, z fastest
                    // For cres=2 and zres=3 the planes go in as (c0,z0..z2) then (c1,z0..z2), and
                    // the sixth carries the last flag.
                    ometiffwriter.saveImage(buffimage,eostack);
                    //==============================================================================================================
                }//Z
            }//C
        }//T
        // The reader is freed after every time point's file is written.
        myimagereader.close();
               
    }//method
    //==============================================================================================================
    //==============================================================================================================
    //==============================================================================================================
    public static void saveImageToOMETIFF_ZCTstack(String in_fn, String out_dn) throws Exception
    {
        if(in_fn.length()==0){System.out.println("\nERROR: Input filename is NULL!\n");return;}
        if(out_dn.length()==0){System.out.println("\nERROR: Output dirname is NULL!\n");return;}

        //==============================================================================================================
        MetadataStore meta = MetadataTools.createOMEXMLMetadata();

        ClassList defaultClasses = new ClassList("readers.txt", IFormatReader.class);
        IFormatReader myimagereader = new ImageReader(defaultClasses);

        myimagereader.setMetadataCollected(collectmeta);
        myimagereader.setOriginalMetadataPopulated(collectmetaorig);
        myimagereader.setMetadataFiltered(filtermeta);
        myimagereader.setMetadataStore(meta);
        myimagereader = new ChannelSeparator(myimagereader);
        // Same catch as in the other stack methods: a failed open is printed and the file is
        // skipped.
        try{ myimagereader.setId(in_fn);} catch(FormatException exc) { exc.printStackTrace(); return; }
                                          catch(IOException exc) { exc.printStackTrace(); return; }
        MetadataStore metarestore = myimagereader.getMetadataStore();



        // Again the same object as metarestore, so the sizes set below reach the writer.
        MetadataRetrieve metaretrieve = (MetadataRetrieve)metarestore;


        int numbimgs = myimagereader.getImageCount();
        int xres = myimagereader.getSizeX();
        int yres = myimagereader.getSizeY();
        int zres = myimagereader.getSizeZ();
        int cres = myimagereader.getSizeC();
        int tres = myimagereader.getSizeT();

        String dimorder = myimagereader.getDimensionOrder();

        System.out.println("    Image INFO:");
        System.out.println("    (" + xres + "," + yres + "," + zres + ") (" + cres + "," + tres + ")");
        System.out.println("    Number of images to save: " + numbimgs);
        System.out.println("    Dimensions Order: " + dimorder );
        System.out.println("    (voxel size) X: " + metaretrieve.getDimensionsPhysicalSizeX(0,0) + " Y: " +
                            metaretrieve.getDimensionsPhysicalSizeY(0,0) + " Z: " +
                            metaretrieve.getDimensionsPhysicalSizeZ(0,0) );
        System.out.println("    TimeStep: (sec) " + metaretrieve.getDimensionsTimeIncrement(0,0));
        System.out.println("    TimeStart: (sec) " + metaretrieve.getImageCreationDate(0));
        System.out.println("    =============================================");
        System.out.println("    Saving to OME-TIFF...");

        BufferedImage buffimage = null;
        boolean eostack = false;

        int index = in_fn.lastIndexOf("/");
        String infilname;
        if(index != -1) {
            infilname = in_fn.substring(index+1,in_fn.length());
        }else{
            infilname = in_fn;
        }
        // Same base-name rule: last path segment, with dots turned into underscores.
        infilname = infilname.replace('.','_');
       

            //==============================================================================================================
            //==============================================================================================================
            String savefilename = out_dn + "_" + infilname+".tiff";

            // Set once, before the writer opens, because every plane of every time point and
            // channel goes into this one file.
            metarestore.setPixelsSizeC(cres, 0, 0);             //set this tiff as cres channel
            metarestore.setPixelsSizeT(tres, 0, 0);             //as tres time frames
            metarestore.setPixelsSizeZ(zres, 0, 0);             //as z = number of slices
            metarestore.setPixelsDimensionOrder("XYZCT", 0, 0); //as written, z fastest

            // One writer for the whole image; it stays open across all three loops.
            OMETiffWriter ometiffwriter = new OMETiffWriter();
            ometiffwriter.setMetadataRetrieve(metaretrieve);
            ometiffwriter.setId(savefilename);

                // T outermost, then C, then Z, so z changes fastest and t slowest, matching the
                // XYZCT order declared above.
                for(int t=0; t<tres; t++)   //TIME: start with time loop
                {
            for(int c=0; c<cres; c++)   //second loop is c
            {
                for(int z=0; z<zres; z++)   //third loop is z
                {

                    // Progress comes from the plane index; it rises steadily only when the
                    // reader's order is XYZCT.
                    int i = myimagereader.getIndex(z,c,t);  //std Z  CT order
                    progress(i,numbimgs);
                    eostack =false;
                    // getIndex gives the highest plane number only when z, c and t are all at
                    // their last value, which is the final pass of the loops. With zres=3, cres=2
                    // and tres=2 that is i=11, so only the twelfth plane carries the last flag.
                    if(i==tres*cres*zres-1)eostack=true;

                    // Each separated plane is read in turn and written to the single file.
                    buffimage = myimagereader.openImage(i);

                    // Planes are appended in loop order; the last flag on the final plane finishes
                    // the file.
                    ometiffwriter.saveImage(buffimage,eostack);
                    //==============================================================================================================
                }//Z
            }//C
        }//T
        // The reader is freed after the single output file has been finished.
        myimagereader.close();
               
    }//method
    //==============================================================================================================
    //==============================================================================================================
    //==============================================================================================================

 
    public static void saveImageToPNG(String in_fn, String out_dn) throws Exception
    {
        if(in_fn.length()==0){System.out.println("\nERROR: Input filename is NULL!\n");return;}
        if(out_dn.length()==0){System.out.println("\nERROR: Output dirname is NULL!\n");return;}
       
        //==============================================================================================================
        MetadataStore meta = MetadataTools.createOMEXMLMetadata();

        ClassList defaultClasses = new ClassList("readers.txt", IFormatReader.class);
        IFormatReader myimagereader = new ImageReader(defaultClasses);

        myimagereader.setMetadataCollected(collectmeta);
        myimagereader.setOriginalMetadataPopulated(collectmetaorig);
        myimagereader.setMetadataFiltered(filtermeta);
        myimagereader.setMetadataStore(meta);
        myimagereader = new ChannelSeparator(myimagereader);
        // As in saveImageToOMETIFF, a failed open isn't caught here and ends the whole run.
        myimagereader.setId(in_fn);



        MetadataRetrieve metaretrieve = (MetadataRetrieve)myimagereader.getMetadataStore();

        
        // Only used by progress below; one PNG is written for each (z,c,t) plane.
        int numbimgs = myimagereader.getImageCount();        //total number of images to save
        int xres = myimagereader.getSizeX();
        int yres = myimagereader.getSizeY();
        int zres = myimagereader.getSizeZ();
        int cres = myimagereader.getSizeC();
        int tres = myimagereader.getSizeT();

        String dimorder = myimagereader.getDimensionOrder();

        System.out.println("    Image INFO:");
        System.out.println("    (" + xres + "," + yres + "," + zres + ") (" + cres + "," + tres + ")");
        System.out.println("    Number of images to save: " + numbimgs);
        System.out.println("    Dimensions Order: " + dimorder );
        System.out.println("    (voxel size) X: " + metaretrieve.getDimensionsPhysicalSizeX(0,0) + " Y: " +
                            metaretrieve.getDimensionsPhysicalSizeY(0,0) + " Z: " +
                            metaretrieve.getDimensionsPhysicalSizeZ(0,0) );
        System.out.println("    TimeStep: (sec) " + metaretrieve.getDimensionsTimeIncrement(0,0));
        System.out.println("    TimeStart: (sec) " + metaretrieve.getImageCreationDate(0));
        System.out.println("    =============================================");
        System.out.println("    Saving to PNG...");
 
        //==============================================================================================================
        FileWriter fstream = new FileWriter(out_dn + "metadata.txt");
        BufferedWriter out = new BufferedWriter(fstream);

        out.write("Image Dimensions (XYZ)(CT): (" + xres + "," + yres + "," + zres + ") (" + cres + "," + tres + ")");
        out.newLine();
        out.write("Voxel Physical Size X: " + metaretrieve.getDimensionsPhysicalSizeX(0,0) + " Y: " + metaretrieve.getDimensionsPhysicalSizeY(0,0) + " Z: " + metaretrieve.getDimensionsPhysicalSizeZ(0,0));
        out.newLine();
        out.write("TimeStart: (sec) " + metaretrieve.getImageCreationDate(0));
        out.newLine();
        out.write("TimeStepSize: (sec) " + metaretrieve.getDimensionsTimeIncrement(0,0));
        out.close();

        int index = in_fn.lastIndexOf("/");
        String infilname;
        if(index != -1) {
            infilname = in_fn.substring(index+1,in_fn.length());
        }else{
            infilname = in_fn;
        }
        // Same base-name rule: last path segment, with dots turned into underscores.
        infilname = infilname.replace('.','_');


        BufferedImage buffimage = null;

        for(int t=0; t<tres; t++)   //TIME: start with time loop
        {
            //Develop File Names
            int tdigits= Integer.toString(t).length();
            String tnumb = Integer.toString(t);
            // Same three-digit padding as the TIFF single-plane mode: t=3 gives "003".
            if(tdigits==1)tnumb = "00" + tnumb;
            else if(tdigits==2)tnumb = "0" + tnumb;

            //create sub directory
            String timeoutdirname = out_dn + "T" + tnumb + "/";
            // Time folders sit directly under out_dn, which must already exist.
            new File(timeoutdirname).mkdir();

            for(int z=0; z<zres; z++)   //second loop is z
            {
                //Develop File Names
                int zdigits= Integer.toString(z).length();
                String znumb = Integer.toString(z);
                // Same three-digit padding for the Z number in each file name.
                if(zdigits==1)znumb = "00" + znumb;
                else if(zdigits==2)znumb = "0" + znumb;

                for(int c=0; c<cres; c++)   //third loop is c
                {
                    //Develop File Names
                    int cdigits= Integer.toString(c).length();
                    String cnumb = Integer.toString(c);
                    // Same three-digit padding for the channel number in each folder and file
                    // name.
                    if(cdigits==1)cnumb = "00" + cnumb;
                    else if(cdigits==2)cnumb = "0" + cnumb;

                    String channeloutdirname = timeoutdirname + "C" + cnumb + "/";
                    // This runs once per (t,z,c); only the first z for each channel actually
                    // creates the folder.
                    new File(channeloutdirname).mkdir();

                    //==============================================================================================================
                    //==============================================================================================================               
                    int i = myimagereader.getIndex(z,c,t);  //std Z  CT order
                    // The plane index comes from getIndex, whatever the reader's dimension order.
                    buffimage = myimagereader.openImage(i);

                    // Each PNG holds one plane, named like the TIFF single-plane files but ending
                    // in ".png".
                    String savefilename = channeloutdirname  + infilname + "_T" + tnumb +"_Z" + znumb +"_C" +cnumb + ".png";
                    progress(i,numbimgs);

                    //Voxel scale
                    if(z==0)
                    {
                        //Write voxelscale.txt and voxelspacing.txt files
                        fstream = new FileWriter(channeloutdirname + "voxelscale.txt");
                        out = new BufferedWriter(fstream);
                        out.write("x " + metaretrieve.getDimensionsPhysicalSizeX(0,0));
                        out.newLine();
                        out.write("y " + metaretrieve.getDimensionsPhysicalSizeY(0,0));
                        out.newLine();
                        out.write("z " + metaretrieve.getDimensionsPhysicalSizeZ(0,0));
                        out.newLine();
                        out.close();

                        fstream = new FileWriter(channeloutdirname + "voxelspacing.txt");
                        out = new BufferedWriter(fstream);
                        out.write("x " + metaretrieve.getDimensionsPhysicalSizeX(0,0));
                        out.newLine();
                        out.write("y " + metaretrieve.getDimensionsPhysicalSizeY(0,0));
                        out.newLine();
                        out.write("z " + metaretrieve.getDimensionsPhysicalSizeZ(0,0));
                        out.newLine();
                        out.close();
                    }

                    // A fresh writer for every plane, so each PNG holds exactly one image.
                    APNGWriter pngwriter = new APNGWriter();
                    pngwriter.setMetadataRetrieve(metaretrieve);
                    pngwriter.setId(savefilename);
                    // true marks the single plane as the last; the close after it ends this writer
                    // before the next plane's writer is created.
                    pngwriter.saveImage(buffimage,true);
                    pngwriter.close();
                    //==============================================================================================================
                    //==============================================================================================================
                }//C
            }//Z
        }//T
        // Frees the input once all PNGs are written.
        myimagereader.close();
               
    }//method


    //==============================================================================================================
    public static void readSettings(String fn)
    {
        // The name is resolved against the working directory.
        File aFile = new File(fn);
        // Stays empty if the file can't be read, so no tokens are found, both modes stay 0, and
        // main reports a settings error.
        String filecontents = "";

        try{
                // The whole file is read into one string first and only then split into tokens.
                BufferedReader input =  new BufferedReader(new FileReader(aFile));
                try {
                    String line = null; //not declared within while loop

                    /*
                    * readLine is a bit quirky :
                    * it returns the content of a line MINUS the newline.
                    * it returns null only for the END of the stream.
                    * it returns an empty String if two newlines appear in a row.
                    */

                            while (( line = input.readLine()) != null)
                    {
                        // Lines are joined with newlines, so line breaks act only as separators
                        // for the tokenizer below.
                        filecontents = filecontents + line + "\n";
                    }

                }
                finally {
                    // Runs whether or not the reading loop threw, so the file handle is released
                    // in both cases.
                    input.close();
                }
              }
              catch (IOException ex){ System.out.println("ERROR: Settings.txt file could not be found!");}

        String token;
        // The default delimiters are whitespace, so a key and its value must be separated by a
        // space or line break with the colon attached to the key: "savemode: TIFF" works, but
        // "savemode:TIFF" is one token and matches nothing.
        StringTokenizer st = new StringTokenizer(filecontents);
        while(st.hasMoreTokens())
        {
            // Any token that isn't a known key is skipped, so comments or other words in the file
            // do no harm.
            token = st.nextToken();

            if(token.equals("savemode:"))
            {
                // The token after the key is taken as its value; if the key is the file's last
                // token, nextToken throws NoSuchElementException.
                token = st.nextToken();   //space->read next
                // Matching is case-sensitive; an unknown value leaves savemode as it was, and a
                // later repeat of the key overwrites an earlier one.
                if(token.equals("TIFF")) {System.out.println("savemode: TIFF");savemode=1;}else
                if(token.equals("PNG"))  {System.out.println("savemode: PNG");savemode=2;}
            }else
            if(token.equals("stackmode:"))
            {
                // Same rule for stackmode: the next token is the value, and only the four exact
                // words below change it.
                token = st.nextToken();   //space->read next
                // An unknown value prints nothing and leaves stackmode unchanged.
                if(token.equals("SINGLE_TIFFS")) {System.out.println("tiffmode: single tiffs");stackmode=1;}else
                if(token.equals("Z_STACK_TIFFS")) {System.out.println("tiffmode: Z_STACK tiffs");stackmode=2;}else
                if(token.equals("ZC_STACK_TIFFS")) {System.out.println("tiffmode: ZC_STACK tiffs");stackmode=3;}else
                if(token.equals("ZCT_STACK_TIFFS")) {System.out.println("tiffmode: ZCT_STACK tiffs");stackmode=4;}
            }
        }//wh
    }
 
    //==============================================================================================================
    //==============================================================================================================
    public static void main(String[] args) throws Exception
    {
        System.out.println("=============================================");
        System.out.println("BIOFORMATS CONVERTER v1.5");
        System.out.println("author: Alex Sample.");
        System.out.println("");
        System.out.println("=============================================");

        // Must run before the checks below, since it is the only code that sets savemode and
        // stackmode.
        readSettings("settings.txt");

        // Both modes must be set even for PNG output, although the PNG path never reads stackmode.
        if(savemode==0 || stackmode==0)
        {
            System.out.println("ERROR: Reading the Setting.txt file");
        }
        else
        {
            System.out.println("=============================================");
            System.out.println("");

            // The input and output folders are relative to the working directory, and OUT/ must
            // already exist for the mkdir calls below to work.
            String inputdir = "IN/";
            File dir = new File(inputdir);
            // list returns null when IN/ is missing or isn't a directory; File.list gives no fixed
            // order, so files may be processed in any order.
            String[] children = dir.list();

            if(children==null)
            {
                System.out.println("ERROR: Could not find the IN/ directory!");
                return;
            }
         
            for (int i = 0; i < children.length; i++)
            {
                // Names from list have no path, so IN/ is put in front to open the file.
                String current_file = inputdir + children[i];

                // The output folder is named after the input with dots turned into underscores:
                // "cell.lif" gives "OUT/cell_lif/". The trailing slash is needed because the save
                // methods append names directly.
                String outputsubdir = children[i];              //get filename
                outputsubdir = outputsubdir.replace(".","_");   //remove "." to "_"
                outputsubdir =outputsubdir + "/";               //must end with /
                // mkdir doesn't create OUT/ itself; if OUT/ is missing this fails quietly and the
                // first file write below throws.
                new File("OUT/"+ outputsubdir).mkdir();         //make subdirectory

                //make sure the file exists
                boolean fileexists = new File(current_file).exists();
                // A missing entry ends the whole run through return, not just this file.
                if(!fileexists) {
                    System.out.println("ERROR: Could not find " + current_file + " !");
                    return;
                }

                System.out.println("=============================================");
                System.out.println("CURRENT FILE: " + current_file);
                System.out.println("File : " + (i+1) + " of "+ (children.length) );
                System.out.println("=============================================");

                //START THE PROCESSING
                if(savemode==1)
                {
                    // Only TIFF output looks at stackmode; each value selects how many planes go
                    // into each file.
                    if(stackmode==1)
                        Main.saveImageToOMETIFF(current_file,"OUT/"+outputsubdir);
                    else if(stackmode==2)
                        Main.saveImageToOMETIFF_Zstack(current_file,"OUT/"+outputsubdir);
                    else if(stackmode==3)
                        Main.saveImageToOMETIFF_ZCstack(current_file,"OUT/"+outputsubdir);
                    else if(stackmode==4)
                        Main.saveImageToOMETIFF_ZCTstack(current_file,"OUT/"+outputsubdir);
                }
                else if(savemode==2)
                    Main.saveImageToPNG(current_file,"OUT/"+outputsubdir);

            }// Loop through the files

            // Reached only when every file was processed without an exception escaping from a save
            // method.
            System.out.println("=============================================");
            System.out.println("Finished...");

        }//eif_choices

    }//method

}//class
