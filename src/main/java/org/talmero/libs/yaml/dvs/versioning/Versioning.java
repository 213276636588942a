/*
 * Contract for reading a section's document version, which may be null, and supplying the first
 * known version.
 */
package org.talmero.libs.yaml.dvs.versioning;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.talmero.libs.yaml.block.implementation.Section;
import org.talmero.libs.yaml.dvs.Version;

public interface Versioning {

    @Nullable
    Version getDocumentVersion(@NotNull final Section cfg, final boolean typeVersion);

    @NotNull
    Version getFirstVersion();

    /**
     * The default does nothing, so implementations without a version ID need not override it.
     */
    default void updateVersionID(@NotNull final Section cfg, @NotNull final Section versions) {
    }
}
