/*
 * Contract for a byte-array transform: describe gives a text label, outputSize reports the result
 * length for a given input length, and process may throw the standard key, parameter, padding and
 * block-size exceptions.
 */
package app.stream;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public interface CipherEngine {
    public String describe();

    public int outputSize(int inputLength);

    public byte[] process(byte[] input, int inputLength) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException;
}
