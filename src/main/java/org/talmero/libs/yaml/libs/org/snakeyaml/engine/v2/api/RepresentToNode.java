package org.talmero.libs.yaml.libs.org.snakeyaml.engine.v2.api;

import org.talmero.libs.yaml.libs.org.snakeyaml.engine.v2.nodes.Node;

public interface RepresentToNode {

    /**
     * Represent a value as a {@link Node}
     *
     * @param data - value to represent
     * @return representation as {@link Node}
     */
    Node representData(Object data);
}
