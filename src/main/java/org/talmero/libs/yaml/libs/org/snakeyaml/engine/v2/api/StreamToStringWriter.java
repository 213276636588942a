/*
 * Keeps output in memory because StringWriter's own write methods already satisfy both interface
 * signatures.
 */
package org.talmero.libs.yaml.libs.org.snakeyaml.engine.v2.api;

import java.io.StringWriter;

class StreamToStringWriter extends StringWriter implements StreamDataWriter {
}
