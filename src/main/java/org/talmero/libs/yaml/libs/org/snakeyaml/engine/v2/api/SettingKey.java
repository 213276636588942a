package org.talmero.libs.yaml.libs.org.snakeyaml.engine.v2.api;

import java.io.Serializable;

/**
 * This can be implemented by the SettingsPlugin or as an ENUM for default values.<br>
 * For the whole name the class name and this name are concatenated.<br>
 * I.e. MY_OPTION (from the ENUM BASE) becomes BASE.MY_OPTION
 */
public interface SettingKey extends Serializable {
}
