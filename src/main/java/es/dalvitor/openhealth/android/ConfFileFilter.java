/*
 * Accepts only file names ending in ".conf", the suffix ConfigStorage.save gives each stored
 * config object file.
 */
package es.dalvitor.openhealth.android;

import java.io.File;
import java.io.FilenameFilter;

class ConfFileFilter implements FilenameFilter {

    final ConfigStorage owner;

    ConfFileFilter(ConfigStorage owner) {
        this.owner=owner;
    }

    @Override
    public boolean accept(File dir, final String name) {
        return name.endsWith(".conf");
    }
}
