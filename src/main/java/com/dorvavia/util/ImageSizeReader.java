package com.dorvavia.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Very simple example class that gets the dimensions of a JPEG or GIF,
 * just by reading the headers, not the entire file.
 * This does enough error-checking that it won't blow up if the image 
 * is not of the specified type.
 * And unless your HTML page is malformed or you neglect to specify 
 * height and width for your images, finding the height and width through
 * this method is probably a waste of time. But if you really want to, that's
 * what this tool does.
 *
 */
@PublicApi
public class ImageSizeReader {
    /**
     * This constructor opens the stream itself and closes it even when reading throws. The other
     * constructors leave closing the stream to the caller.
     */
    public ImageSizeReader(File f) throws IOException {
        FileInputStream fis = new FileInputStream(f);

        try {
            DataInput in = new DataInputStream(fis);
            readImageSize(in);
        } finally {
            fis.close();

        }
    }

    public ImageSizeReader(InputStream fis) throws IOException {
        DataInput in = new DataInputStream(fis);
        readImageSize(in);
    }

    public ImageSizeReader(DataInput in) throws IOException {
        readImageSize(in);
    }

    protected void readImageSize(DataInput in) throws IOException {
        // Both values start at -1, and main treats a negative value as failure. Every path below
        // either sets both values or throws.
        width = -1;
        height = -1;
        
        // The first two bytes are read big-endian. 0xffd8 is the JPEG start-of-image marker, and
        // 0x4749 is the ASCII "GI" that opens a GIF signature. Any other value throws.
        int magic = in.readUnsignedShort( );
        if (magic == 0xffd8)      doJpeg(in);
        else if (magic == 0x4749) doGif(in);
        else throw new IOException("Unrecognized magic number 0x" + 
                                   Integer.toString(magic, 16));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
    
    /**
     * Read through a JPEG input stream to find the width and height.
     * You have to do this on a wide variety of JPEGs to be sure that this 
     * will work. There are many things that can cause problems, e.g.
     * image data that includes something that looks like a Start Of Frame
     * marker, or the second byte of a marker being right at the end of a buffer.
     */
    protected void doJpeg(DataInput in) throws IOException {  
        // On return, the stream sits just after the frame marker. Next come a two-byte length, a
        // one-byte precision, then height and width.
        findStartOfFrame( in );

        // Skip the segment length and the sample precision.
        in.skipBytes(3);

        // Then read height and width
        int h1 = in.readUnsignedByte();
        int h2 = in.readUnsignedByte();
        // JPEG stores these big-endian. For example, bytes 0x01 0x2C give 256*1 + 44 = 300.
        this.height = 256*h1 + h2;
        int w1 = in.readUnsignedByte();
        int w2 = in.readUnsignedByte();
        this.width  = 256*w1 + w2;
    }

    /**
     * Search for a Start Of Frame marker.
     */
    protected void findStartOfFrame(DataInput in) throws IOException {
        do {
            // Read a marker.
            int marker = in.readUnsignedShort();
            switch (marker) {
            // These are the JPEG frame header markers. 0xffc4, 0xffc8 and 0xffcc are left out
            // because they do not carry frame dimensions.
            case 0xffc0: case 0xffc1: case 0xffc2: case 0xffc3:
            case 0xffc5: case 0xffc6: case 0xffc7: case 0xffc9:
            case 0xffca: case 0xffcb: case 0xffcd: case 0xffce:
            case 0xffcf:

                // Found it.
                return;

            case 0xffda:
                // Start Of Scan not after Start Of Frame.
                throw new IOException("Start Of Scan before Start Of Frame");

            // Each other marker is taken to be followed by a two-byte length that counts itself,
            // so only len-2 bytes remain. End of input throws EOFException, which ends the loop.
            default:
                // Read the length of the field we're skipping.
                int len = in.readUnsignedShort();
                // and skip that many bytes.
                in.skipBytes(len-2);
                break;
            }
        } while (true);
    }
    
    /**
     * Read through a GIF input stream to find the width and height.
     * GIF is much easier than JPEG, since the width and height are few bytes into
     * the stream.
     */
    protected void doGif(DataInput in) throws IOException {
        // Read and ignore the rest of the "GIF87a" or "GIF89a" signature
        in.skipBytes(4);

        // Now read the width (little endian)
        int w1 = in.readUnsignedByte();
        int w2 = in.readUnsignedByte();
        // GIF stores these little-endian, the reverse of JPEG. For example, bytes 0x2C 0x01 give
        // 256*1 + 44 = 300.
        this.width = 256*w2 + w1;
        
        // Now the height (little endian)
        int h1 = in.readUnsignedByte();
        int h2 = in.readUnsignedByte();
        
        this.height = 256*h2 + h1;
    }

    /**
     * Takes exactly one argument, the image path.
     */
    public static void main(String[ ] args) throws IOException {
        if (args.length != 1) System.out.println("No image file name.");
        else {
            ImageSizeReader isr = new ImageSizeReader(new File(args[0]));
        
            int width  = isr.getWidth();
            int height = isr.getHeight();
            if (width < 0 || height < 0) System.out.println("Failed");
            else System.out.println("width=" + width + ", height=" + height);
        }
    }
    
    // Width
    protected int width;
    
    // Height
    protected int height;
}
