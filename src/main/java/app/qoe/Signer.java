/*
 * Encodes a QoeBatch into a string, possibly failing on I/O or digest lookup.
 */
package app.qoe;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public interface Signer {
  String encode(QoeBatch batch) throws IOException, NoSuchAlgorithmException;
}
