/*
 * Output sink for text, written whole or as an offset-and-length slice.
 */
package org.talmero.libs.yaml.libs.org.snakeyaml.engine.v2.api;

public interface StreamDataWriter {

    void write(String str);

    void write(String str, int off, int len);

    default void flush() {
    }
}
