/*
 * Stand-in of Flutter's StandardMethodCodec: values already pass as the codec delivers them, so
 * nothing is encoded.
 */
package io.flutter.plugin.common;

public final class StandardMethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    private StandardMethodCodec() {}
}
