package net.dalvavex.lib.text;

public class HexConverter {
    
    private final static String HEX_DIGITS = "0123456789ABCDEF";
    
    public final static class InvalidHexDigitException extends RuntimeException {
        
        public InvalidHexDigitException() {
            super();
        }

        public InvalidHexDigitException(String message) {
            super(message);
        }

        public InvalidHexDigitException(String message, Throwable cause) {
            super(message, cause);
        }

        public InvalidHexDigitException(Throwable cause) {
            super(cause);
        }

        protected InvalidHexDigitException(
            String message,
            Throwable cause,
            boolean enableSuppression,
            boolean writableStackTrace
        ) {
            super(
                message,
                cause,
                enableSuppression,
                writableStackTrace
            );
        }

    }
    
    /**
     * Parses a {@link String} and returns a set of binary data. 
     * @param data String full of ASCII encoded hex digits.
     * @return A set of binary data contained in the {@link String}. So "02FF" would be returned as {0x02, 0xFF}.
     */
    public static byte[] parseHexString(String data) throws InvalidHexDigitException {
        
        if (data == null) {
            return null;
        }

        final int len = data.length();
        // Rounds up so an odd number of digits still fits; "ABC" needs 2 bytes.
        byte[] bytes = new byte[(len + 1) >> 1];
        
        int b = 0, j = 0, i = 0;
        while (i < len) {
            // Character.digit accepts both upper and lower case hex digits.
            int nibble = Character.digit(data.charAt(i), 16);

            if (nibble == -1) {
                throw new InvalidHexDigitException("Character '" + data.charAt(i) + "' is an invalid hex digit");
            }
            
            // Even positions hold the high nibble of the next byte; odd positions complete it.
            if ((i++ & 1) == 0) {
                b = nibble << 4;
                continue;
            }
            
            bytes[j++] = (byte) (b | nibble);
        }
        
        // A trailing lone digit becomes a high nibble with a zero low nibble, so "ABC" yields
        // {0xAB, 0xC0}.
        if ((i & 1) == 1) {
            bytes[j] = (byte) (b);
        }
        
        return bytes;
    }

    /**
     * Given input of bytes, return a hex string.
     * 
     * @param data The binary data.
     * @return The hex characters that represent the data.
     */
    public static String toHexString(byte[] data) {
        
        if (data == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder(data.length * 2);
        
        for (byte datum : data) {
            // The mask discards the sign bits left by the arithmetic shift of a negative byte;
            // 0xF3 gives index 15 instead of -1.
            sb.append(HEX_DIGITS.charAt((datum >> 4) & 0x0F))
                .append(HEX_DIGITS.charAt((datum & 0x0F)));
        }
        
        return sb.toString();
    }
    
}
