/*
 * Drives the converter end to end: folder lays out a run, omeTiff writes synthetic inputs, run
 * starts the program as a separate JVM, and pages, assertStack, assertPlane and assertSizes read
 * the outputs back. Each input pixel comes from value, which codes the plane number k into the
 * sample, so any output page can be traced to the input plane it came from. Expected plane numbers
 * follow the input's dimension order: with XYZCT and sizes Z=3, C=2, T=2 the plane at (z,c,t) is z
 * + 3c + 6t, and with XYCZT it is c + 2z + 6t.
 */
package aldevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test starts the program as users do, in a folder holding settings.txt, IN/ and OUT/, and
 * reads what lands in OUT/. The OME-TIFF inputs hold 16-bit planes of 2x2 pixels, in XYZCT order
 * unless a test gives another. Every stack file is to declare the order it is written in, XYZCT.
 */
public class MainTest
{
    /**
     * JUnit makes and deletes these folders for each test, and every folder() call takes a new
     * one, so several runs in one test never see each other's IN/ or OUT/.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void settingsSelectTheModesOrStopTheRun() throws Exception
    {
        // One keyword a line.
        File dir = folder("savemode: TIFF\nstackmode: ZCT_STACK_TIFFS\n");
        // Z=3, C=2, T=2 gives 12 planes, numbered 0 to 11.
        omeTiff(new File(dir, "IN/cell.ome.tif"), 3, 2, 2);
        String printed = run(dir);
        // The printed text is the failure message, so a failed check shows what the program wrote.
        assertTrue(printed, printed.contains("savemode: TIFF") && printed.contains("tiffmode: ZCT_STACK tiffs"));
        assertTrue(new File(dir, "OUT/cell_ome_tif/_cell_ome_tif.tiff").exists());

        // folder("") writes an empty settings.txt, and the delete below then leaves the folder
        // with none.
        File missing = folder("");
        new File(missing, "settings.txt").delete();
        omeTiff(new File(missing, "IN/cell.ome.tif"), 3, 2, 2);
        printed = run(missing);
        assertTrue(printed, printed.contains("ERROR: Settings.txt file could not be found!"));
        assertTrue(printed, printed.contains("ERROR: Reading the Setting.txt file"));
        // OUT/ exists from folder(), so an empty listing means the run stopped before converting
        // anything.
        assertEquals(0, new File(missing, "OUT").list().length);

        // Only the save mode is given, with no stack mode, and the run must stop in the same way
        // as with no file.
        File unset = folder("savemode: PNG\n");
        omeTiff(new File(unset, "IN/cell.ome.tif"), 3, 2, 2);
        assertTrue(run(unset).contains("ERROR: Reading the Setting.txt file"));
        assertEquals(0, new File(unset, "OUT").list().length);
    }

    @Test
    public void singleTiffsHoldOnePlaneEach() throws Exception
    {
        // Both keywords stand on one line here, where the first test gives one keyword a line, so
        // either layout has to be read.
        File dir = folder("savemode: TIFF stackmode: SINGLE_TIFFS");
        omeTiff(new File(dir, "IN/cell.ome.tif"), 3, 2, 2);
        BufferedImage rgb = new BufferedImage(2, 1, BufferedImage.TYPE_3BYTE_BGR);
        // Band b of pixel x holds 10b + x: band 0 holds 0 and 1, band 1 holds 10 and 11, band 2
        // holds 20 and 21. ImageIO writes it as a plain TIFF with no OME-XML.
        for (int x = 0; x < 2; x++) for (int b = 0; b < 3; b++) rgb.getRaster().setSample(x, 0, b, 10 * b + x);
        ImageIO.write(rgb, "tiff", new File(dir, "IN/rgb.tif"));
        String printed = run(dir);
        assertTrue(printed, printed.contains("(2,2,3) (2,2)") && printed.contains("X: 0.5 Y: 0.5 Z: 2.0"));

        File out = new File(dir, "OUT/cell_ome_tif");
        assertTrue(new File(out, "metadata.txt").exists());
        for (int t = 0; t < 2; t++) for (int c = 0; c < 2; c++)
        {
            // Time and channel numbers are padded to three digits, as in T001/C000.
            File channel = new File(out, "T00" + t + "/C00" + c);
            assertEquals("x 0.5\ny 0.5\nz 2.0\n", read(new File(channel, "voxelscale.txt")));
            assertTrue(new File(channel, "voxelspacing.txt").exists());
            // Each file is one page holding plane z + 3c + 6t; for t=1, c=1, z=2 that is 2 + 3 + 6
            // = 11, the last plane.
            for (int z = 0; z < 3; z++)
                assertStack(new File(channel, "cell_ome_tif_T00" + t + "_Z00" + z + "_C00" + c + ".tif"), z + 3 * c + 6 * t, 1);
        }
        // The RGB plane is split into one gray plane a channel.
        for (int b = 0; b < 3; b++)
        {
            List<BufferedImage> pages = pages(new File(dir, "OUT/rgb_tif/T000/C00" + b + "/rgb_tif_T000_Z000_C00" + b + ".tif"));
            assertEquals(1, pages.size());
            // Pixel (1,0) of band b is 10b + 1, so channel 2's plane must hold 21, which shows
            // that band b became channel b.
            assertEquals(10 * b + 1, pages.get(0).getRaster().getSample(1, 0, 0));
        }
    }

    @Test
    public void zStackTiffsHoldOneChannelOfOneTimePointEach() throws Exception
    {
        File dir = folder("savemode: TIFF stackmode: Z_STACK_TIFFS");
        omeTiff(new File(dir, "IN/cell.ome.tif"), 3, 2, 2);
        // Time and channel numbers of 100 and above keep their letter.
        omeTiff(new File(dir, "IN/times.ome.tif"), 1, 1, 101);
        omeTiff(new File(dir, "IN/channels.ome.tif"), 1, 101, 1);
        run(dir);
        for (int t = 0; t < 2; t++) for (int c = 0; c < 2; c++)
        {
            File stack = new File(dir, "OUT/cell_ome_tif/T00" + t + "_C00" + c + "_cell_ome_tif.tiff");
            // The stack of T00t_C00c holds the three z planes from 3c + 6t; T001_C001 holds planes
            // 9, 10 and 11.
            assertStack(stack, 3 * c + 6 * t, 3);
            // One channel and one time point remain per file, so the OME-XML must shrink C and T
            // to 1.
            assertSizes(stack, 3, 1, 1);
        }
        assertStack(new File(dir, "OUT/times_ome_tif/T100_C000_times_ome_tif.tiff"), 100, 1);
        assertStack(new File(dir, "OUT/channels_ome_tif/T000_C100_channels_ome_tif.tiff"), 100, 1);
    }

    @Test
    public void zcStackTiffsHoldOneTimePointEach() throws Exception
    {
        File dir = folder("savemode: TIFF stackmode: ZC_STACK_TIFFS");
        omeTiff(new File(dir, "IN/cell.ome.tif"), 3, 2, 2);
        // With one z slice every channel still goes into the file of its time point.
        omeTiff(new File(dir, "IN/slice.ome.tif"), 1, 2, 101);
        // Channels fastest in the input: plane c + 2z + 6t.
        omeTiff(new File(dir, "IN/cfirst.ome.tif"), "XYCZT", 3, 2, 2);
        run(dir);
        for (int t = 0; t < 2; t++)
        {
            File stack = new File(dir, "OUT/cell_ome_tif/T00" + t + "_cell_ome_tif.tiff");
            // Each time point's file holds its 6 planes, from 6t, in the input's order.
            assertStack(stack, 6 * t, 6);
            assertSizes(stack, 3, 2, 1);
        }
        assertStack(new File(dir, "OUT/slice_ome_tif/T000_slice_ome_tif.tiff"), 0, 2);
        assertStack(new File(dir, "OUT/slice_ome_tif/T100_slice_ome_tif.tiff"), 200, 2);
        for (int t = 0; t < 2; t++)
        {
            File stack = new File(dir, "OUT/cfirst_ome_tif/T00" + t + "_cfirst_ome_tif.tiff");
            List<BufferedImage> pages = pages(stack);
            // Output page z + 3c must hold input plane c + 2z + 6t; for page 4 of T000 (z=1, c=1)
            // that is plane 1 + 2 = 3, so the planes were reordered to XYZCT.
            for (int c = 0; c < 2; c++) for (int z = 0; z < 3; z++) assertPlane(pages.get(z + 3 * c), c + 2 * z + 6 * t);
            // The output declares XYZCT although the input was written as XYCZT.
            assertSizes(stack, 3, 2, 1);
        }
    }

    @Test
    public void zctStackTiffHoldsAllPlanes() throws Exception
    {
        File dir = folder("savemode: TIFF stackmode: ZCT_STACK_TIFFS");
        omeTiff(new File(dir, "IN/cell.ome.tif"), 3, 2, 2);
        omeTiff(new File(dir, "IN/cfirst.ome.tif"), "XYCZT", 3, 2, 2);
        run(dir);
        // With all dimensions in one file the name has no T or C part and starts with an
        // underscore.
        File stack = new File(dir, "OUT/cell_ome_tif/_cell_ome_tif.tiff");
        assertStack(stack, 0, 12);
        assertSizes(stack, 3, 2, 2);
        stack = new File(dir, "OUT/cfirst_ome_tif/_cfirst_ome_tif.tiff");
        List<BufferedImage> pages = pages(stack);
        for (int t = 0; t < 2; t++) for (int c = 0; c < 2; c++) for (int z = 0; z < 3; z++)
            assertPlane(pages.get(z + 3 * c + 6 * t), c + 2 * z + 6 * t);
        assertSizes(stack, 3, 2, 2);
    }

    @Test
    public void pngHoldsOnePlaneEach() throws Exception
    {
        // The PNG save mode uses the same one-plane-a-file folder layout as SINGLE_TIFFS, with
        // .png names.
        File dir = folder("savemode: PNG stackmode: SINGLE_TIFFS");
        omeTiff(new File(dir, "IN/cell.ome.tif"), 3, 2, 2);
        run(dir);
        File out = new File(dir, "OUT/cell_ome_tif");
        assertTrue(new File(out, "metadata.txt").exists());
        for (int t = 0; t < 2; t++) for (int c = 0; c < 2; c++)
        {
            File channel = new File(out, "T00" + t + "/C00" + c);
            assertTrue(new File(channel, "voxelscale.txt").exists() && new File(channel, "voxelspacing.txt").exists());
            for (int z = 0; z < 3; z++)
                assertPlane(ImageIO.read(new File(channel, "cell_ome_tif_T00" + t + "_Z00" + z + "_C00" + c + ".png")), z + 3 * c + 6 * t);
        }
    }

    @Test
    public void inputErrorsArePrinted() throws Exception
    {
        File dir = folder("savemode: TIFF stackmode: ZCT_STACK_TIFFS");
        // File.delete removes only an empty directory; IN/ was just made empty by folder(), so it
        // is gone for this run.
        new File(dir, "IN").delete();
        assertTrue(run(dir).contains("ERROR: Could not find the IN/ directory!"));

        // A file that no reader takes is printed, and the next file is converted.
        new File(dir, "IN").mkdir();
        // Plain text does not start with a TIFF signature, so it is not a TIFF.
        Files.writeString(new File(dir, "IN/notes.txt").toPath(), "no image");
        omeTiff(new File(dir, "IN/cell.ome.tif"), 3, 2, 2);
        String printed = run(dir);
        // The file is named by its path relative to the run folder.
        assertTrue(printed, printed.contains("No reader takes the file IN/notes.txt"));
        assertStack(new File(dir, "OUT/cell_ome_tif/_cell_ome_tif.tiff"), 0, 12);
        // A file that no reader takes leaves no output behind.
        assertFalse(new File(dir, "OUT/notes_txt/_notes_txt.tiff").exists());
    }

    //==============================================================================================
    /** A folder holding settings.txt, IN/ and OUT/. */
    private File folder(String settings) throws IOException
    {
        File dir = temp.newFolder();
        Files.writeString(new File(dir, "settings.txt").toPath(), settings);
        new File(dir, "IN").mkdir();
        new File(dir, "OUT").mkdir();
        return dir;
    }

    /** Runs the program in dir, as its own process, and gives what it printed. */
    private static String run(File dir) throws Exception
    {
        // The same java binary and class path as the tests, so the program runs with the classes
        // built here, and the working directory is dir, where settings.txt, IN/ and OUT/ are
        // found.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), "aldevan.Main")
            .directory(dir).redirectErrorStream(true).start();
        // Reading to the end of the stream before waitFor keeps the child from blocking on a full
        // pipe. The exit code is not checked: results show only in the output and the files.
        String printed = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return printed;
    }

    /** The value of pixel (x,y) in input plane k. */
    private static int value(int k, int x, int y)
    {
        // Plane k steps by 10 and the pixel offset x + 2y runs from 0 to 3, so no two pixels of
        // any plane share a value; plane 3 at (1,1) gives 1000 + 30 + 1 + 2 = 1033. The samples
        // stay within 16 bits up to k = 6453, and the largest k used here is 201.
        return 1000 + 10 * k + x + 2 * y;
    }

    private static void omeTiff(File file, int sizeZ, int sizeC, int sizeT) throws IOException
    {
        omeTiff(file, "XYZCT", sizeZ, sizeC, sizeT);
    }

    /** Writes an OME-TIFF with physical sizes 0.5, 0.5 and 2.0. */
    private static void omeTiff(File file, String order, int sizeZ, int sizeC, int sizeT) throws IOException
    {
        // DimensionOrder comes from the argument, so the planes written below are numbered in that
        // order.
        String xml = "<OME xmlns=\"http://www.openmicroscopy.org/Schemas/OME/2016-06\"><Image ID=\"Image:0\">"
            + "<Pixels ID=\"Pixels:0\" DimensionOrder=\"" + order + "\" Type=\"uint16\" SizeX=\"2\" SizeY=\"2\" SizeZ=\"" + sizeZ
            + "\" SizeC=\"" + sizeC + "\" SizeT=\"" + sizeT
            + "\" PhysicalSizeX=\"0.5\" PhysicalSizeY=\"0.5\" PhysicalSizeZ=\"2.0\"><TiffData/></Pixels></Image></OME>";
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(file))
        {
            writer.setOutput(stream);
            // A write sequence makes each plane one page of the same file.
            writer.prepareWriteSequence(null);
            // Plane k is written as page k whatever the order; with XYCZT, page k holds (z,c,t)
            // with k = c + 2z + 6t.
            for (int k = 0; k < sizeZ * sizeC * sizeT; k++)
            {
                BufferedImage plane = new BufferedImage(2, 2, BufferedImage.TYPE_USHORT_GRAY);
                for (int y = 0; y < 2; y++) for (int x = 0; x < 2; x++) plane.getRaster().setSample(x, y, 0, value(k, x, y));
                IIOMetadata metadata = null;
                // Only page 0 gets the ImageDescription, the page from which the OME-XML is read.
                // Later pages are written with null metadata, which leaves them to the writer's
                // defaults.
                if (k == 0)
                {
                    // The writer's default metadata for a 16-bit gray plane is turned into a
                    // TIFFDirectory, which gets an ASCII ImageDescription holding the XML, and is
                    // then turned back into metadata.
                    TIFFDirectory directory = TIFFDirectory.createFromMetadata(writer.getDefaultImageMetadata(
                        new ImageTypeSpecifier(plane), writer.getDefaultWriteParam()));
                    directory.addTIFFField(new TIFFField(BaselineTIFFTagSet.getInstance().getTag(
                        BaselineTIFFTagSet.TAG_IMAGE_DESCRIPTION), TIFFTag.TIFF_ASCII, 1, new String[] {xml}));
                    metadata = directory.getAsMetadata();
                }
                writer.writeToSequence(new IIOImage(plane, null, metadata), null);
            }
            writer.endWriteSequence();
        }
    }

    private static List<BufferedImage> pages(File file) throws IOException
    {
        // An absent output fails here with the file's name, not with an exception from the reader.
        assertTrue(file + " is missing", file.exists());
        ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
        List<BufferedImage> pages = new ArrayList<BufferedImage>();
        try (ImageInputStream stream = ImageIO.createImageInputStream(file))
        {
            reader.setInput(stream);
            // getNumImages(true) scans the whole file, so the count covers every page.
            for (int i = 0; i < reader.getNumImages(true); i++) pages.add(reader.read(i));
        }
        return pages;
    }

    private static String read(File file) throws IOException
    {
        // ISO-8859-1 maps each byte to one character, so the binary TIFF decodes without error and
        // the ASCII OME-XML inside it can be searched as text.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    /** The page holds input plane k, at 16 bits. */
    private static void assertPlane(BufferedImage page, int k)
    {
        // An output that fell to 8 bits fails here, before the values are compared.
        assertEquals(16, page.getColorModel().getPixelSize());
        for (int y = 0; y < 2; y++) for (int x = 0; x < 2; x++)
            assertEquals(value(k, x, y), page.getRaster().getSample(x, y, 0));
    }

    /** The file holds count pages: the input planes from first on. */
    private static void assertStack(File file, int first, int count) throws IOException
    {
        List<BufferedImage> pages = pages(file);
        // The file name is the message, so a wrong page count names the stack.
        assertEquals(file.toString(), count, pages.size());
        for (int i = 0; i < count; i++) assertPlane(pages.get(i), first + i);
    }

    /** The file's OME-XML gives these sizes, in XYZCT order. */
    private static void assertSizes(File file, int sizeZ, int sizeC, int sizeT) throws IOException
    {
        String text = read(file);
        // Each substring is searched across the whole file, and XYZCT is required even for an
        // XYCZT input.
        assertTrue(text.contains("SizeZ=\"" + sizeZ + "\"") && text.contains("SizeC=\"" + sizeC + "\"")
                   && text.contains("SizeT=\"" + sizeT + "\"") && text.contains("DimensionOrder=\"XYZCT\""));
    }
}
