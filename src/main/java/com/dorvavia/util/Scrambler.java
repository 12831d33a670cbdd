package com.dorvavia.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.security.SecureRandom;
import java.util.Random;

/**
 * A class which implements two-way shuffling of a byte[]
 * 
 * How to use it in the best possible way 
 * -------------------------------------
 * 
 * The initialisation vector (iv) is used to make it impossible for an
 * eavesdropper to detect similar input strings. The length of the iv is 8
 * bytes. encode chooses a random iv and places it, in hex format, at the
 * start of its output. decode reads the iv back from the first 16 hex
 * characters of its input and decodes the rest.
 * 
 * The key is used to de-/scramble the input and needs to be kept safe.
 * 
 * The ...WithoutIv methods use no iv, so equal input scrambled with the same
 * key gives equal output.
 * 
 * A new State object is needed for each byte[] to scramble.
 */
@PublicApi
public final class Scrambler
{
    private Random random = new SecureRandom();

    /**
     * Encode a string.
     * 
     * @param clear clear text string to encode
     * @param key key used for encoding the string
     * 
     * @return encoded string transformed to a hex format
     */
    public final String encode(String clear, byte[] key)
    {
        byte[] iv = longToByteArray(random.nextLong());
        byte[] data = clear.getBytes();
        State state = new State(key, iv);
        state.encode(data);
        
        return byteArrayToHexString(iv) + byteArrayToHexString(data);
    }

    /**
     * Decode a string.
     * 
     * @param cipher Encoded text which should be decoded. Text must be in a
     * hex format. 
     * @param key Key used for decoding the string
     * 
     * @throws IllegalArgumentException if the cipher was too short to
     *             contain an initialization vector
     * @return decoded text
     */
    public final String decode(String cipher, byte[] key)
    throws IllegalArgumentException
    {
        if (cipher.length() < 16)
            throw new IllegalArgumentException("too short input");
        
        String ivString = cipher.substring(0, 16);
        String cipherString = cipher.substring(16);
        byte[] iv = hexStringToByteArray(ivString);
        byte[] data = hexStringToByteArray(cipherString);
        
        State state = new State(key, iv);
        state.encode(data);
        
        return new String(data);
    }

    /**
     * Encode a string. Strings of the same length scrambled with the
     * same key will result in similar scrambled strings, making it
     * possible for an eavesdropper to get an insight into any patterns
     * in the text.
     *   
     * @param clear clear text string to encode which must be in a hex format
     * @param key key used for encoding the string
     * 
     * @throws IllegalArgumentException if the string was not hex
     * @return encoded string transformed to a hex format
     */
    public final String encodeHexWithoutIv(String clear, byte[] key)
    throws IllegalArgumentException
    {
        byte[] data = hexStringToByteArray(clear);
        
        State state = new State(key);
        state.encode(data);
        
        return byteArrayToHexString(data);
    }

    /**
     * Decode a string.
     * 
     * Decodes an encoded hex string and convert the result back to a hex string.
     * 
     * @param cipher Encoded text to decode.
     * @param key Key used for decoding/encoding the string
     * 
     * @throws IllegalArgumentException if the string was not hex
     * @return decoded text in hex format
     */
    public final String decodeHexWithoutIv(String cipher, byte[] key)
    throws IllegalArgumentException
    {
        byte[] data = hexStringToByteArray(cipher);
        
        State state = new State(key);
        state.encode(data);
        
        return byteArrayToHexString(data);
    }
    
    public static final class State
    {
        private byte[] state;
        private int i;
        private int j;
    
        public State(byte key[])
        {
            setup(key);
        }
    
        public State(byte[] key, byte[] iv)
        {
            byte[] keyPlusIv = new byte[key.length + iv.length];
            System.arraycopy(key, 0, keyPlusIv, 0, key.length);
            System.arraycopy(iv, 0, keyPlusIv, key.length, iv.length);
            setup(keyPlusIv);
        }
        
        private final void setup(byte[] keyPlusIv)
        {
            state = new byte[256];
            
            for (i = 0; i < 256; i++)
                state[i] = (byte) i;
            
            byte temp;
            j = 0;
            int keyPlusIvLength = keyPlusIv.length;
            for (i = 0; i < 256; i++)
            {
                j = (j + state[i] + keyPlusIv[i % keyPlusIvLength]) % 256;
                // bytes are signed, so the sum may be negative
                if (j < 0)
                    j += 256;
                temp = state[i];
                state[i] = state[j];
                state[j] = temp;
            }
        }
    
        public final void encode(byte[] data)
        {
            for (int i = 0; i < data.length; i++)
                data[i] ^= nextByte();
        }
    
        private final byte nextByte()
        {
            i = (i + 1) % 256;
            byte si = state[i];
            j = (j + si) % 256;
            // bytes are signed, so the sum may be negative
            if (j < 0)
                j += 256;
            byte sj = state[j];
            state[i] = sj;
            state[j] = si;
            return (byte) (si + sj);
        }
    }
    
    public static final byte[] longToByteArray(long x)
    {
        byte result[] = new byte[8];
        for (int i = 7; i >= 0; i--)
        {
            result[i] = (byte) x;
            x >>>= 8;
        }
        return result;
    }

    public static final long byteArrayToLong(byte x[])
    {
        long result = 0;
        for (int i = 0; i < 8; i++)
        {
            result <<= 8;
            result |= (x[i] & 0xFF);
        }
        return result;
    }
    
    public static final byte[] intToByteArray(long x)
    {
        byte result[] = new byte[4];
        for (int i = 3; i >= 0; i--)
        {
            result[i] = (byte) x;
            x >>>= 8;
        }
        return result;
    }
    
    public static final int byteArrayToInt(byte x[])
    {
        int result = 0;
        for (int i = 0; i < 4; i++)
        {
            result <<= 8;
            result |= (x[i] & 0xFF);
        }
        return result;
    }

    
    static final char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6',
        '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * Convert a byte array into a hex format string.
     * 
     * @param byteArray The byte array to be converted
     * 
     * @return a string with the same length as byteArray * 2. Each byte in
     *         the byte array will be presented in a pair of hex characters in
     *         the resulting string.
     */
    public static final String byteArrayToHexString(byte[] byteArray)
    {
        StringBuffer res = new StringBuffer();
        int x;

        for (int i = 0; i < byteArray.length; i++)
        {
            x = byteArray[i];
            if (x < 0) x += 256;
            
            res.append(hexDigits[x / 16]);
            res.append(hexDigits[x % 16]);
        }
        
        return res.toString();
    }

    public static final byte[] hexStringToByteArray(String hexString)
    throws IllegalArgumentException
    {
        int nibbles = hexString.length();
        
        if (nibbles % 2 != 0)
        {
            hexString = "0" + hexString;
            nibbles++;
        }
        
        int bytes = nibbles / 2;
        
        byte[] byteArray = new byte[bytes];
        
        try
        {
            for (int i = 0; i < bytes; i++)
                byteArray[i]
                          = (byte)Integer.parseInt(
                                  hexString.substring(2 * i, 2 * (i + 1)),16);
        } catch (NumberFormatException e)
        {
            throw new IllegalArgumentException("not hex");
        }
        
        return byteArray;
    }
    
    /**
     * Application access.
     */
    public static void main(String[] args)
    {

        String test = "the quick brown fox jumps over the lazy dog 0123456789";
        String keyString = "this is the key";
        int loops = 1;

        if (args.length >= 1 )
            test = args[0];
        if (args.length >= 2 )
            keyString = args[1];
        if (args.length >= 3 )
        {
            try
            {
                loops = Integer.parseInt(args[2]);
            } catch (NumberFormatException e)
            {
                System.err.println("Bad number of loops!");
                return;
            }
        }

        Scrambler scrambler = new Scrambler();
        byte[] key = keyString.getBytes();
        boolean hex = false;
        
        if (test.length() % 2 == 0)
        {
            try
            {
                for (int i = 0; i < test.length(); i += 2)
                    Integer.parseInt(test.substring(i,i+2),16);
                
                hex = true;
                
            } catch (NumberFormatException e)
            {
            }
        }
        
        if (hex)
        {
            System.out.println("using encodeHexWithoutIv");
        }
        
        for (int i = 0; i < loops; i++)
        {
            String cipher;
            String clear;

            if (hex)
            {
                cipher = scrambler.encodeHexWithoutIv(test,key);
                clear = scrambler.decodeHexWithoutIv(cipher,key);
            } else
            {
                cipher = scrambler.encode(test,key);
                clear = scrambler.decode(cipher,key);
            }

            if (loops <= 10 || i == loops - 1)
            {
                System.out.println("Cipher=" + cipher);
                System.out.println("Clear =" + clear);

            }
        }
    }
}
