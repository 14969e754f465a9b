/*
 * Holds one shared, replaceable ByteHolder built from a fixed base64url-decoded constant.
 */
package app.install;

public abstract class CodecHolder {
    public static volatile ByteHolder codec = new ByteHolder(StringCodec.decodeBase64Url(
            "BIDrUcD_u5SYVY69CrEhdYUixRR9x80ykjNny4GpqQD9kc99ELcVWKZf38p33Ww1UVO_YBA5xi1CIK2DXQUrzz4"));
}
