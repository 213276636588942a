/*
 * Escapes text either as a complete string or through an Appendable.
 */
package org.talmero.libs.yaml.libs.org.snakeyaml.engine.external.com.google.gdata.util.common.base;

public interface Escaper {

    public String escape(String s);

    public Appendable escape(Appendable appendable);
}
